/*
 * Hosts the app's web pages inside SgpWebviewActivity and keeps the surrounding navigation bars,
 * wake lock and reload prompts in step with whichever URL is loading. setup must run first: it
 * caches URL lists from the activity's config, inflates one or two navigation bars and sizes their
 * buttons, exposes a JavaScript interface, and installs the WebViewClient. On each page start the
 * client resets the wait state, applies per-URL bar visibility and button enablement, shows
 * progress, toggles screen wake, may send receipt URLs through loadPage with token reuse, and arms
 * a 30 second deadline. A background AsyncTask polls that deadline through synchronized accessors
 * and shows a retry dialog if the page has not finished in time.
 */
package com.solrodex.sgp.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SgpWebView extends WebView {
	/**
	 * Set in setup to the simple class name and used only as the tag for logError.
	 */
	private String logTag = null;
	
	/**
	 * Assigned by setup; almost every method dereferences it, so calling them before setup throws.
	 */
	SgpWebviewActivity activity = null;
	public SgpJavaScriptInterface jsInterface = null;
	/**
	 * Slot 0 holds the f bar and slot 1 the h bar; slot 1 stays null when no h layout is
	 * configured, and several methods test that null to decide whether a second bar exists.
	 */
	WebViewAppNavigationButtonManager[] navButtonManagers = null;
	/**
	 * Indexed by bar (0 = f, 1 = h); each entry is either a URL substring or a key=value query
	 * condition, as interpreted by isNavHiddenUrl.
	 */
	private String[][] hiddenNavUrls = null;
	private String[] disabledNavUrls = null;
	/**
	 * Cached from the "save_image_urls" config key in setup and left package-visible.
	 */
	String[] saveImageUrls = null;
	String[] noTitleUrls = null;
	/**
	 * Substrings that mark a started URL as a receipt URL in handleStartUrl.
	 */
	private String[] receiptUrls = null;
	private String[] wakeLockUrls = null;
	/**
	 * The application context rather than the constructor's context; it is used for the debug
	 * toast, SgpHttp and the SgpConfig lookup.
	 */
	Context appContext = null;
	/**
	 * loadPage resets this to null before each plain load, while handleStartUrl sets it for every
	 * non-data URL.
	 */
	String lastUrl = null; // ロードを開始したURL
	/**
	 * Only a non-token load in loadPage reads it, and that first such call clears it whether or
	 * not it matched.
	 */
	String pendingUrl = null; // 一致した場合にロードをスキップするURL
	Boolean skipNextLoad = false; // trueの場合、次回のロードを一度だけスキップする
	/**
	 * Permits one automatic reload per failing URL; a second consecutive failure of the same URL
	 * shows the retry dialog instead.
	 */
	private String errorUrl = null; // 読み込みに失敗して再ロードしたURL
	
	/**
	 * Non-null while the timeout dialog is shown; armTimer sets no deadline during that time.
	 */
	private AlertDialog reloadDialog = null;
	/**
	 * At most one timer task runs at a time; handleWaitFinished clears this so the next
	 * startWaitTimer can start a new one.
	 */
	private WaitTimerThread waitThread = null;
	/**
	 * Deadline in epoch milliseconds, or 0 for no wait; the background task reads it, so every
	 * access goes through the synchronized armTimer, clearTimer and getStartTime.
	 */
	private long startTime = 0;
	
	/**
	 * Refers to this instance and is used inside the anonymous dialog listener to reach the view.
	 */
	SgpWebView self = null;
	/**
	 * onPageStarted resets it, so it takes effect only if set after the current page has started;
	 * onPageFinished then calls clearHistory once.
	 */
	boolean historyClearPending = false; // trueの場合、ページ読み込み完了時に履歴をクリアする
	
	/**
	 * The overridden clearHistory empties only this list and does not call the WebView
	 * implementation.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	
	// ナビゲーションバーのマージン (f=0, h=1)
	private int[] marginValues = new int[2];
	
	/**
	 * All three constructors do the same setup of fields; none of them reads configuration, which
	 * is left to setup.
	 */
	public SgpWebView(Context context) {
		super(context);
		appContext = context.getApplicationContext();
		self = this;
		history.clear();
	}
	public SgpWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context.getApplicationContext();
		self = this;
		history.clear();
	}
	public SgpWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context.getApplicationContext();
		self = this;
		history.clear();
	}
	
	final void onLoadSettled() {}
	
	/**
	 * Looks up "navibutton_layout" by resource name on every call, so index is a child position in
	 * that layout; a missing layout or a child that is not an ImageButton makes it throw.
	 */
	private void setNavButtonEnabled(int index, boolean isEnabled) {
		int naviButtonId = activity.getConfig().getIdentifier("navibutton_layout", "id");
		LinearLayout navLayout = (LinearLayout)activity.findViewById(naviButtonId);
		ImageButton button = (ImageButton)navLayout.getChildAt(index);
		
		if (isEnabled) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
		
		return;
	}
	
	// 待機時間を過ぎた場合はリロード確認ダイアログを表示する
	private synchronized void handleWaitFinished(boolean isTimeout) {
		if (isTimeout) {
			if (reloadDialog == null) {
				String[] captions = {
					activity.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),
					activity.getApplicationContext().getResources().getString(android.R.string.cancel),
				};
				String message = activity.getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);
				reloadDialog = SgpUtility.showDialogWithButtons(activity, new SgpUtility.onDialogFinishedListener() {
		            @Override
		            public void onButtonClicked(int resultCode) {
		                if (resultCode == Dialog.BUTTON_POSITIVE) {
		                    try {
		                        self.reload();
		                    } catch (Exception ex) {
		                    }
		                }
		            }
		        }, message, null, captions);
			}
		}
		
		// Cleared after both outcomes so that a later startWaitTimer launches a fresh task instead
		// of assuming one is still polling.
		if (waitThread != null) {
			waitThread = null;
		}
	}
	
	// ナビゲーションバーの表示/非表示をitemId単位でセットする。
	// 0 = navigationbar_f_layout, 1 = navigationbar_h_layout
	private void setNavBarVisible(boolean isVisible, int itemId) {
		LinearLayout layout = null;
		if(itemId == 0) {
			layout = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarF);
		} else {
			layout = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarH);
		}
		
		if (layout != null) {
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)this.getLayoutParams();
			if (isVisible) {
				layout.setVisibility(View.GONE);
				
				if (itemId == 0) {
					rllp.bottomMargin = 0;
				} else {
					rllp.topMargin = 0;
				}
			} else {
				layout.setVisibility(View.VISIBLE);
				layout.invalidate();
				
				// navigation bar が再度visibleになったときはマージンを戻す
				if (itemId == 0) {
					rllp.bottomMargin = marginValues[0];
				} else {
					rllp.topMargin = marginValues[1];
				}
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	private boolean isNavHiddenUrl(String url, int itemId) {
		boolean bRet = false;
		
		// data: URLは判定しない
		if (url.indexOf("data:") == 0) {
			return (bRet);
		}
		
		URL urlStruct = null;
		
		if (itemId == 1 || (itemId == 0 && this.navButtonManagers[1] == null)) {
			// メニュー設定がない場合はGS_MENU_HIDEの指定に従う
			if (activity.getConfig().getMenuSetting().length() == 0) {
				String gsMenuHide = activity.getConfig().getString("GS_MENU_HIDE");
				if (gsMenuHide != null && gsMenuHide.toLowerCase().compareTo("true") == 0) {
					bRet = true;
				}
				return (bRet);
			}
			
			// Records the URL in the app bean as a side effect before the portal comparison, but
			// only on this branch.
			activity.getAppBean().setCurrentUrl(url);
			
			try {
				urlStruct = new URL(url);
			} catch (MalformedURLException e) {
				activity.getConfig().logError(logTag, e.getMessage());
			}
			
			// クエリを除いたURLがポータルURLと一致する場合は非表示
			if (urlStruct != null && url.replace("?" + urlStruct.getQuery(), "").compareTo(activity.getConfig().getPortalUrl()) == 0) {
				bRet = true;
				return (bRet);
			}
		}
		
		if (hiddenNavUrls[itemId] == null || hiddenNavUrls[itemId].length <= 0) {
			// 設定されていなければ非表示にしない
			bRet = false;
			return(bRet);
		} else {
			bRet = false;
		}
		
		for (int i = 0; i < hiddenNavUrls[itemId].length; i++) {
			// An entry with no '=' or with '=' at position 0 is matched as a plain substring of
			// the whole URL.
			if (hiddenNavUrls[itemId][i].indexOf('=') <= 0) {
				if (url.indexOf(hiddenNavUrls[itemId][i]) >= 0) {
					return(true);
				} else {
					bRet = false;
				}
				continue;
			}
			
			// key=value形式の場合はクエリパラメータの値と比較する
			String[] hiddenParam = hiddenNavUrls[itemId][i].split("=");
			String[] hiddenValues = null;
			
			if (urlStruct == null) {
				try {
					urlStruct = new URL(url);
				} catch (MalformedURLException e) {
					activity.getConfig().logError(logTag, e.getMessage());
				}
			}
			
			if (urlStruct != null && urlStruct.getQuery() != null) {
				String[] urlParams = urlStruct.getQuery().split("&");
				for (int j = 0; j < urlParams.length; j++) {
					// Matching on the "key=" prefix keeps "mode=" from matching a parameter such
					// as "xmode=".
					if (urlParams[j].indexOf(hiddenParam[0] + "=") == 0) {
						// 値は'_'区切りで複数指定できる
						String[] conditionValues = urlParams[j].split("=", -1);
						hiddenValues = conditionValues[1].split("_");

						break;
					}
				}
			}
			
			bRet = false;
			
			if (hiddenValues != null) {
				for (int j = 0; j < hiddenValues.length; j++) {
					if (hiddenValues[j].compareTo(hiddenParam[1]) == 0) {
						bRet = true;
						break;
					}
				}
			}
			
			if (bRet == true) {
				return(bRet);
			}
		}
		
		return(bRet);
	}
	
	/**
	 * Only ever enables child 0 and never disables it; the config switch decides whether it is
	 * touched at all.
	 */
	final void enableBackButton() {
		if (activity.getConfig().isBackButtonEnabled()) {
			setNavButtonEnabled(0, true);
		}
	}
	
	/**
	 * data: URLs leave the current screen state untouched; otherwise the screen is kept on only
	 * while the URL contains one of the configured substrings, and an empty list allows
	 * screen-off.
	 */
	final void applyWakeLock(String url) {
		// data: URLの場合はwakeLockのコントロールはスキップ
		if (url.indexOf("data:") == 0) {
			return;
		}
		
		if (wakeLockUrls == null || wakeLockUrls.length <= 0) {
			activity.allowScreenOff();
			return;
		}
        
        for (int i = 0; i < wakeLockUrls.length; i++) {
            if (url.indexOf(wakeLockUrls[i]) >= 0) {
                activity.keepScreenOn();
                return;
            }
		}
		
		activity.allowScreenOff();
		return;
	}
	
	// 30秒後を待機期限とする。ダイアログ表示中は待機しない
	private synchronized void armTimer() {
		if (reloadDialog == null) {
			startTime = Calendar.getInstance().getTimeInMillis() + 30 * 1000;
		} else {
			startTime = 0;
		}
	}
	
	/**
	 * A receipt URL is one that starts with the config's receipt URL or contains any receiptUrls
	 * entry. Such a URL is reloaded through loadPage with reuseToken true, which goes to billing
	 * recovery instead of loading directly.
	 */
	final void handleStartUrl(String url) {
		boolean bProcess = false;
		
		// data: URLの場合は処理をスキップ
		if (url.indexOf("data:") == 0) {
            return;
        }
		
		lastUrl = url;
		
		if (url.indexOf(activity.getConfig().getReceiptUrl()) == 0) {
			bProcess = true;
		} else if (receiptUrls != null && receiptUrls.length > 0) {
			for (int i = 0; i < receiptUrls.length; i++) {
				if (url.indexOf(receiptUrls[i]) >= 0) {
					// レシート送信対象
					bProcess = true;
					break;
				}
			}
		}
			
		if (bProcess) {
			// GCM pre-treatment
			Intent intent = (Intent)activity.getAppBean().get("Intent");
			if (intent == null) {
				Intent currentIntent = activity.getIntent();
				if (currentIntent.hasExtra("from")) {
					activity.getAppBean().put("Intent", currentIntent);
					if (activity.getConfig().isDebug()) {
						Toast.makeText(appContext, "Starting from GCM", Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
			
			loadPage(url, bProcess);
		}
	}
	
	/**
	 * A zero deadline makes the polling task finish on its next check and report no timeout.
	 */
	private synchronized void clearTimer() {
		startTime = 0;
	}
	
	/**
	 * Stops all sounds and resets the JavaScript interface on each page start, then applies the
	 * hide rules per bar; the h bar is handled only when its manager exists.
	 */
	final void updateNavButtons(String url) {
		if (jsInterface != null) {
			jsInterface.stopAllSe();
			jsInterface.reset();
		}
		
		// URLによるナビゲーションバーの表示設定
		setNavBarVisible(isNavHiddenUrl(url, 0), 0);
		
		// navigationbar_h_layoutが有効な場合のみ
		if (this.navButtonManagers[1] != null) {
			setNavBarVisible(isNavHiddenUrl(url, 1), 1);
		}
	}
	
    /**
     * The deadline is armed first so that a new task sees it. If a task is already polling, it
     * simply picks up the new deadline within 100 ms and no second task is started.
     */
    final void startWaitTimer() {
    	armTimer();
		
		if (waitThread == null) {
			dismissReloadDialog();
			waitThread = new WaitTimerThread();
			waitThread.execute();
		}
	}
	
	/**
	 * The url argument is not used; the step only re-enables the back button.
	 */
	final void onPageReady(String url) {
		enableBackButton();
	}
	
	/**
	 * Called at page start, page finish and on error, so no stale deadline or dialog outlives a
	 * navigation.
	 */
	final void resetWaitState() {
		clearTimer();
		dismissReloadDialog();
	}
	
	/**
	 * Applies only when the h bar exists and the list is non-empty. Every child of
	 * navibutton_layout except index 0 gets one shared state: disabled if the URL contains any
	 * entry and enabled otherwise, so leaving such a URL re-enables them.
	 */
	final void updateDisabledButtons(String url) {
		boolean bEnable = true;
		
		if (this.navButtonManagers[1] == null || disabledNavUrls == null || disabledNavUrls.length <= 0) {
			// 設定されていなければスキップ
			return;
		}
		
		for (int i = 0; i < disabledNavUrls.length; i++) {
			if (url.indexOf(disabledNavUrls[i]) >= 0) {
				bEnable = false;
				break;
			}
		}
		
		int naviButtonId = activity.getConfig().getIdentifier("navibutton_layout", "id");
		LinearLayout navLayout = (LinearLayout)activity.findViewById(naviButtonId);
		for (int i = 1; i < navLayout.getChildCount(); i++) {
			setNavButtonEnabled(i, bEnable);
		}
	}
	
	/**
	 * Exceptions from dismiss are ignored, and the field is nulled anyway so that armTimer resumes
	 * setting deadlines.
	 */
	private void dismissReloadDialog() {
		if (reloadDialog != null) {
			try {
				reloadDialog.dismiss();
			} catch (Exception e) {
			}
			reloadDialog = null;
		}
	}
    
	final void saveImage(final String url) {
		try {
			URL urlNew = null;
			urlNew = new URL(url);
			String pictureDirAbsolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			String fileName = urlNew.getPath();
			fileName = fileName.substring(fileName.lastIndexOf('/'));
			File file = new File(pictureDirAbsolutePath + fileName);
			
			String message;
			if (file.exists()) {
				message = activity.getConfig().getString("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE");
			} else {
				message = activity.getConfig().getString("SGP_MSG_CONFIRM_SAVE_IMG");
			}
			
			SgpUtility.showConfirmDialog(activity, new SgpWebViewSaveImageConfirmListener(this, url, fileName), message);
		} catch (MalformedURLException e) {
			activity.getConfig().logError(logTag, e.getMessage());
		}
	}
	
	/**
	 * Synchronized because the background timer task reads the deadline while the UI thread writes
	 * it.
	 */
	private synchronized long getStartTime() {
		return startTime;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void setup(SgpWebviewActivity activity) {
        try {
        	this.activity = activity;
        	logTag = getClass().getSimpleName();
        	
        	// 設定値キャッシュ
        	if (hiddenNavUrls == null) {
        		hiddenNavUrls = new String[2][];
        		hiddenNavUrls[0] = this.activity.getConfig().getStringArray("navigationbar_hidden_urls");
        		hiddenNavUrls[1] = this.activity.getConfig().getStringArray("navigationbar_hidden_urls_h");
        	}
        	if (disabledNavUrls == null) {
        		disabledNavUrls = this.activity.getConfig().getStringArray("navigationbar_disabled_urls");
        	}
        	if (saveImageUrls == null) {
        		saveImageUrls = this.activity.getConfig().getStringArray("save_image_urls");
        	}
        	if (noTitleUrls == null) {
        		noTitleUrls = this.activity.getConfig().getStringArray("no_title_urls");
        	}
        	if (receiptUrls == null) {
        		receiptUrls = this.activity.getConfig().getStringArray("send_receipt_urls");
        	}
        	if (wakeLockUrls == null) {
        		wakeLockUrls = this.activity.getConfig().getStringArray("send_wake_lock_urls");
        	}
        	
            setVerticalScrollbarOverlay(true);
      		getSettings().setPluginsEnabled(true);
        	getSettings().setJavaScriptEnabled(true);
        	getSettings().setDomStorageEnabled(true);
        	String filesDir = this.activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        	getSettings().setDatabasePath(filesDir);
        	getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        	getSettings().setSupportMultipleWindows(false);
        	
    		// Two bars are built when the "navigationbar_h_layout" resource id is positive;
    		// otherwise only the f bar is built.
    		int naviCount = (this.activity.getConfig().getLayoutId("navigationbar_h_layout") > 0) ? 2 : 1;
        	
        	if (navButtonManagers == null) {
        		navButtonManagers = new WebViewAppNavigationButtonManager[2];
        	}
        	
        	LinearLayout parent = null;
        	LinearLayout layout = null;
        	String[] itemSizes = null;
        	
        	for (int i = 0; i < naviCount; i++) {
        		switch (i) {
        		// navigationbar_f_layout
	        	case 0:
	        		int navbarResId = this.activity.getConfig().getLayoutId("navigationbar_f_layout");
	        		// The layout's root view must be a WebViewAppNavigationButtonManager, or this
	        		// cast throws and the rest of the configuration is skipped.
	        		navButtonManagers[i] = (WebViewAppNavigationButtonManager)this.activity.getLayoutInflater().inflate(navbarResId, null);
	        		navButtonManagers[i].setWebView(this);
	        		navButtonManagers[i].setUrlStrings(this.activity.getConfig().getStringArray("navigationbar_urls"));
		        	parent = (LinearLayout)this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
	        		if (parent != null) {
	        			// メニューは通常隠しておく
	        			parent.addView(navButtonManagers[i]);
	        			// Both bars start hidden; updateNavButtons decides their visibility when a
	        			// page starts.
	        			parent.setVisibility(View.GONE);
	        		}
	        		int naviButtonId = this.activity.getConfig().getIdentifier("navibutton_layout", "id");
	        		itemSizes = this.activity.getConfig().getStringArray("BUTTON_SIZE_F");
	        		layout = (LinearLayout)this.activity.findViewById(naviButtonId);
	        		layout.setGravity(Gravity.BOTTOM);
	        		break;
        		// navigationbar_h_layout
	        	case 1:
	        		int navbarResIdH = this.activity.getConfig().getLayoutId("navigationbar_h_layout");
	        		navButtonManagers[i] = (WebViewAppNavigationButtonManager)this.activity.getLayoutInflater().inflate(navbarResIdH, null);
	        		navButtonManagers[i].setWebView(this);
	        		navButtonManagers[i].setUrlStrings(this.activity.getConfig().getStringArray("navigationbar_urls_h"));
		        	parent = (LinearLayout)this.activity.findViewById(R.id.sgpWebviewNavigationbarH);
	        		if (parent != null) {
	        			// メニューは通常隠しておく
	        			parent.addView(navButtonManagers[i]);
	        			parent.setVisibility(View.GONE);
	        		}
	        		int naviButtonIdH = this.activity.getConfig().getIdentifier("navibutton_h_layout", "id");
	        		itemSizes = this.activity.getConfig().getStringArray("BUTTON_SIZE_H");
	        		layout = (LinearLayout)this.activity.findViewById(naviButtonIdH);
	        		layout.setGravity(Gravity.TOP);
	        		break;
	        	}
	        	
	        	// ボタンの大きさを画面サイズに合わせる
	        	if(layout != null) {
	        		int itemCnt = layout.getChildCount();
	        		int vSize = 0;
	        		if (itemCnt > 0) {
	        			for (int j = 0; j < itemCnt; j++) {
		        			float buttonAspectW = 16f;
		        			float buttonAspectH = 11f;
	        				// 縦横比の指定("WxH")がある場合はその値を使用する
	        				if (itemSizes != null && j < itemSizes.length) {
	        					String[] aspects = itemSizes[j].split("x");
	        					if (aspects.length == 2) {
	        						try {
	        							buttonAspectW = Float.parseFloat(aspects[0]);
	        							buttonAspectH = Float.parseFloat(aspects[1]);
	        						} catch (NumberFormatException ex) {
	        							buttonAspectW = 16f;
	        							buttonAspectH = 11f;
	        						}
	        					}
	        				}
	        				
		        			int nextSize = 0;
		        			int itemSizeBuff = 0;
		        			int itemSizeW = 0;
		        			int itemSizeH = 0;
	        				if (this.activity.isLandscape()) {
		        				int screenSize = SgpUtility.getScreenHeight(this.activity);
		        				nextSize = screenSize / itemCnt;
		        				// ボタンの縦横比に合わせて幅を計算する
		        				itemSizeBuff = (int)((nextSize / buttonAspectH) * buttonAspectW);
		        				if (vSize < itemSizeBuff) {
		        					vSize = itemSizeBuff;
		        				}
		        				if (j == 0) {
		        					// Only the first button's derived size is kept as this bar's
		        					// WebView margin.
		        					marginValues[i] = itemSizeBuff;
		        				}
		        				itemSizeW = itemSizeBuff;
		        				itemSizeH = nextSize;
	        				} else {
		        				int screenSize = SgpUtility.getScreenWidth(this.activity);
		        				nextSize = screenSize / itemCnt;
		        				// ボタンの縦横比に合わせて高さを計算する
		        				itemSizeBuff = (int)((nextSize / buttonAspectW) * buttonAspectH);
		        				if (vSize < itemSizeBuff) {
		        					vSize = itemSizeBuff;
		        				}
		        				if (j == 0) {
		        					marginValues[i] = itemSizeBuff;
		        				}
		        				itemSizeW = nextSize;
		        				itemSizeH = itemSizeBuff;
	        				}
	        				
	        				ImageButton currentButton = (ImageButton)layout.getChildAt(j);
	        				currentButton.getLayoutParams().height = itemSizeH;
	        				currentButton.getLayoutParams().width = itemSizeW;
			            	currentButton.setScaleType(ImageView.ScaleType.FIT_XY);
			            	currentButton.invalidate();

			            	if (j > 0) {
			            		activity.getConfig().getMenuSetting().length();
			            	}
	        			}
	        			// The bar's thickness is the largest derived button size plus the layout's
	        			// padding on the bar's edge.
	        			if (this.activity.isLandscape()) {
	        				parent.getLayoutParams().width = vSize + layout.getPaddingLeft();
	        			} else {
	        				parent.getLayoutParams().height = vSize + layout.getPaddingTop();
	        			}
	        		}
	        	}
	        	
	        	// ナビゲーションバーが2つある場合は先頭のボタンを無効にする
	        	if (naviCount > 1) {
	        		setNavButtonEnabled(0, false);
	            }
        	}
        	
        	// The page's scripts reach this object as "sgp"; the configured sounds are preloaded
        	// before any page runs.
        	jsInterface = new SgpJavaScriptInterface(this.activity);
        	jsInterface.preloadSounds(this.activity.getConfig().getStringArray("sound_names"));
        	addJavascriptInterface(jsInterface, "sgp");
        } catch (Exception ex) {
        	this.activity.getConfig().logError(logTag, ex.getMessage());
        }
		
		// WebViewのマージンをナビゲーションバーの大きさに合わせる
		LinearLayout parentF = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarF);
		RelativeLayout.LayoutParams rllp = null;
		rllp = (RelativeLayout.LayoutParams)this.getLayoutParams();
		
		// Stays 0 if button sizing never ran for the f bar.
		rllp.bottomMargin = marginValues[0];
		
		if (navButtonManagers[1] != null) {
			LinearLayout parentH = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarH);
			rllp = (RelativeLayout.LayoutParams)this.getLayoutParams();
			rllp.topMargin = marginValues[1];
		}

		setWebViewClient(new WebViewClient() {
			// After an error the view is made visible again only if the network is up. The wait
			// state is cleared, progress is hidden and any pending history clear is applied before
			// the buttons are refreshed.
			@Override
			public void onPageFinished(WebView view, String url) {
				// エラー時に非表示にしたWebViewを戻す
				if (view.getVisibility() != View.VISIBLE && SgpUtility.isNetworkConnected(activity)) {
					view.setVisibility(View.VISIBLE);
				}
				// ページロード直後処理
				onPageReady(url);
				
				resetWaitState();
				
				super.onPageFinished(view, url);
				
				view.requestFocus(View.FOCUS_DOWN);
				
				LinearLayout progress = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if (progress != null) {
					if(progress.getVisibility() == View.VISIBLE) {
						progress.setVisibility(View.GONE);
					}
				}
				
				onLoadSettled();
				
				if (historyClearPending) {
					historyClearPending = false;
					clearHistory();
				}
				
				enableBackButton();
				updateDisabledButtons(url);
				
				// A null title on a page under the base URL that is not file: and not in
				// noTitleUrls triggers an HTTP GET of the same URL. By the code, 404 calls
				// setNavBarVisible(false, ...), which shows the h bar or, if absent, the f bar,
				// and 499 opens the version dialog.
				if (view.getTitle() == null) {
					boolean bDoTitleCheck = true;
					if (url.indexOf(activity.getConfig().getBaseUrl()) != 0) {
						bDoTitleCheck = false;
					} else if (url.indexOf("file:") == 0) {
						bDoTitleCheck = false;
					}
					
					if(bDoTitleCheck && noTitleUrls != null) {
						for (int i = 0; i < noTitleUrls.length; i++) {
							// A match counts only past index 0, so an entry equal to the URL's
							// start does not suppress the check.
							if (url.indexOf(noTitleUrls[i]) > 0) {
								bDoTitleCheck = false;
								break;
							}
						}
					}
					
					// タイトルが取得できない場合はHTTPステータスを確認する
					if (bDoTitleCheck) {
						new SgpHttp(appContext).get(new SgpHttp.OnGetFinishedListener() {
							@Override
							public void onGetFinished(int responseCode, String result) {
								boolean hideAll = false;
								
								switch (responseCode) {
								case 404:
									hideAll = true;
									break;
								case 499:
									hideAll = false;
									activity.showVersionDialog();
									break;
								case 200:
									hideAll = false;
									if (result != null) {
										result.length();
									}
									break;
								default:
									break;
								}
								
								if (hideAll) {
									if (navButtonManagers[1] == null) {
										setNavBarVisible(false, 0);
									} else {
										setNavBarVisible(false, 1);
									}
								}
								
							}
							
						}, url);
					}
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				resetWaitState();
				if (!url.equals(errorUrl)) {
					errorUrl = null;
				}
				
				updateNavButtons(url);
				
				historyClearPending = false;
            	enableBackButton();
				updateDisabledButtons(url);
				
				super.onPageStarted(view, url, favicon);
				LinearLayout progress = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if (progress != null) {
					if (progress.getVisibility() != View.VISIBLE) {
						progress.setVisibility(View.VISIBLE);
					}
				}
				
				applyWakeLock(url);
				
				handleStartUrl(url);
				
				startWaitTimer();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				resetWaitState();
				
				activity.logInfo(String.format(Locale.US, "errorCode:%d", errorCode));
				// エラー時はWebViewを非表示にする
				view.setVisibility(View.INVISIBLE);
				
				if (navButtonManagers[1] == null) {
					setNavBarVisible(false, 0);
				} else {
					setNavBarVisible(false, 1);
				}
				
				String[] errContents = description.split("::");
				
				// アドレスに到達できない場合以外は再ロードする（続けて失敗した場合は再試行を確認する）
                if (errContents.length < 2 || !errContents[1].equals("ERR_ADDRESS_UNREACHABLE")) {
                    if (!failingUrl.equals(errorUrl)) {
                        errorUrl = failingUrl;
                        load(failingUrl);
                    } else {
                        String[] captions = {
                                activity.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
                                activity.getApplicationContext().getResources().getString(android.R.string.cancel),
                            };
                        SgpUtility.showDialogWithButtons(activity, new SgpWebViewNetworkRetryListener(SgpWebView.this, failingUrl), activity.getString(R.string.SGP_MSG_ERR_NETWORK), null, captions);
                    }
                }
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LinearLayout progress = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if (progress != null) {
					if(progress.getVisibility() == View.VISIBLE) {
						progress.setVisibility(View.GONE);
					}
				}
				
				if (url.indexOf(activity.getConfig().getBaseUrl()) == 0) {
					if (!SgpUtility.isNetworkConnected(activity)) {
						// エラー表示
						load(url);
					}
					return(false);
				}
				
				// 外部URLは他のアプリで開く
				boolean handled = true;
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// 対応するアプリがない場合はストアのページを開く
                    String pkg = null;
					
					if (url.startsWith("kakaolink://")) {
						pkg = "com.kakao.talk";
					} else if (url.startsWith("sol") && url.indexOf("://game.vendor.example") > 0) {
						int delimPos = url.indexOf(":");
						if (delimPos > 0) {
							try {
								// The package suffix is the text between the three-letter prefix
								// and the first colon, so a six-letter scheme contributes its last
								// three letters.
								pkg = "com.vendor.game.android." + url.substring(3, delimPos);
									} catch (Exception e) {
									}
						}
					}
					
					if (pkg != null) {
						try {
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							activity.startActivity(intent);
						} catch (Exception e) {
						}
					}
                } catch (Exception ex) {
					handled = true;
				}
				return(handled);
			}
		});
		setWebChromeClient(new SgpWebViewChromeClient(this));
		setOnLongClickListener(new SgpWebViewLongClickListener(this));
	}
	
	public void load(String url) {
		loadPage(url, false);
	}
	/**
	 * skipNextLoad swallows exactly one call of any URL, even when offline. Online, a plain load
	 * equal to pendingUrl is skipped; token loads go through startBillingRecovery, and other loads
	 * clear lastUrl and send the configured user-agent header. Offline shows a retry dialog
	 * holding the URL.
	 */
	public void loadPage(String url, final boolean reuseToken) {
		if (skipNextLoad) {
			// 一時スキップしてFalseに戻す
			skipNextLoad = false;
			return;
		}
        
		if (SgpUtility.isNetworkConnected(activity)) {
			if (!reuseToken && pendingUrl != null) {
				if (pendingUrl.compareTo(url) == 0) {
					// 同じURLが指定されていればロードをスキップする
					pendingUrl = null;
					return;
				}
				pendingUrl = null;
			}
			
			final SgpConfig config = SgpConfig.getInstance(appContext);
			if (reuseToken) {
				activity.startBillingRecovery(new SgpWebViewBillingRecoveryListener(this, config, url));
			} else {
				lastUrl = null;
				Map<String, String> headers = new HashMap<String, String> ();
				headers.put(config.getUserAgentHeaderName(), SgpUtility.getUserAgent(activity));
				loadUrl(url, headers);
			}
		} else {
			String[] captions = {
					activity.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
					activity.getApplicationContext().getResources().getString(android.R.string.cancel),
				};
			SgpUtility.showDialogWithButtons(activity, new SgpWebViewNetworkRetryListener(this, url), activity.getString(R.string.SGP_MSG_ERR_NETWORK), null, captions);
		}
	}
	
	@Override
	public void clearHistory() {
		history.clear();
	}
	
	@Override
	public void goBack() {
		// 戻る処理はページ側のJavaScriptに任せる
		load("javascript:backHistory();");
	}
	
	// 待機期限を過ぎるまで待ち、タイムアウトしたかを返す
	class WaitTimerThread extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return (waitUntilDeadline(params));
		}

		@Override
		protected void onPostExecute(Boolean isTimeout) {
			onWaitFinished(isTimeout);
		}

		/**
		 * Polls every 100 ms and rereads the deadline each time, so re-arming extends the wait.
		 * Example: armed at T, the page finishes at T+5 s, clearTimer sets 0, and the next poll
		 * returns false. The final re-read turns a clear that lands just after the timeout check
		 * into no timeout.
		 */
		protected Boolean waitUntilDeadline(Void... params) {
			boolean isTimeout = false;
			while (true) {
				long deadline = getStartTime();
				
				if (deadline == 0) {
					isTimeout = false;
					break;
				} else if (Calendar.getInstance().getTimeInMillis() > deadline) {
					isTimeout = true;
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (getStartTime() == 0) {
				isTimeout = false;
			}
			
			return (isTimeout);
		}

		/**
		 * Forwards to the outer view so the dialog decision and the clearing of waitThread happen
		 * on the UI thread.
		 */
		protected void onWaitFinished(Boolean isTimeout) {
			handleWaitFinished(isTimeout.booleanValue());
		}
	}
	
}
