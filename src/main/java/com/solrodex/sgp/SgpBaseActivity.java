/*
 * Abstract base for the library's screens. onCreate, or onCreateCompat with a title-bar choice,
 * runs setupWindow, which loads the SgpAppBean and its SgpConfig, makes sure the bean has a
 * lifecycle handler and an activity helper, and styles the window. Start, resume, stop and destroy
 * are then forwarded to that lifecycle handler. The back key and the options menu lead to one of
 * several outcomes: finishing with a result, the version dialog, the history screen, or a confirm
 * dialog whose listener exits the process or deletes data and exits. appBean and config stay null
 * until setupWindow has run, so subclasses must not use them before onCreate or onCreateCompat.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.util.Locale;

/**
 * Implements OnGestureListener so that the GestureDetector created in setupWindow reports to this
 * activity. Every callback here returns false or does nothing.
 */
public abstract class SgpBaseActivity
	extends			Activity
	implements		GestureDetector.OnGestureListener
{
	// 変数の宣言ここから
	/**
	 * クラス名
	 */
	protected String			className = null;
	/**
	 * このアクティビティの参照
	 */
	public SgpBaseActivity		activity = null;
	/**
	 * アプリ平行の設定値
	 */
	public SgpAppBean			appBean = null;
	/**
	 * 設定値クラス
	 */
	public SgpConfig			config = null;
	/**
	 * GestureDetectorオブジェクト
	 */
	protected GestureDetector	gestureDetector = null;
	// 変数の宣言ここまで
	
	// メソッドの定義ここから
	/**
	 * ウィンドウの設定.
	 */
	private void setupWindow(boolean flagTitleBar) {
		// The detector is created once per instance and fed by onTouchEvent; a repeated
		// setupWindow call keeps the existing detector.
		if(gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}
		
		// These assignments must come before every use of appBean and config below. logInfo and
		// logError check config for null because they may be called before this point.
		className = this.getClass().getSimpleName();
		activity = this;
		appBean = SgpAppBean.getInstance(activity);
		config = appBean.getConfig();
		// The handler and helper are created only when the bean reports none yet, so later setup
		// calls reuse them.
		if(appBean.getLifecycleHandler()==null) {
			appBean.createLifecycleHandler(this);
		}
		if(appBean.getActivityHelper() == null) {
			appBean.createActivityHelper(this);
		}
		
        //画面をフルスクリーン表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN is cleared so that it cannot override the FLAG_FULLSCREEN just
		// added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		//タイトルバーを非表示にする
		if(flagTitleBar) {
			// requestWindowFeature must run before the content view is set, so layouts are set
			// only after onCreate or onCreateCompat returns. True hides the title; false asks for
			// the custom title that setupTitleBar fills in.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
		//背景色
		View view = getWindow().getDecorView();
		String backColor = config.getBackgroundColor();
		// Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws
		// IllegalArgumentException for an unknown string. A null or empty value falls back to
		// black.
		if(backColor != null && backColor.length() > 0) {
			view.setBackgroundColor(Color.parseColor(backColor));
		} else {
			view.setBackgroundColor(Color.BLACK);
		}
		
		//背景画像
		String backImage = config.getBackgroundImage();
		// An image that loads replaces the color set above; a null drawable leaves the color in
		// place.
		if(backImage != null && backImage.length() > 0) {
			Drawable back = config.loadDrawable(backImage);
			if(back != null) {
				view.setBackgroundDrawable(back);
			}
		}
	}
	
	/**
	 * バージョン確認ダイアログの表示
	 */
	private void showVersionDialog() {
		// Any failure while building the dialog, such as a missing view, is only logged through
		// logError, and then no dialog is shown.
		try {
			String			caption = config.getAppName();
			LayoutInflater	inflater = LayoutInflater.from(this);
			View			view = inflater.inflate(R.layout.sgp_version_dialog_layout, null);
			int				buildno = config.getBuildNumber();
			String			message = String.format("Version %s", config.getVersionName());
			// The build suffix is added only for a positive build number. Version "1.2" with build
			// 15 gives "Version 1.2  (build 15)"; with build 0 it gives just "Version 1.2".
			if(buildno > 0)
				message += String.format(Locale.US, "  (build %d)", buildno);
			TextView musView = (TextView)view.findViewById(R.id.sgpVersionBuild);
			musView.setText(message);
			
			String inviteCode = appBean.getInviteCode();
			message = inviteCode;
			// With no invite code, both its label and its row are hidden. The copy button below is
			// still wired with the possibly null code.
			if(message == null || message.length() <= 0) {
				musView = (TextView)view.findViewById(R.id.sgpVersionLabelInvite);
				musView.setVisibility(View.GONE);
				RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.sgpVersionInvitBase);
				layout.setVisibility(View.GONE);
			} else {
				musView = (TextView)view.findViewById(R.id.sgpVersionInvite);
				musView.setText(message);
			}
			
			message = appBean.getLinkedAccount();
			musView = (TextView)view.findViewById(R.id.sgpVersionLinked);
			// The linked account follows the same rule: null or empty hides both its label and its
			// value.
			if(message == null || message.length() <= 0) {
				musView = (TextView)view.findViewById(R.id.sgpVersionLabelLinked);
				musView.setVisibility(View.GONE);
				musView = (TextView)view.findViewById(R.id.sgpVersionLinked);
				musView.setVisibility(View.GONE);
			} else {
				musView = (TextView)view.findViewById(R.id.sgpVersionLinked);
				musView.setText(message);
			}
			Button button = (Button)view.findViewById(R.id.sgpVersionCopyButton);
			button.setOnClickListener(new SgpBaseActivityInviteCodeCopyListener(this, inviteCode));
				
			// Shows the inflated view in a dialog, with the app name as the caption and a single
			// OK button.
			SgpUtility.buildDialog(this, null, null, caption, new String[] {getString(android.R.string.ok)}, view);
				}
		catch(Exception ex) {
			logError(ex.getMessage());
		}
	}
	// メソッドの定義ここまで
	
	// インターフェースの実装ここから
	// インターフェースの実装ここまで
	
	// 仮想メソッドの定義ここから
	/**
	 * 画面がオフにならないように設定する
	 */
	public void keepScreenOn() {
		// The flag stays set until allowScreenOff, which onPause calls. A subclass must therefore
		// set it again after each resume to keep the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	/**
	 * 結果を返してこのアクティビティを終了する
	 * @param result 結果
	 * @param data インテント
	 */
	public void finishWithResult(int result, Intent data) {
		// The result is set before finish so that the caller of startActivityForResult receives
		// it.
		setResult(result, data);
		finish();
	}
	
	/**
	 * メッセージボックスが表示されたことをイベントとして通知を受ける
	 * @param activity 表示を行ったアクティビティ
	 * @param message 表示されたメッセージ
	 */
	public void onMessageShown(Activity activity, String message) {
		
	}
	
	/**
	 * アクティビティを生成してウィンドウを設定する.
	 * @param flagTitleBar タイトルバーを非表示にする場合はTrue、カスタムタイトルバーを使用する場合はFalseを指定する。
	 */
    protected void onCreateCompat(Bundle savedInstanceState, boolean flagTitleBar) {
		// Calls Activity.onCreate directly, skipping this class's onCreate, so setupWindow runs
		// once with the caller's flag instead of the default true.
		super.onCreate(savedInstanceState);
		setupWindow(flagTitleBar);
	}
	
	/**
	 * ログ出力
	 * @param text ログ文字列
	 */
	public void logInfo(String text) {
		// Does nothing before setupWindow has set config.
		if(config != null) {					
			config.logInfo(className, text);
		}																		
	}	
	
	/**
	 * 画面が消えないようにする設定を外す
	 */
	public void allowScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}	
	
	/**
	 * エラーログ出力
	 * @param text ログ文字列
	 */
	public void logError(String text) {
		if(config != null) {
			config.logError(className, text);
		}
	}
	
	/**
	 * タイトルバーの設定
	 */
	protected void setupTitleBar() {
		// Works only when the window requested FEATURE_CUSTOM_TITLE, which setupWindow does when
		// flagTitleBar is false. The icon and title views looked up below exist only after this
		// layout is installed.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sgp_titlebar_layout);
		ImageView imageView = (ImageView)findViewById(R.id.sgpTitlebarIcon);
		imageView.setImageResource(config.getIconResId());
		TextView musKanji = (TextView)findViewById(R.id.sgpTitlebarTitle);
		musKanji.setText(config.getAppName());
		String color = config.getTitleTextColor();
		// A null title color keeps the layout's own text color; an unparsable one makes parseColor
		// throw.
		if(color != null) {
			musKanji.setTextColor(Color.parseColor(color));
		}
	}
	
	/**
	 * メッセージボックスの表示
	 * @param String message メッセージ内容
	 */
	public void showMessage(String message) {
		SgpUtility.showTitledMessageDialog(this, message, null);
	}
	
	/**
	 * SgpAppBeanの取得
	 * @return SgpAppBeanオブジェクト
	 */
	public SgpAppBean getAppBean() {
		return appBean;
	}
	
	/**
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back-key event is consumed and returns true, but handleBack runs only on
		// ACTION_UP. One press therefore triggers it once, and the framework's own back handling
		// never runs.
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			int action = event.getAction();
			switch (action) {
				case KeyEvent.ACTION_UP:
				{
					handleBack();
				}break;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * Configオブジェクトを得る。
	 * @return Configオブジェクトの参照
	 */
	public SgpConfig getConfig() {
		return config;
	}
	
	/**
	 * 終了の確認.
	 */
	protected void confirmExit() {
		// A positive answer reaches exitProcess through SgpBaseActivityExitConfirmListener; any
		// other button leaves the app running.
		SgpUtility.showConfirmDialog(this,
				new SgpBaseActivityExitConfirmListener(this),
				activity.getString(R.string.SGP_MSG_CONFIRM_EXIT));
	}
	
	/**
	 * アプリの終了
	 */
	protected void exitProcess() {
		// Clears keep-screen-on and sends the task to the background before killing this process.
		// After killProcess on its own pid, no later lifecycle callbacks such as onDestroy are
		// delivered.
		allowScreenOff();
		moveTaskToBack(true);
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	/**
	 * @brief 初期化の確認
	 *
	 *
	 * @param[in] なし
	 * @param[in] なし
	 *
	 * @return なし
	 */
	protected void confirmInit() {
		// A positive answer deletes stored files and then exits, through
		// SgpBaseActivityInitConfirmListener.
		SgpUtility.showConfirmDialog(this,
				new SgpBaseActivityInitConfirmListener(this),
		activity.getString(R.string.SGP_MSG_CONFIRM_INIT));
	}
	
	/**
	 * 戻るボタンが押された時の処理
	 */
	public void handleBack() {
		 // A positive requestCode extra marks a screen started for a result. When the extra is
		 // absent, the default 0 sends the call to the other branches.
		 int nRet = this.getIntent().getIntExtra("requestCode", 0);
		 if(nRet > 0)
		 {
	        finishWithResult(Activity.RESULT_OK, null);
	        finish();
		 } else if (this instanceof SgpBillingActivity || this instanceof SgpHistoryActivity 
        		 ||	this instanceof SgpOauthActivity
         ) {
	        // The billing, history and OAuth screens return RESULT_OK with no data instead of
	        // asking to exit.
	        setResult(Activity.RESULT_OK, null);
	        finish();
		} else {
			// Every other screen asks before ending the process.
			confirmExit();
		}
		
		return;
	}
	
	/**
	 * アプリが横画面で動作しているかを調べる.
	 * @return アプリが横画面で動作している場合はtrue、縦画面の場合はfalseを返します。
	 */
	public boolean isLandscape() {
		// Square or undefined orientations also give false.
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				? true : false;
	}
	// 仮想メソッドの定義ここまで
	
	// 基本クラスのオーバーライドここから
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Uses the hidden-title default; a subclass needing the custom title calls onCreateCompat
		// with false instead.
		super.onCreate(savedInstanceState);
		setupWindow(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		
		// The billing, history and OAuth screens get no menu items, but true is still returned.
		if(this instanceof SgpBillingActivity || this instanceof SgpHistoryActivity
        		 ||	this instanceof SgpOauthActivity
          ) {
			
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.sgp_menu_layout, menu);
		
			// Adds the initialise item with id 1. onOptionsItemSelected sends it, like any
			// unlisted item, to confirmInit.
			if(config.isExtraMenuEnabled()) {
				menu.add(0, 1, 0, getString(R.string.SGP_CAPTION_INIT)).setIcon(android.R.drawable.ic_menu_delete);
			}

			boolean isHistoryEnable = false;
			// History is offered only when all of these hold: the screen is SgpWebviewActivity,
			// the service type equals "2", the user id and access token are both non-empty, and
			// the extra menu is enabled. For example, service type "2" with an empty token hides
			// it.
			if ((this instanceof SgpWebviewActivity)
					&& (config.getServiceType().compareTo("2") == 0)) {
				isHistoryEnable = true;
			}
			if (isHistoryEnable && (appBean.getUserId().equals("") || appBean.getAccessToken().equals(""))) {
				// ユーザーIDが無いか、アクセストークンが無いときはヒストリーの確認は出来ない
				isHistoryEnable = false;
			}
			
			if (!config.isExtraMenuEnabled()) isHistoryEnable = false;
			
			MenuItem item = menu.findItem(R.id.sgpMenuItemHistory);
			// The history item may be missing from the inflated menu, so a null result is skipped.
			if (item != null)
				item.setVisible(isHistoryEnable);
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Forwarded after super, and only when a lifecycle handler exists. onStart, onResume and
		// onStop follow the same pattern.
		if(appBean.getLifecycleHandler() != null) {
			appBean.getLifecycleHandler().onActivityDestroy(activity);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Any id other than about, exit and history, including the extra item with id 1, falls
		// through to confirmInit. True is returned for every item.
		if (item.getItemId() == R.id.sgpMenuItemAbout) {
			
			showVersionDialog();
		} else if(item.getItemId() == R.id.sgpMenuItemExit) {
			confirmExit();
		} else if (item.getItemId() == R.id.sgpMenuItemHistory) {
			SgpUtility.startHistoryActivity(activity);
		} else {
			confirmInit();
		}
		return result;
	}

	@Override
	public void onPause() {
		// Runs on every pause, so keep-screen-on never outlasts a visible screen.
		allowScreenOff();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(appBean.getLifecycleHandler() != null) {
			appBean.getLifecycleHandler().onActivityResume(activity);
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (appBean.getLifecycleHandler() != null) {
			appBean.getLifecycleHandler().onActivityStart(activity);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (appBean.getLifecycleHandler() != null) {
			appBean.getLifecycleHandler().onActivityStop(activity);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All gesture callbacks here return false, so unless a subclass overrides them the event
		// goes on to Activity.onTouchEvent.
		if(gestureDetector != null && gestureDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}
	
	// 基本クラスのオーバーライドここまで
}
