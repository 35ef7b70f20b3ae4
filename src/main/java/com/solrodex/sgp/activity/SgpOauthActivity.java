/*
 * Lists the device's Google accounts, gets Google authorization for the account the user picks,
 * and then either links it on the server or returns its ID to the caller. onStart calls
 * showVersionDialog. That method reads requestCode, creates googleAuth once and fills the list
 * through OauthListAdaper. A button tap calls googleAuth.selectAccount. The result goes to the
 * listener, which passes a successful googleId to submitGoogleId. onActivityResult resumes the
 * token request after the Google consent screen. For requestCode 2 and above, submitGoogleId posts
 * termId, authCode and googleId to the server URL plus "link/". It then decides per requestCode
 * which statuses count as success before calling finishWithResult. lastClickTime and the progress
 * view are shared state, and the failure paths reset them.
 */
package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.oauth.SgpOauthGoogle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google認証を行う<br>
 * RequestCode=2 termIdの再生成<br>
 * RequestCode=3 他のユーザでログイン<br>
 * RequestCode=4 Google連携
 */
public class SgpOauthActivity extends SgpBaseActivity {

	SgpOauthGoogle googleAuth = null;

	/**
	 * Read from the intent in showVersionDialog on every onStart, so it is set before any account
	 * can be submitted. Values below 2 skip the server call.
	 */
	int requestCode = 0;

	/**
	 * Time of the last accepted tap, in milliseconds. Failure paths reset it to 0 so the next tap
	 * is accepted at once.
	 */
	long lastClickTime = 0;

	/**
	 * ボタンのマージン.<br>
	 * Left、Top、Right、Bottom
	 */
	private static final int[] margins = { 0, 20, 0, 20 };

	/**
	 * Each item is cast to Account in getView and in the click handler, so T must be Account for
	 * this adapter to work.
	 */
	class OauthListAdaper<T> extends BaseAdapter {

		private final T[] items;

		private final LayoutInflater inflater;

		class ViewHolder {
			// ボタン
			ImageButton button;
			// テキストボックス
			TextView titleView;
		}

		public OauthListAdaper(final Context context, final T[] items)  {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount()  {
			return items.length;
		}

		@Override
		public T getItem(final int position)  {
			return items[position];
		}

		@Override
		public long getItemId(final int position)  {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)  {
			// レイアウトを読み込み
			View v = inflater.inflate(R.layout.sgp_oauth_listview_layout, null);

			// A fresh row is inflated for every position; convertView is not reused.
			ViewHolder holder = new ViewHolder();
			holder.button = (ImageButton) v.findViewById(R.id.sgpOauthBtn);
			String imgURL = config.getOauthButtonImageUrl();
			if (imgURL != null && imgURL.length() > 0) {
				Drawable d = config.getDrawable(imgURL);
				holder.button.setImageDrawable(d);
				holder.button.invalidate();
			}
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v)  {
					long ci = Calendar.getInstance().getTimeInMillis();
					// Accepts a tap only when more than 30 s have passed. Example: after an
					// accepted tap at t = 100000, taps up to t = 130000 are ignored and t = 130001
					// is accepted. With lastClickTime 0, the first tap always passes.
					if (lastClickTime < ci - 30000) {
						LinearLayout progress = (LinearLayout) activity.findViewById(R.id.sgpOauthProgress);
						if (progress != null) {
							progress.setVisibility(View.VISIBLE);
						}
						Account account = (Account) getItem(position);
						// Only a real account stamps the time and starts selection; a null item
						// undoes the progress display and the guard.
						if (account != null) {
							lastClickTime = ci;
							googleAuth.selectAccount(account.name);
						} else {
							lastClickTime = 0;
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// 表示名(メールアドレス)
			holder.titleView = (TextView) v.findViewById(R.id.sgpOauthItem);
			holder.titleView.setText(((Account) items[position]).name);
			v.setTag(holder);

			// 背景画像を設定
			String backgroundColor = config.getOauthListImageUrl();
			// The row background comes from the configured OAuth list image URL.
			Drawable backgrdimage = config.getDrawable(backgroundColor);
			v.setBackgroundDrawable(backgrdimage);

			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.sgpOauthListBase);
			// Makes the row base clickable, so taps on it are consumed and do nothing.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v)  {
					// 何もしない
				}
			});

