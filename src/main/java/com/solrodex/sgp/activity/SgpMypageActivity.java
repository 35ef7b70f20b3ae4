/*
 * Shows a push message, with an optional image, taken from a notification intent or from the
 * "pref" shared preferences, and then opens SgpWebviewActivity and finishes. onCreate passes the
 * launch intent to onNewIntent. onNewIntent chooses the message, image URL, view type and stored
 * base64 image. It then either opens the web view at once, shows text only, decodes the base64
 * bitmap, or downloads the image before calling showContent. showContent draws either a banner
 * AlertDialog (viewType 1) or a titled layout with an image dialog (any other value). A touch or
 * button press in either leads to openWebviewAndFinish or mypageHandler. viewType, dialog and
 * appBean are instance state set in onNewIntent and read later by the display and exit paths.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

/**
 * GCMからのメッセージを処理する
 */
public class SgpMypageActivity extends Activity {

	/**
	 * Added to the window only for the banner type, so the dialog can appear over the lock screen
	 * and turn the screen on; onStop clears them again.
	 */
	private final int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

	private SgpAppBean appBean = null;

	private AlertDialog dialog = null;

	/**
	 * 1 selects the banner dialog; 0 and every other value take the titled layout in showContent.
	 * openWebviewAndFinish, however, starts the web view for any positive value.
	 */
	private int viewType = 0;

	private Context context = null;

	private Intent launchIntent = null;

	/**
	 * SgpWebviewActivityを起動し終了する
	 */
	class mypageHandler implements Runnable {
		@Override
		public void run() {
			try {
				Intent intent = new Intent(getApplication(), SgpWebviewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				if (!appBean.isWebviewStarted()) {
					SpannableStringBuilder strb = new SpannableStringBuilder();
					strb.append(appBean.getConfig().getMypageUrl());
					strb.append(appBean.getQueryString("?"));
					intent.putExtra("url", strb.toString());
					intent.putExtra("from", "Starting from GCM");
				}
				startActivity(intent);
			} catch (Exception e) {
			}
			finish();
		}
	}

	/**
	 * With viewType 0 this only finishes; the banner type also starts the web view first, without
	 * a url extra.
	 */
	final void openWebviewAndFinish() {
		if (viewType > 0) {
			Intent intent = new Intent(context, SgpWebviewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		this.finish();
	}

	/**
	 * 指定されたメッセージ・画像をプッシュ通知の表示タイプにあわせて表示する
	 */
	private void showContent(final String message, final Bitmap bitmap) {

		switch (viewType) {
		case 1: {
			// バナー型ダイアログ

			// バナー型ダイアログのレイアウト
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layoutView = inflater.inflate(R.layout.sgp_push_view_layout,
					(ViewGroup) findViewById(R.id.sgpPushViewRoot));

			// タイトル
			TextView title = (TextView) layoutView.findViewById(R.id.sgpPushViewTitle);
			title.setText(appBean.getConfig().getAppTitle());
			title.invalidate();

			// 画像
			ImageView image = (ImageView) layoutView.findViewById(R.id.sgpPushViewImage);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
			image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					openWebviewAndFinish();
					return false;
				}
			});
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setAdjustViewBounds(true);
			image.invalidate();

			// メッセージ
			TextView msg = (TextView) layoutView.findViewById(R.id.sgpPushViewMessage);
			msg.setTextColor(Color.WHITE);
			if (message != null) {
				msg.setText(message);
			} else {
				// A null message hides the text view, so the banner shows only the image.
				msg.setVisibility(View.GONE);
			}
			msg.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					openWebviewAndFinish();
					return false;
				}
			});
			msg.invalidate();

			layoutView.setBackgroundColor(Color.BLACK);
			layoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutView.invalidate();

			// バナー型ダイアログ
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setView(layoutView);
			alertDialog.setCancelable(false);

			// alertDialogの生成
			dialog = alertDialog.create();

