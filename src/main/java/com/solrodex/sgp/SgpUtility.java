package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 汎用関数集
 */
public class SgpUtility {
	static {
    	// Loads the native library once when the class loads; every native method below fails with
    	// UnsatisfiedLinkError unless this succeeds.
    	System.loadLibrary("SgpUtility");
    }

	/**
	 * Returns a status code; saveFile treats 0 as success and only then reads the data back to
	 * compare it.
	 */
	private static native int nativeWriteFile(Context context, String fileNname, boolean ext, int salt, String text);

	/**
	 * Used both by readFile and by saveFile's read-back check; callers here treat a null or empty
	 * result as nothing stored.
	 */
	private static native String nativeReadFile(Context context, String fileName, boolean ext, int salt);

	private static native int nativeDeleteFile(Context context, String fileName, boolean ext, int salt);

	/**
	 * isNT maps any nonzero result to true.
	 */
	private static native int nativeCheckNT(Context context);

	/**
	 * getUserAgent appends the build number to this string.
	 */
	public static native String nativeGetUserAgent(Context context);

	/**
	 * タイトルを表示しないSgpDialogを表示して、ボタンが押されるとButtonListenerを呼び出します。
	 * @param ac ダイアログを表示するActivity
	 * @param bl ボタンクリックリスナ
	 * @param message 表示する文字列
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showDialog(Activity ac, onDialogFinishedListener bl, java.lang.String message) {
		// A null title makes buildDialog skip setTitle.
		return showDialogWithTitle(ac, bl, message, null);
	}

	/**
	 * タイトルを表示するSgpDialogを表示して、ボタンが押されるとButtonListenerを呼び出します。
	 * @param ac ダイアログを表示するActivity
	 * @param bl ボタンクリックリスナ
	 * @param message 表示するメッセージ文字列
	 * @param title 表示するタイトル文字列
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showDialogWithTitle(Activity ac, onDialogFinishedListener bl, java.lang.String message, java.lang.String title) {
		// One button taken from the platform OK string; index 0 always becomes the positive
		// button.
		String[] buttons = {ac.getApplicationContext().getResources().getString(android.R.string.ok)};
		return showDialogWithButtons(ac, bl, message, title, buttons);
	}

	/**
	 * SgpDialogを表示して、ボタンが押されるとButtonListenerを呼び出します。
	 * タイトル,ボタン文字列を指定できます。
	 * @param ac ダイアログを表示するActivity
	 * @param bl ボタンクリックリスナ
	 * @param message 表示するメッセージ文字列
	 * @param title 表示するタイトル文字列
	 * @param buttons 表示するボタン文字列
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showDialogWithButtons(Activity ac, onDialogFinishedListener bl, java.lang.String message, java.lang.String title, String[] buttons) {
		// With a null customView, a null message means nothing is shown and null is returned.
		return buildDialog(ac, bl, message, title, buttons, null);
	}

	/**
	 * SgpDialogを組み立てて表示します。
	 * タイトル,ボタン文字列,表示するViewを指定できます。
	 * messageまたはcustomViewのいずれかがnullでない場合に表示可能です。
	 * @param ac ダイアログを表示するActivity
	 * @param bl ボタンクリックリスナ
	 * @param message 表示するメッセージ文字列
	 * @param title 表示するタイトル文字列
	 * @param buttons 表示するボタン文字列
	 * @param customView 表示するView
	 * @return 表示ダイアログ
	 */
	public static AlertDialog buildDialog(Activity ac, onDialogFinishedListener bl, java.lang.String message, java.lang.String title, String[] buttons, View customView) {
		// Stays null when message and customView are both null, or when building or showing
		// throws, so callers must handle a null return.
		AlertDialog dialog = null;

		/* messageとcustomViewが共にnullの場合は表示しない */
		if(message != null || customView != null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ac);

				/* タイトルを必要に応じて設定 */
				if(title != null) {
					builder.setTitle(title);
				}
				/* customViewを必要に応じて設定 */
				if(customView != null) {
					builder.setView(customView);
				}
				/* メッセージを必要に応じて設定 */
				if(message != null) {
					builder.setMessage(message);
				}
				/* 各ボタンを必要に応じて追加 */
				if (buttons == null) {
					String[] b = {ac.getApplicationContext().getResources().getString(android.R.string.ok)};
					buttons = b;
				}
				/* Positiveボタン */
				builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener () {
					private onDialogFinishedListener l;
					public DialogInterface.OnClickListener setOnDialogFinishedListener(onDialogFinishedListener listner) {
						l = listner;
						return this;
					}
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(l != null) {
							l.onButtonClicked(which);
						}
					}
				}.setOnDialogFinishedListener(bl));
				/* Negativeボタン */
				if(buttons.length > 1) {
					builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener () {
						private onDialogFinishedListener l;
						public DialogInterface.OnClickListener setOnDialogFinishedListener(onDialogFinishedListener listner) {
							l = listner;
							return this;
						}
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(l != null) {
								l.onButtonClicked(which);
							}
						}
					}.setOnDialogFinishedListener(bl));
				}
				/* Neutralボタン */
				if(buttons.length > 2) {
					builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
						private onDialogFinishedListener l;
						public DialogInterface.OnClickListener setOnDialogFinishedListener(onDialogFinishedListener listner) {
							l = listner;
							return this;
						}
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(l != null) {
								l.onButtonClicked(which);
							}
						}
					}.setOnDialogFinishedListener(bl));
				}

				/* ダイアログを表示する */
				builder.setCancelable(false);
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Exception e) {
				// Any failure while building or showing is printed, and the method returns null.
				e.printStackTrace();
			}
		}
		return dialog;
	}

	/**
	 * OKボタンのみのSgpDialogを表示します。
	 * ButtonListenerを指定しません。
	 * @param activity ダイアログを表示するActivity
	 * @param message 表示する文字列
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showMessageDialog(Activity activity, java.lang.String message) {
		return showTitledMessageDialog(activity, message, null);
	}

	/**
	 * OKボタンのみのSgpDialogを表示します。
	 * ButtonListenerを指定しません。
	 * @param activity ダイアログを表示するActivity
	 * @param message 表示する文字列
	 * @param title 表示するタイトル
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showTitledMessageDialog(Activity activity, java.lang.String message, java.lang.String title) {
		String[] buttons = {activity.getApplicationContext().getResources().getString(android.R.string.ok)};
		// No listener is passed, so a click only dismisses the dialog.
		return showDialogWithButtons(activity, null,message,title, buttons);
	}

	/**
	 * 画像付きのSgpDialogを表示します。画像がnullの場合は通常のダイアログを表示します。
	 * @param ac ダイアログを表示するActivity
	 * @param bl ボタンクリックリスナ
	 * @param message 表示する文字列
	 * @param image 表示する画像
	 * @param title 表示するタイトル
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showImageDialog(Activity ac, onDialogFinishedListener bl, java.lang.String message, Bitmap image, java.lang.String title) {
		AlertDialog dialog = null;
		if(image == null) {
			// Without an image this is a plain message dialog, and a null buttons array falls back
			// to OK.
			dialog = buildDialog(ac, bl, message, title, null, null);
		} else {
			String[] buttons = {ac.getApplicationContext().getResources().getString(android.R.string.ok)};
			/* レイアウトをインフレートしてのせる */
			View customView = LayoutInflater.from(ac).inflate(R.layout.sgp_image_dialog_layout, null);

			/* 表示文字列と画像を設定 */
			TextView txt = (TextView)customView.findViewById(R.id.sgpImageDlgMessage);
			txt.setText(message);
			ImageView imageView = (ImageView)customView.findViewById(R.id.spgimageDlgImage);
			imageView.setImageBitmap(image);

			// The message was already placed in the layout's TextView, so a null message is passed
			// and the custom view alone carries the content.
			dialog = buildDialog(ac, bl, null, title, buttons, customView);
		}
		return dialog;
	}

	/**
	 * PfSender一覧の文字列を表示するSgpDialogを表示します。
	 * @param ac ダイアログを表示するActivity
	 * @param message 表示する文字列
	 * @param title 表示するタイトル
	 * @return 表示ダイアログ
	 */
	public static AlertDialog showPfSenderDialog(Activity ac, java.lang.String message, java.lang.String title) {
		String[] buttons = {ac.getApplicationContext().getResources().getString(android.R.string.ok)};
		/* レイアウトをインフレートしてのせる */
		View customView = LayoutInflater.from(ac).inflate(R.layout.sgp_pfsender_dialog_layout, null);

		/* 表示文字列を設定 */
		TextView txt = (TextView)customView.findViewById(R.id.sgpPfSenderList);
		txt.setText(message);

		// Same pattern as the image dialog: the text lives in the inflated view and no listener is
		// attached.
		return buildDialog(ac, null, null, title, buttons, customView);
	}

	/**
	 * 確認ボタン付にSgpDialogを表示する
	 * @param activity ダイアログを表示するActivity
	 * @param bl ボタンクリックハンドラ
	 * @param message 表示する文字列
	 */
	public static void showConfirmDialog(Activity activity, onDialogFinishedListener bl, java.lang.String message) {
		showConfirmDialogWithTitle(activity, bl, message, null);
	}

	/**
	 * 確認ボタン付にSgpDialogを表示する
	 * @param activity ダイアログを表示するActivity
	 * @param bl ボタンクリックハンドラ
	 * @param message 表示する文字列
	 * @param title 表示する文字列のタイトル
	 */
	public static void showConfirmDialogWithTitle(Activity activity, onDialogFinishedListener bl, java.lang.String message, java.lang.String title) {
		// OK comes first and Cancel second, so a listener sees BUTTON_POSITIVE for OK and
		// BUTTON_NEGATIVE for Cancel.
		String[] buttons = {activity.getApplicationContext().getResources().getString(android.R.string.ok),
							activity.getApplicationContext().getResources().getString(android.R.string.cancel)
		};
		showDialogWithButtons(activity, bl, message, title, buttons);
	}

	/**
	 * 選択肢ダイアログを表示しユーザが選択した値（String）をリスナで通知する
	 */
	public interface onChoiceDialogFinishedListener{
		public void onChoiceSelected(String choiceValue);
	}

	/**
	 * SgpDialogのボタンクリックリスナを定義します。
	 */
	public interface onDialogFinishedListener {
		/**
		 * ボタンが押された時にこの関数が呼び出されます。
		 * @param buttonIndex 押されたボタンの識別値
		 */
		public void onButtonClicked(int buttonIndex);
	}

	/**
	 * 基準幅に対する値を画面幅に合わせて換算します(四捨五入)。
	 */
	public static int scaleWidth(Context context, int baseWidth, int targetWidth) {
		int width = getScreenWidth(context);
		// Computes target × screen / base in float, then adds 0.5 before truncating, which rounds
		// halves up. For base 640, target 100 and a 1080 px screen: 108000 / 640 = 168.75, plus
		// 0.5 is 169.25, giving 169. A base of 0 yields Infinity, which casts to
		// Integer.MAX_VALUE.
		return (int)(0.5d + 1.0f * targetWidth * width / baseWidth);
	}

	/**
	 * 基準高さに対する値を画面高さに合わせて換算します(四捨五入)。
	 */
	public static int scaleHeight(Context context, int baseHeight, int targetHeight) {
		int height = getScreenHeight(context);
		// Same rounding on heights; for example, base 960, target 50 and a 1920 px screen give
		// 100.0 + 0.5, so the result is 100.
		return (int)(0.5d + 1.0f * targetHeight * height / baseHeight);
	}

	/**
	 * 基準幅に対する値を画面幅に合わせて換算します(切り捨て)。
	 */
	public static float scaleToScreenWidth(Context context, int baseWidth, int targetWidth) {
		int width = getScreenWidth(context);
		// Divides first, then multiplies and truncates, so the float result never has a fraction.
		// For a 1080 px screen, base 640 and target 100: 1.6875 × 100 = 168.75, giving 168.0.
		return (int)(1.0f * width / baseWidth * targetWidth);
	}

	public static int getScreenWidth(Context context) {
		WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Returns the display width in pixels for the current orientation, so the scale helpers
		// give different results after rotation.
		return w.getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Height in pixels for the current orientation, used by scaleHeight.
		return w.getDefaultDisplay().getHeight();
	}

	public static boolean setSoundMute(Context context, boolean onOff, boolean save) {
	    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    // When save is set, turning sound on deletes the ".sound_off" marker file and turning it
	    // off writes "1" into it; isSoundEnabled reads this marker.
	    if( save ) {
	    	try {
		    	if( onOff ) {
		    		deleteFile(context, ".sound_off", false);
		    	} else {
		    		saveFile(context, ".sound_off", false, "1");
		    	}
	    	} catch (Exception e) {
	    		// A failed marker update is only logged, and the stream mute below still runs.
	    		SgpConfig.getInstance(context).logError("SgpOauthGoogle", e.getMessage());
	    	}
	    }
	    boolean mute = !onOff;
	    // Only the music stream is muted or unmuted; the return value simply echoes onOff.
	    am.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	    return onOff;
	}

	public static boolean isSoundEnabled(Context context) {
    	boolean onOff = true;
    	try {
	    	String result = readFile(context,".sound_off", false);
	    	// Any non-empty marker content means disabled; a missing file or a read failure leaves
	    	// the default true.
	    	if( result != null && result.length()>0 ) {
	    		onOff = false;
	    	}
    	} catch (Exception e) {
    		SgpConfig.getInstance(context).logError("SgpOauthGoogle", e.getMessage());
    	}
    	return onOff;
	}

	private static void storeOauthGoogle(Context context, String oauth) {
		// Writes to SgpConfig's normal log under the tag used across this class; reconcileTermId
		// sends failed save statuses here.
		SgpConfig.getInstance(context).log("SgpOauthGoogle", oauth);
	}

	private static void logOauthGoogleError(Context context, String message) {
		SgpConfig.getInstance(context).logError("SgpOauthGoogle", message);
	}

	public static Drawable resizeDrawable(Context context, Drawable drawable, int width, int height) {
        // The cast requires a BitmapDrawable, and any other Drawable type throws
        // ClassCastException. The false filter flag scales without smoothing.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

	public static Bitmap drawCaption(Bitmap bitmap, String text, int gravity) {
		// A maxTextSize of 0 selects the default upper limit of 32.
		return drawCaption(bitmap, text, gravity, 0);
	}

	/**
	 * 画像の上端(Gravity.TOP)または下端に縁取り付きの文字列を描画した複製を返します。
	 * maxTextSizeが0の場合は32を上限とし、画像幅に収まる文字サイズを選びます。
	 * @return 描画した画像、失敗時はnull
	 */
	public static Bitmap drawCaption(Bitmap bitmap, String text, int gravity, int maxTextSize) {
		Bitmap result = null;
		try {
			// Draws on a mutable ARGB_8888 copy, so the caller's bitmap is left as it was.
			result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// Leaves a 6 px margin on each side for the text.
			float maxWidth = result.getWidth() - 12;
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int limit = maxTextSize == 0 ? 32 : maxTextSize;
			int textSize = limit;
			// Tries sizes from 9 upward and stops at the first that is wider than maxWidth,
			// keeping the size just below it. If 20 fits and 21 does not, textSize is 20. If even
			// 9 is too wide, 8 is used. If nothing overflows, or the limit is below 8, the limit
			// itself is used.
			for (int size = 8; size <= limit; size++) {
				paint.setTextSize(size + 1);
				if (paint.measureText(text) > maxWidth) {
					textSize = size;
					break;
				}
			}
			paint.setTextSize(textSize);
			// The font metric top is negative, so 6 - ceil(top) puts the tallest glyphs 6 px below
			// the top edge; for example, top -30.2 gives y = 36. The bottom case subtracts the
			// descent so glyphs end 6 px above the bottom edge.
			int y = gravity == Gravity.TOP ? 6 - (int) Math.ceil(paint.getFontMetrics().top)
					: result.getHeight() - 6 - (int) Math.ceil(paint.getFontMetrics().bottom);
			/* 1回目は縁取り、2回目は文字本体を描画 */
			for (int pass = 0; pass < 2; pass++) {
				// The 4 px half-transparent black stroke is drawn first, and the white fill is
				// drawn over it at the same position, so the fill covers the inner half of the
				// outline.
				if (pass == 0) {
					paint.setStrokeWidth(4.0f);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.argb(128, 0, 0, 0));
				} else {
					paint.setStrokeWidth(0.0f);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.argb(128, 255, 255, 255));
				}
				canvas.drawText(text, 6.0f, y, paint);
			}
			return result;
		} catch (Exception e) {
			if (result != null) {
				// On failure the partial copy is recycled and null is returned.
				result.recycle();
				result = null;
			}
		}
		return result;
	}

	public static String getUserAgent(Context context) {
		SgpConfig config = SgpConfig.getInstance(context);
		String userAgent = nativeGetUserAgent(context);
		// Locale.US keeps the digits ASCII whatever the device locale; a native agent "X" with
		// build 12 becomes "X Build:12".
		return userAgent + String.format(Locale.US, " Build:%d", config.getBuildNumber());
	}

	public static void displayMessage(Context context, String message) {
		try {
			// Receivers must register exactly this action, the package name plus
			// ".DISPLAY_MESSAGE", to receive the "message" extra.
			String action = context.getApplicationContext().getPackageName() + ".DISPLAY_MESSAGE";
			Intent intent = new Intent(action);
			intent.putExtra("message", message);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isNetworkConnected(Context context) {
		try {
			// Returns true only when a manager exists, an active network exists and it reports
			// connected; a null manager, no active network or any exception gives false.
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null) {
					return info.isConnected();
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	//==============================buffer操作関連==============================
	/**
	 * 選択肢ダイアログで選ばれた値を保持します。
	 */
	static class SgpChoiceDialog {
		String choiceValue;
	}

	/**
	 * 端末IDを内部・外部両ファイルの先頭行に保存します。
	 */
	static void saveTermId(Context context, String termId) throws Exception {
    	// Rejects null, blank or non-alphanumeric IDs before either file is touched.
    	if( termId == null || termId.trim().length()==0 ) {throw new IllegalArgumentException("termId is null");}
    	if( isAlphaNumeric(termId) == false ) {throw new IllegalArgumentException("termId is error");}
    	String[] lines1 = null;
    	String[] lines2 = null;
    	String tmpstr = readFile(context, null, false);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines1 = tmpstr.split("\n");
    	}
    	if( lines1 != null && lines1.length>0 ) {
			lines1[0] = termId;
    	} else {
    		lines1 = new String[1];
    		lines1[0] = termId;
    	}
    	StringBuffer buf = new StringBuffer();
    	for(int loop = 0 ; loop < lines1.length; loop++ ) {
    		buf.append(lines1[loop]).append("\n");
    	}
    	saveFile(context, null, false, buf.toString());
    	// The same line-0 replacement is repeated on the copy read with cloud true, independently
    	// of the first copy's other lines.
    	tmpstr = readFile(context, null, true);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines2 = tmpstr.split("\n");
    	}
    	if( lines2 != null && lines2.length>0 ) {
    		lines2[0] = termId;
    	} else {
    		lines2 = new String[1];
    		lines2[0] = termId;
    	}
    	buf = new StringBuffer();
    	for(int loop = 0 ; loop < lines2.length; loop++ ) {
    		buf.append(lines2[loop]).append("\n");
    	}
    	saveFile(context, null, true, buf.toString());
	}

	/**
	 * 内部・外部ファイルの端末IDを照合し、欠落や不一致を補正して返します。
	 * 不一致の場合は外部ファイルの値を優先します。
	 * @param context アプリケーションコンテキスト
	 * @return 端末ID、どちらにも無い場合はnull
	 */
	static String reconcileTermId(Context context) throws Exception {
    	boolean saveLocal = false;
    	boolean saveCloud = false;
    	String[] lines1 = null;
    	String[] lines2 = null;
    	String IDstr = null;
    	String IDstrBackup1 = null;
    	String IDstrBackup2 = null;
    	String tmpstr = readFile(context, null, false);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines1 = tmpstr.split("\n");
    	}
    	if( lines1 != null && lines1.length>0 ) {
            IDstrBackup1 = lines1[0];
            if( IDstrBackup1.trim().length()==0 ) {
            	IDstrBackup1 = null;
            }
            if( IDstrBackup1 != null && isAlphaNumeric(IDstrBackup1) == false ) {
            	IDstrBackup1 = null;
            	lines1[0] = "";
            }
    	}

    	tmpstr = readFile(context, null, true);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines2 = tmpstr.split("\n");
    	}
    	if( lines2 != null && lines2.length>0 ) {
    		IDstrBackup2 = lines2[0];
            if( IDstrBackup2.trim().length()==0 ) {
            	IDstrBackup2 = null;
            }
            if( IDstrBackup2 != null && isAlphaNumeric(IDstrBackup2) == false ) {
            	IDstrBackup2 = null;
            	lines2[0] = "";
            }
    	}

        // Both copies present and equal: that ID is returned and nothing is written. Both present
        // but different: the cloud value wins and both files are rewritten. Only the cloud copy:
        // its ID is copied into the local one. Only the local copy: copied into the cloud one.
        // Neither: returns null and writes nothing.
        if( IDstrBackup1 != null || IDstrBackup2 != null ) {
            if( IDstrBackup1 != null && IDstrBackup2 != null ) {
                // The comparison is exact and case-sensitive.
                if( IDstrBackup1.compareTo(IDstrBackup2) != 0 ) {
                    saveLocal = true;
                    saveCloud = true;
                    IDstrBackup1 = null;
                    IDstr = IDstrBackup2;
                } else {
                    IDstr = IDstrBackup2;
                }
            }
            if( IDstrBackup1 == null ) {
                if( IDstrBackup2 != null ) {
                    IDstr = IDstrBackup2;
	            	if( lines1 != null && lines1.length>0 ) {
	    				lines1[0] = IDstr;
	    	    	} else {
	    	    		lines1 = new String[1];
	    	    		lines1[0] = IDstr;
	    	    	}
                    saveLocal = true;
                }
            } else {
                if( IDstrBackup2 == null ) {
                	if( lines2 != null && lines2.length>0 ) {
	    				lines2[0] = IDstrBackup1;
	    	    	} else {
	    	    		lines2 = new String[1];
	    	    		lines2[0] = IDstrBackup1;
	    	    	}
                    IDstr = IDstrBackup1;
                    saveCloud = true;
                }
            }
            if( saveLocal == true ) {
            	StringBuffer buf = new StringBuffer();
		    	for(int loop = 0 ; loop < lines1.length; loop++ ) {
		    		buf.append(lines1[loop]).append("\n");
		    	}
		    	// A nonzero status, either a write error or -1 from the read-back check, is only
		    	// logged; the ID is still returned.
		    	int status = saveFile(context, null, false, buf.toString());
		    	if (status != 0) {
		    		storeOauthGoogle(context, String.format(Locale.US,"saveData [%d]",status));
		    	}
            }
            if( saveCloud == true ) {
		    	StringBuffer buf = new StringBuffer();
		    	for(int loop = 0 ; loop < lines2.length; loop++ ) {
		    		buf.append(lines2[loop]).append("\n");
		    	}
		    	int status = saveFile(context, null, true, buf.toString());
		    	if (status != 0) {
		    		storeOauthGoogle(context, String.format(Locale.US,"saveData [%d]",status));
		    	}
            }
        }
		return IDstr;
	}

	/**
	 * 認証コードと端末名を「パッケージ名=」をキーとして内部・外部両ファイルに保存します。
	 * @param context アプリケーションコンテキスト
	 * @param authCode 認証コード
	 * @param dummyName 端末名
	 */
	static void saveAuthCode(Context context, String authCode, String dummyName) throws Exception {
    	String termName ="";
    	// The code must be a non-blank alphanumeric string; a null name becomes empty, so the
    	// entry then ends with a bare tab.
    	if( authCode == null || authCode.trim().length()==0 ) {throw new IllegalArgumentException("authCode is null");}
    	if( isAlphaNumeric(authCode) == false ) {throw new IllegalArgumentException("authCode is error");}
    	if( dummyName != null ) {
    		termName = dummyName;
    	}
    	String bundleCode = context.getPackageName();
    	String space = "\t";
    	// With package a.b, code ab12 and name dev1, the entry line becomes "a.b=ab12\tdev1".
    	String IDstr = String.format("%s%s%s", authCode, space,  termName);
		String aNew = String.format("%s=", bundleCode).toString();

    	String[] lines1 = null;
    	String[] lines2 = null;

    	int f1set = 0;
    	int f2set = 0;

    	String tmpstr = readFile(context, null, false);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines1 = tmpstr.split("\n");
    	}
    	if( lines1 != null && lines1.length>0 ) {
			// Replaces the first line that starts with the key in place, and records its index.
			for(int loop = 0; loop < lines1.length; loop++ ) {
				tmpstr = lines1[loop];
				/* 検索文字列の位置を探す */
				int index = tmpstr.indexOf(aNew);
				if( index == 0 ) {
					lines1[loop] = new String(aNew + IDstr);
					f1set = loop;
					break;
				}
			}
    	}
    	tmpstr = readFile(context, null, true);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines2 = tmpstr.split("\n");
    	}
    	if( lines2 != null && lines2.length>0 ) {
			for(int loop = 0; loop < lines2.length; loop++ ) {
				tmpstr = lines2[loop];
				/* 検索文字列の位置を探す */
				int index = tmpstr.indexOf(aNew);
				if( index == 0 ) {
					lines2[loop] = new String(aNew + IDstr);
					f2set = loop;
					break;
				}
			}
    	}
    	if( lines1 == null || lines1.length == 0 ) {
    		if( lines2 == null || lines2.length == 0 ) {
    			throw new Exception("termId not found");
    		} else {
    			lines1 = new String[1];
    			lines1[0] = lines2[0];
    		}
    	} else {
    		if( lines2 == null || lines2.length == 0 ) {
    			lines2 = new String[1];
    			lines2[0] = lines1[0];
    		} else {
    			lines1[0] = lines2[0];
    		}
    	}

		StringBuffer buf = new StringBuffer();
    	for(int loop = 0 ; loop < lines1.length; loop++ ) {
    		buf.append(lines1[loop]).append("\n");
    	}
    	if( f1set == 0 ) {
    		buf.append(aNew).append(IDstr).append("\n");
    	}
    	saveFile(context, null, false, buf.toString());

    	buf = new StringBuffer();
    	for(int loop = 0 ; loop < lines2.length; loop++ ) {
    		buf.append(lines2[loop]).append("\n");
    	}
    	// The same append rule applies to the copy read with cloud true.
    	if( f2set == 0 ) {
    		buf.append(aNew).append(IDstr).append("\n");
    	}
    	saveFile(context, null, true, buf.toString());
	}

	/**
	 * 英数字のみで構成されているかを判定します。
	 */
	private static boolean isAlphaNumeric(String str){
		// Matches ASCII letters and digits only; "*" also accepts the empty string, so callers
		// check for blank values separately.
		String check = "^[0-9a-zA-Z]*$";
		Pattern checkPattern = Pattern.compile(check);
		Matcher Matcher = checkPattern.matcher(str);
		return Matcher.matches();
	}

	/**
	 * ファイルへ書き込み、読み戻して内容を検証します。
	 * @return 0:成功、-1:検証失敗、その他:書き込みエラー
	 */
	public static int saveFile(Context context, String filename,boolean cloud, String output) throws Exception {
	    // Locks the class object, the same lock readFile and deleteFile use, so a write and its
	    // read-back are not interleaved with other file calls from this class.
	    synchronized(SgpUtility.class) {
			// Throws IOException before any native call when storage is unavailable, so callers
			// get an exception rather than a status code.
			checkStorage(context, cloud);
			SgpConfig config = SgpConfig.getInstance(context);
	        int rc = nativeWriteFile(context, filename, cloud, config.getFileSalt(), output );

	        if( rc==0 ) {
			    // Reads back only after a write that returned 0, and reports -1 when the stored
			    // text differs from what was written.
			    String verify = nativeReadFile(context, filename, cloud, config.getFileSalt());
			    if( output.compareTo(verify) != 0 ) {
			    	rc = -1;
			    }
	        }
	        return rc;
	    }
	}

	/**
	 * ファイルの内容を読み込みます。
	 */
	public static String readFile(Context context, String filename,boolean cloud) throws Exception {
		synchronized(SgpUtility.class) {
			checkStorage(context, cloud);
			SgpConfig config = SgpConfig.getInstance(context);
			// Returns whatever the native read yields; the record routines treat null and "" alike
			// as no data.
			return nativeReadFile(context, filename, cloud, config.getFileSalt());
		}
	}

	/**
	 * ファイルを削除します。
	 */
	public static int deleteFile(Context context, String filename,boolean cloud) throws Exception {
		synchronized(SgpUtility.class) {
			checkStorage(context, cloud);
			SgpConfig config = SgpConfig.getInstance(context);
			 // Passes the native status through unchanged.
			 return nativeDeleteFile(context, filename, cloud, config.getFileSalt());
		}
	}

	protected static void checkStorage(Context context, boolean cloud ) throws Exception{
		// Requires external storage to be mounted read-write even when cloud is false; read-only
		// or any other state throws.
		String mStatus = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals(mStatus) ) {
			if( context != null ) {
				File fileDir = null;
				if( cloud == true ) {
					fileDir = Environment.getExternalStorageDirectory();
				} else {
					fileDir = context.getFilesDir();
				}
				// The directory check is skipped when context is null; a null directory throws
				// with a permission hint.
				if( fileDir == null ) {
					throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
				}
			}
		} else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(mStatus) ) {
			throw new IOException("can not use ExternalStorage");
		} else {
			throw new IOException("can not use ExternalStorage");
		}
	}

	public static void checkAllStorage(Context context) throws Exception {
		// Checks the cloud case first; the first failure propagates and the second check does not
		// run.
		checkStorage(context, true);
		checkStorage(context,false);
	}

	public static void showNotification(Context context, String message, Bitmap image, String bigimage_url) {
		// Passing false lets postNotification download the large image first when only a URL is
		// given.
		postNotification(context, message, image, bigimage_url, false);
	}

	protected static void postNotification(Context a_context, String message,Bitmap image, String bigimage_url,
			boolean newly) {
		try {
			SgpConfig config = SgpConfig.getInstance(a_context);
			// Notificationクリック時の遷移先Activity名を取得
			String pushClassName = config.getValue("GCM_PUSH_CLASS_NAME");

			// ActivityのIntentを生成
			Intent notificationIntent = new Intent();
			// The target activity class name comes from the config key GCM_PUSH_CLASS_NAME.
			notificationIntent.setClassName(a_context, pushClassName);

			// 既にActivityが起動している場合は起動済みのActivityを使い回す
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// 通知メッセージを格納
			notificationIntent.putExtra("message", message);

			notificationIntent.putExtra("image_url", bigimage_url);

			String view_type = "activity";

			notificationIntent.putExtra("view_type", view_type);

			// Runs in two phases. A first call with a URL but no Bitmap, on API 16+ and online,
			// downloads the image. The listener then calls back with newly set to true, so this
			// branch cannot run again. Any other call posts at once; offline, a text-only
			// notification is posted immediately.
			if(newly==false && Build.VERSION.SDK_INT>=16 && image == null && bigimage_url!=null
					&& bigimage_url.length()>0 && isNetworkConnected(a_context)) {
				// 画像を取得してから改めて通知する
				SgpHttp http = new SgpHttp(a_context);
				SgpHttp.HttpListener listener = new SgpHttp.HttpListener() {
						Context a_context;
						String msg;
						String url;
						// Copies the arguments into fields and returns the listener, so it can be
						// built and initialized in one expression.
						public SgpHttp.HttpListener init( Context context, String message, String bigimage_url ) {
							a_context = context;
							msg = message;
							url = bigimage_url;
							return this;
						}
						public void onReceive(Object object) {
							byte[] byteArray = (byte[])object;
							// decodeByteArray returns null for bytes it cannot decode, and the
							// retry then posts without a big picture.
							Bitmap image = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);
							postNotification(a_context, msg, image, url, true);
						}
				}.init(a_context, message, bigimage_url);
				http.getBytes(listener, bigimage_url);
			} else {
				// With request code 0 and FLAG_UPDATE_CURRENT, each post replaces the extras of
				// the previous pending intent. FLAG_IMMUTABLE stops later senders from filling in
				// the intent.
				PendingIntent contentIntent = PendingIntent.getActivity(a_context,
						0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// 通知の表示アイコン、オーサが指定したアイコン画像、無い場合は代替アイコン、それも無ければ情報アイコン
				int iconId = config.getResourceId("s_icon", "drawable");
				if(iconId == 0){
					iconId = config.getIconResId();
				}
				if(iconId==0){
					iconId = android.R.drawable.ic_dialog_info;
				}

				Notification.Builder notification = new Notification.Builder(a_context);
				// Channels are needed from API 26; re-creating an existing channel ID only updates
				// its name, so doing it on each post is harmless.
				if (Build.VERSION.SDK_INT >= 26) {
					NotificationManager nm = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.createNotificationChannel(new NotificationChannel("sgp_push", config.getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
					notification.setChannelId("sgp_push");
				}
				notification.setSmallIcon(iconId);

				// APIレベル11以降のみ有効
				if (Build.VERSION.SDK_INT >= 11) {
					// 通知エリアの左側に表示される画像
					String icon_resource_name = config.getNotificationIconName();
					Drawable draw =null;
					if(icon_resource_name!=null && icon_resource_name.length()>0){
						draw= config.loadDrawable(icon_resource_name);
						if(draw!=null){
							// This cast also requires the configured drawable to be a
							// BitmapDrawable.
							Bitmap icon = ((BitmapDrawable)draw).getBitmap();
							notification.setLargeIcon(icon);
						}
					}

				}

				String title = config.getAppName();

				// 通知のタイトル
				notification.setContentTitle(title);

				// 通知のメッセージ
				notification.setTicker(message);

				notification.setContentText(message);
				notification.setContentIntent(contentIntent);
				notification.setAutoCancel(true);
				notification.setWhen(System.currentTimeMillis());

				if(image != null && Build.VERSION.SDK_INT>=16){
					// The BigPictureStyle constructor attaches the style to the builder, so these
					// settings take effect in notification.build() without assigning the style.
					Notification.BigPictureStyle builder = new Notification.BigPictureStyle(notification);
				        builder.bigPicture(image);
						builder.setBigContentTitle(title);
						builder.setSummaryText(message);
				}

				NotificationManager manager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The icon resource ID doubles as the notification ID, so a new post replaces an
				// earlier one with the same icon instead of stacking.
				manager.notify(iconId, notification.build());
			}
		} catch (Exception e) {
			// Any failure is only printed, and no notification is shown.
			e.printStackTrace();
		}
	}

	public static boolean isNT( Context context ) {
		int rc = nativeCheckNT(context);
		// Any nonzero native result counts as true.
		return rc==0 ? false : true;
	}

	public static void startBillingActivity(Activity activity) {
        try {
    		Intent intent = new Intent(activity.getApplication(), SgpBillingActivity.class);
    		// Fixed request code 1; the OAuth steps use 2–4 and history uses 5, so results can be
    		// told apart in onActivityResult.
    		activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
        	logOauthGoogleError(activity, e.getMessage());
        }
	}

	private static void startOauthActivity(Activity activity, int request) {
        try {
    		Intent intent = new Intent(activity.getApplication(), SgpOauthActivity.class);
    		// The step number is sent both as the "requestCode" extra and as the request code for
    		// the result.
    		intent.putExtra("requestCode", request);
    		activity.startActivityForResult(intent, request);
        } catch (Exception e) {
        	logOauthGoogleError(activity, e.getMessage());
        }
	}
	public static void startOauthStep2( Activity activity) {
		startOauthActivity(activity, 2);
	}
	public static void startOauthStep3( Activity activity) {
		startOauthActivity(activity, 3);
	}
	public static void startOauthStep4( Activity activity) {
		startOauthActivity(activity, 4);
	}
	/**
	 * アカウント連携を案内し、OKの場合は連携画面へ遷移します。
	 */
	public static void showAccountLinkDialog(final Activity activity) {
		showConfirmDialog(activity, new onDialogFinishedListener() {
			public void onButtonClicked(int which) {
				// Only OK (BUTTON_POSITIVE) continues to step 4; Cancel does nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					startOauthStep4(activity);
				}
			}
		}, activity.getString(R.string.SGP_MSG_CONFIRM_LINK));
	}
	/**
	 * 画面のバックライト消灯を許可(false)または不許可(true)にします。
	 * @param uiThread UIスレッドで実行する場合はtrue(JavaScriptからの呼び出し)
	 */
	public static boolean setKeepScreenOn(final SgpBaseActivity activity, final boolean flag, boolean uiThread) {
		Runnable r = new Runnable() {
			public void run() {
				if (flag) activity.keepScreenOn(); else activity.allowScreenOff();
			}
		};
		// With uiThread set, the change is posted and may happen after this returns; otherwise it
		// runs synchronously on the caller's thread. The flag is returned unchanged either way.
		if (uiThread) activity.runOnUiThread(r); else r.run();
		return flag;
	}
	/**
	 * 利用規約画面(設定TERMS_ACTIVITY_NAMEのActivity)を表示します。
	 */
	public static void showTerms(Activity activity) {
		try {
			Intent intent = new Intent();
			// The activity class name comes from the TERMS_ACTIVITY_NAME config key; if it cannot
			// be started, the exception is only logged.
			intent.setClassName(activity.getApplication().getPackageName(), SgpConfig.getInstance(activity).getValue("TERMS_ACTIVITY_NAME"));
			activity.startActivity(intent);
		} catch (Exception e) {
			logOauthGoogleError(activity, e.getMessage());
		}
	}
	public static void startHistoryActivity( Activity activity) {
		try {
			Intent intent = new Intent(activity.getApplication(), SgpHistoryActivity.class);
			// Request code 5, passed both as an extra and as the result request code.
			intent.putExtra("requestCode", 5);
			activity.startActivityForResult(intent, 5);
		} catch (Exception e) {
			logOauthGoogleError(activity, e.getMessage());
		}
	}

	/**
	 * 内部・外部ファイルから「パッケージ名=」の値を読み出し、両ファイルを揃えて返します。
	 * @return [認証コード, 端末名]、どちらのファイルにも無い場合はnull
	 */
	static String[] loadAuthPair(Context context) throws Exception {
    	String status[] = null;
	    boolean f1dup = false;
	    boolean f2dup = false;
	    int f1set = 0;
	    int f2set = 0;
    	String[] lines1 = null;
    	String[] lines2 = null;
        String aLinefeed = "\n";
        String aTab = "\t";
        String bundle_code = context.getPackageName();
	    // The key prefix, for example "a.b=", marks the entry line in both copies.
	    String tmp1 = String.format("%s=", bundle_code).toString();
    	String tmp2 = null;
    	String tempTerm2 = null;
    	String tempTerm1 = null;
    	String authCode = null;
    	String tmpstr = readFile(context, null, false);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines1 = tmpstr.split(aLinefeed);
    	}
    	// In each copy, the first line starting with the prefix gives the value after it, with
    	// blank treated as null, and its index is recorded.
    	if( lines1 != null && lines1.length>0 ) {
			for(int loop = 0; loop < lines1.length; loop++ ) {
				tmp2 = lines1[loop];
				int index = tmp2.indexOf(tmp1);
				if( index == 0 ) {
					f1set = loop;
					tmp2 = tmp2.substring(tmp1.length());
					if( tmp2.trim().length()==0 ) {
						tmp2 = null;
					}
					tempTerm1 = tmp2;
	        		break;
				}
			}
    	}

    	tmpstr = readFile(context, null, true);
    	if( tmpstr != null && tmpstr.length()>0 ) {
    		lines2 = tmpstr.split(aLinefeed);
    	}
    	if( lines2 != null && lines2.length>0 ) {
			for(int loop = 0; loop < lines2.length; loop++ ) {
				tmp2 = lines2[loop];
				int index = tmp2.indexOf(tmp1);
				if( index == 0 ) {
					f2set = loop;
					tmp2 = tmp2.substring(tmp1.length());
					if( tmp2.trim().length()==0 ) {
						tmp2 = null;
					}
					tempTerm2 = tmp2;
	        		break;
				}
			}
    	}

    	if( lines2 != null && lines2.length>0 ) {
    		tmp2 = lines2[0];
            if( isAlphaNumeric(tmp2) == true ) {
	        	authCode = tmp2;
            }else{
            	f2dup = true;
            }
    	}
    	if( lines1 != null && lines1.length>0 ) {
    		tmp2 = lines1[0];
            if( isAlphaNumeric(tmp2) == true ) {
	        	if( authCode == null ) {
		        	authCode = tmp2;
	        	}
            }else{
            	f1dup = true;
            }
    	}
    	if( authCode == null ) {
    		authCode = "";
    	}

    	if( lines2 == null || lines2.length==0 ) {
	    	lines2 = new String[1];
    	}
		lines2[0] = authCode;
		if( lines1 == null || lines1.length==0 ) {
    	    lines1 = new String[1];
		}
		lines1[0] = authCode;

    	// With no entry in either copy the result is null; otherwise entries are reconciled like
    	// termIds, and when they differ the cloud entry wins and the local copy is rewritten.
    	if( tempTerm1 == null && tempTerm2 == null ) {
    		status = null;
    		tmpstr = null;
    	} else {
    		if( tempTerm1 != null && tempTerm2 != null ) {
                if( tempTerm1.compareTo(tempTerm2) != 0 ) {
                    f1dup = true;
                    tempTerm1 = null;
                    tmpstr = tempTerm2;
                } else {
                    tmpstr = tempTerm2;
                }
            }

            if( tempTerm1 == null ) {
                if( tempTerm2 != null ) {
                    tmpstr = tempTerm2;
    				if( f1set > 0 ) {
	        	    	lines1[f1set] = new String(tmp1 + tmpstr);
    				}
	                f1dup = true;
                }
            } else {
                if( tempTerm2 == null ) {
                    tmpstr = tempTerm1;
	    			if( f2set > 0 ) {
	        	    	lines2[f2set] = new String(tmp1 + tmpstr);
	    			}
	                f2dup = true;
                }
            }

            // "ab12\tdev1" gives ["ab12", "dev1"], and a value with no tab gives [value, null].
            // The -1 limit keeps a trailing empty field, so "ab12\t" gives ["ab12", ""].
            if( tmpstr.indexOf(aTab) < 0 ) {
    			status = new String[2];
    			status[0] = tmpstr;
    			status[1] = null;
    		} else {
    			status = tmpstr.split(aTab, -1);
    		}
    	}

    	if( f1dup == true ) {
    		StringBuffer buf = new StringBuffer();
	    	for(int loop = 0 ; loop < lines1.length; loop++ ) {
	    		buf.append(lines1[loop]).append(aLinefeed);
	    	}
	    	if( f1set == 0 ) {
	    		buf.append(tmp1).append(tmpstr).append(aLinefeed);
	    	}
	    	saveFile(context, null, false, buf.toString());
    	}
    	if( f2dup == true ) {
    		StringBuffer buf = new StringBuffer();
	    	for(int loop = 0 ; loop < lines2.length; loop++ ) {
	    		buf.append(lines2[loop]).append(aLinefeed);
	    	}
    		if( f2set == 0 ) {
    			buf.append(tmp1).append(tmpstr).append(aLinefeed);
    		}
	    	saveFile(context, null, true, buf.toString());
    	}
    	return status;
	}
}