			return v;
		}

	}

	/**
	 * Resets the tap guard, hides the progress view and picks a message for the status. Example: 0
	 * gives the network error with "CODE:OA000". An unlisted 500 gives the general error with
	 * "CODE:OA500".
	 */
	private void showErrorForStatus(final int status) {
		lastClickTime = 0;
		LinearLayout progress = (LinearLayout) activity.findViewById(R.id.sgpOauthProgress);
		progress.setVisibility(View.GONE);
		String text = null;
		switch (status) {
		case 432:
			text = activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
			break;
		case 433:
			text = activity.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
			break;
		case 404:
			text = activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
			break;
		case 434:
			text = activity.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
			break;
		case 0: {
			text = activity.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:OA000";
			break;
		}
		default: {
			text = activity.getString(R.string.SGP_MSG_ERR_OTHER) + String.format("\nCODE:OA%03d", status);
		}
		}
		if (text == null) {
			finishWithResult(Activity.RESULT_OK, null);
		} else {
			SgpUtility.showMessageDialog(activity, text);
		}
	}

	/**
	 * 選択されたGoogle IDで連携を行うか、結果を返して終了する
	 */
	final void submitGoogleId(final String googleId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String uri = config.getServerUrl();
		// For requestCode 0 or 1, no request is sent. The chosen ID and the current termId are
		// returned with RESULT_CANCELED.
		if (requestCode >= 2) {
			// Google連携を行う
			uri += "link/";
			params.add(new BasicNameValuePair("termId", appBean.getTermId()));
			params.add(new BasicNameValuePair("authCode", appBean.getAuthCode()));
			params.add(new BasicNameValuePair("googleId", googleId));

			SgpHttp http = new SgpHttp(activity);
			http.post(new SgpHttp.OnPostFinishedListener() {
				@Override
				public void onPostFinished(final JSONObject jsonObj) {
					int statusCode = 0;
					lastClickTime = 0;
					try {
						if (jsonObj != null) {
							// With a null response the status stays 0, which showErrorForStatus
							// reports as a network error.
							statusCode = (Integer) jsonObj.get("status");
						}
						// Linking (4) accepts only 200 or 201. It stores the googleId and the
						// token held by googleAuth, and the HTTP status becomes the activity's
						// result code.
						if (requestCode == 4) {
							if (statusCode == 200 || statusCode == 201) {
								// 成功した時
								appBean.setGoogleId(googleId);
								appBean.setAccessToken(googleAuth.authToken);
								Intent intent = new Intent();
								intent.putExtra("googleId", googleId);
								finishWithResult(statusCode, intent);
							} else {
								showErrorForStatus(statusCode);
							}
						} else {
							// [200:成功]で[201:成功]と同じ処理を実行します
							boolean isError = true;
							// requestCode 2 accepts 200, 201 or 404. requestCode 3 accepts only
							// 200 or 201. Any other code treats every status as success.
							switch (requestCode) {
							case 2: {
								// [404:該当データがありません]はエラーとみなさない
								if (statusCode == 200 || statusCode == 201 || statusCode == 404) {
									isError = false;
								}
								break;
							}
							case 3: {
								// [404:該当データがありません]はエラーとみなす。
								if (statusCode == 200 || statusCode == 201) {
									isError = false;
								}
								break;
							}
							default:
								isError = false;
								break;
							}

							if (isError) {
								showErrorForStatus(statusCode);
							} else {
								String termId = null;
								String authCode = null;
								// On an accepted 404, termId and authCode stay null in the result
								// intent. For 200 or 201, a missing entry or key makes
								// getJSONObject or getString throw JSONException, and a blank
								// termId or authCode throws one explicitly. Both are handled in
								// the catch below.
								if (statusCode == 200 || statusCode == 201) {
									JSONObject entry = jsonObj.getJSONObject("entry");
									termId = entry.getString("termId");
									if (termId == null || termId.trim().length() == 0) {
										throw new JSONException("termId is null");
									}
									authCode = entry.getString("authCode");
									if (authCode == null || authCode.trim().length() == 0) {
										throw new JSONException("authCode is null");
									}
									String retGoogleId = entry.getString("googleId");

									// termId,authCode,googleIdのデータをAppBeanに設定
									appBean.setTermId(termId);
									// termId is stored for every accepted code, but the authCode
									// and the returned googleId are stored only for requestCode 3.
									if (requestCode == 3) {
										appBean.setAuthInfo(authCode, retGoogleId);
									}
								}

								Intent intent = new Intent();
								intent.putExtra("googleId", googleId);
								intent.putExtra("termId", termId);
								intent.putExtra("authCode", authCode);
								finishWithResult(statusCode, intent);
							}
						}
					} catch (JSONException e) {
						// A JSON failure is logged and shown as a message, and the activity stays
						// open.
						logError(e.getMessage());
						onMessageShown(activity, e.getMessage());
					}
				}
			}, uri, params);
		} else {
			Intent intent = new Intent();
			intent.putExtra("googleId", googleId);
			intent.putExtra("termId", appBean.getTermId());
			finishWithResult(Activity.RESULT_CANCELED, intent);
		}
	}

	private void showVersionDialog() {
		// Read before the listener is created, because submitGoogleId depends on this value.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		// Created only on the first onStart; later starts reuse the same instance and listener.
		if (googleAuth == null) googleAuth = new SgpOauthGoogle(this, new SgpOauthGoogle.OnAccountSelectListener() {
			@Override
			public void onAccountSelected(final JSONObject jsonObj)  {
				try {
					int statusCode = 0;
					if (jsonObj != null) {
						// A response without "status" becomes -1. That only hides the progress
						// view and resets the guard, with no message. A null response keeps 0 and
						// is reported through showErrorForStatus.
						if (jsonObj.has("status")) {
							statusCode = (Integer) jsonObj.get("status");
						} else {
							statusCode = -1;
						}
					}
					if (statusCode < 0) {
						lastClickTime = 0;
						LinearLayout progress = (LinearLayout) activity.findViewById(R.id.sgpOauthProgress);
						progress.setVisibility(View.GONE);
					} else if (statusCode == 200 || statusCode == 201) {
						String googleId = (String) jsonObj.get("googleId");
						submitGoogleId(googleId);
					} else {
						showErrorForStatus(statusCode);
					}
				} catch (JSONException e) {
					logError(e.getMessage());
					onMessageShown(activity, e.getMessage());
				}
			}
		});

		((LinearLayout) activity.findViewById(R.id.sgpOauthProgress)).setVisibility(View.GONE);
		// With no accounts, an error dialog is shown, and closing it calls handleBack instead of
		// showing the list.
		Account[] items = googleAuth.getGoogleAccounts();
		if (items == null || items.length == 0) {
			String errorMsg = config.getValue("SGP_MSG_ERR_ACCOUNT_NONE");
			// ダイアログ表示
			SgpUtility.showDialog(activity, new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onButtonClicked(final int which) {
					handleBack();
				}
			}, errorMsg);
		} else {
			ListView list = (ListView) findViewById(R.id.sgpOauthListView);
			list.setAdapter(new OauthListAdaper<Account>(this, items));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)  {
		super.onCreateCompat(savedInstanceState, false);

		// 画面のレイアウトを変更
		setContentView(R.layout.sgp_oauth_activity_layout);

		setupTitleBar();

		// ----------------------------------------
		// タイトルバー
		// ----------------------------------------
		TextView title = (TextView) findViewById(R.id.sgpOauthTitle);
		title.setText(config.getOauthTitle());
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				SgpUtility.scaleToScreenWidth(activity, 640, 26));
		String cvalue = config.getValue("OAUTH_TITLE_COLOR");
		if (cvalue != null && cvalue.length() > 0) {
			title.setTextColor(Color.parseColor(cvalue));
		}
		String imgURL = config.getOauthTitleImageUrl();
		if (imgURL != null && imgURL.length() > 0) {
			Drawable d = config.getDrawable(imgURL);
			int width = SgpUtility.getScreenWidth(activity);
			int height = SgpUtility.scaleHeight(activity, 960, 63);
			d = SgpUtility.resizeDrawable(activity, d, width, height);
			title.setBackgroundDrawable(d);
		}

		// ----------------------------------------
		// キャンセルボタン
		// ----------------------------------------
		ImageButton button = (ImageButton) findViewById(R.id.sgpOauthButtonCancel);
		imgURL = config.getOauthCancelImageUrl();
		if (imgURL != null && imgURL.length() > 0) {
			int width = SgpUtility.scaleWidth(activity, 640, 267);
			int height = SgpUtility.scaleWidth(activity, 640, 71);
			Drawable d = config.getDrawable(imgURL);
			d = SgpUtility.resizeDrawable(activity, d, width, height);
			button.setImageDrawable(d);
			button.getLayoutParams().height = height;
			button.getLayoutParams().width = width;
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The margins from the array are scaled with the same width helper as the button, in
			// left, top, right, bottom order.
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
			margin.setMargins(
					SgpUtility.scaleWidth(this, 640, margins[0]),
					SgpUtility.scaleWidth(this, 640, margins[1]),
					SgpUtility.scaleWidth(this, 640, margins[2]),
					SgpUtility.scaleWidth(this, 640, margins[3])
					);
			button.invalidate();
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Cancel finishes with RESULT_OK and no data.
				finishWithResult(Activity.RESULT_OK, null);
			}
		});

	}

	/**
	 * Googleの認可確認画面から戻った時、許可されていれば認証を続ける
	 */
	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		// Only request 0 returning RESULT_OK continues to the token request. Any other result
		// resets the tap guard and hides the progress view so another account can be picked.
		if (request == 0 && result == Activity.RESULT_OK) {
			googleAuth.requestAuthToken();
		} else {
			lastClickTime = 0;
			((LinearLayout) activity.findViewById(R.id.sgpOauthProgress)).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart()  {
		super.onStart();
		// The account list is rebuilt on every start, so accounts added while the activity was
		// stopped appear when the user returns.
		showVersionDialog();
	}

}