			// The window feature has to be requested before the dialog's content is installed,
			// which happens on show, so this call must stay ahead of dialog.show().
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);

			// AlertDialogの後ろを透かして見せるよう設定
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			dialog.show();

			break;
		}
		case 0:
		default: {
			// タイトルバー付きのレイアウトを設定
			setContentView(R.layout.sgp_title_activity_layout);

			// タイトルバーの背景色を変える
			String titleBarColor = appBean.getConfig().getTitleBarColor();
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
			// the configured value must be a valid colour string.
			if (titleBarColor != null) {
				((RelativeLayout) findViewById(R.id.sgpTitleBase)).setBackgroundColor(Color.parseColor(titleBarColor));
			}

			// タイトルバーにアイコンを設定
			ImageView titleIconImg = (ImageView) findViewById(R.id.sgpTitleImageView);
			String tIconImgURL = appBean.getConfig().getTitleIconUrl();
			if (tIconImgURL != null && tIconImgURL.length() > 0) {
				Drawable d = appBean.getConfig().getDrawable(tIconImgURL);
				titleIconImg.setImageDrawable(d);
			}

			// ダイアログ表示
			SgpUtility.showImageDialog(this, new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onButtonClicked(final int which) {
					// SgpWebviewActivityを起動して終了する
					Handler handler = new Handler();
					// After a button press, mypageHandler runs on this thread's looper about 100
					// ms later; it opens the web view and finishes.
					handler.postDelayed(new mypageHandler(), 100);
				}
			}, message, bitmap, appBean.getConfig().getAppTitle());

			break;
		}
		}
	}

	/**
	 * 指定されたURLの画像をWebサーバーから取得する
	 */
	private void fetchImage(final String message, final String imageUrl) {
		SgpHttp http = new SgpHttp(this);
		http.getImage(new SgpHttp.OnGetImageFinishedListener() {
			@Override
			public void onGetImageFinished(final Bitmap bitmap) {
				// The downloaded bitmap goes straight to showContent, so the display type chosen
				// in onNewIntent still applies.
				showContent(message, bitmap);
			}
		}, imageUrl);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		appBean = SgpAppBean.getInstance(this);

		// The launch intent goes through the same path as later intents.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		if (launchIntent == null) {
			super.onNewIntent(intent);

			// A dialog still on screen from an earlier message is dismissed, so a new intent
			// replaces it instead of stacking.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			viewType = 0; // 1: Banner type
			String message = null;
			String imageUrl = null;
			String base64 = null;
			try {
				SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
				// 通知から起動された場合は通知のメッセージ・画像を表示する(view_type "activity": 通常表示)
				boolean fromNotification = intent.hasExtra("message");
				// Example: an intent with a "message" extra uses its own message and image_url and
				// forces viewType 0. Without that extra, all three values come from the
				// preferences.
				message = fromNotification ? intent.getStringExtra("message") : pref.getString("message", null);
				imageUrl = fromNotification ? intent.getStringExtra("image_url") : pref.getString("image_url", null);
				viewType = fromNotification ? 0 : pref.getInt("view_type", 0);
				// The base64 image is always read from the preferences, even for a notification
				// intent. It takes priority over image_url below.
				base64 = pref.getString("base64", null);
			} catch (Exception e1) {
			}
			switch (viewType) {
			case 1: {
				// バナー型ダイアログ
				getWindow().addFlags(windowFlags);
				break;
			}
			case 0:
			default: {
				break;
			}
			}

			// メッセージが指定されていなければ通常画面表示
			if (message == null || message.length() == 0) {
				// With no message, nothing is displayed; the web view opens directly and this
				// activity finishes.
				new mypageHandler().run();
				return;
			}
			// 画像が指定されていなければ、メッセージのみダイアログ表示
			else if (imageUrl == null || imageUrl.length() == 0) {
				showContent(message, null);
				return;
			}
			// BASE64コードが指定されていれば、それをBitmapに変換
			if (base64 != null && base64.length() > 0) {
				Bitmap bitmap = null;
				try {
					// Expects URL-safe base64 without line breaks. A decode error leaves bitmap
					// null, and the message is still shown without an image.
					byte[] bytes = android.util.Base64.decode(base64,
							android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (Exception e) {
				}
				showContent(message, bitmap);
				return;
			}
			// ネットワークに接続されていれば画像を取得して表示
			if (SgpUtility.isNetworkConnected(this)) {
				fetchImage(message, imageUrl);
			} else {
				showContent(message, null);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the lock-screen and wake flags so they do not stay on this window after it stops.
		getWindow().clearFlags(windowFlags);
	}
}
