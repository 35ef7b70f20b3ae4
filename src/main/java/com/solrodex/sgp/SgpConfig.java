/*
 * Reads configuration by name from the app's own resources, looking each name up with
 * Resources.getIdentifier in the app package. A missing name yields id 0 and a null result. The
 * private helpers text, flag and number turn missing or invalid values into "", false and 0. Most
 * public getters are one-line wrappers over them or over getString, and many are plain aliases.
 * Like SgpAppBean, it is one instance per application context. It also provides logging gated by
 * the DEBUG setting, package version data, and the player status read from the default
 * SharedPreferences.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 設定値クラス
 * 設定値はアプリのリソース(文字列・文字列配列・画像・レイアウト・ID)を名前で参照します。
 */
public class SgpConfig {

	/**
	 * ネイティブファイル保存のソルト
	 */
	private static final int FILE_SALT = 0x53475031;

	/**
	 * Replaced when getInstance sees a different application context.
	 */
	private static SgpConfig instance = null;

	private Context context = null;

	private SgpConfig(Context context) {
		this.context = context;
	}

	/**
	 * 設定値クラスの取得
	 * @param context コンテキスト
	 * @return アプリケーションコンテキストに結び付いた設定値
	 */
	public static synchronized SgpConfig getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Contexts are compared by identity, as in SgpAppBean.getInstance.
		if (instance == null || instance.context != app) {
			instance = new SgpConfig(app);
		}
		return instance;
	}

	// リソース参照ここから
	/**
	 * リソースIDの取得
	 * @return リソースID、無い場合は0
	 */
	public int getResourceId(String name, String type) {
		// An empty or null name returns 0 without a lookup, the same value getIdentifier gives for
		// a name it cannot find.
		if (name == null || name.length() == 0) {
			return 0;
		}
		// Looks only in this app's package, so resources of libraries under another package name
		// are not found.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public int getIdentifier(String name, String type) {
		return getResourceId(name, type);
	}

	public int getLayoutId(String name) {
		return getResourceId(name, "layout");
	}

	/**
	 * 文字列リソースの取得
	 * @return 文字列、無い場合はnull
	 */
	public String getString(String name) {
		int id = getResourceId(name, "string");
		// Id 0 means no such resource, so callers get null rather than an exception.
		return id == 0 ? null : context.getString(id);
	}

	public String getValue(String name) {
		return getString(name);
	}

	public String getProperty(String name) {
		return getString(name);
	}

	public String getMessage(String name) {
		return getString(name);
	}

	public String getResourceString(String name) {
		return getString(name);
	}

	public String getStringResource(String name) {
		return getString(name);
	}

	/**
	 * 文字列配列リソースの取得
	 * @return 文字列配列、無い場合はnull
	 */
	public String[] getStringArray(String name) {
		int id = getResourceId(name, "array");
		// Null for a missing array, unlike the empty array some callers might expect.
		return id == 0 ? null : context.getResources().getStringArray(id);
	}

	/**
	 * 画像リソースの取得
	 * @return 画像、無い場合はnull
	 */
	public Drawable getDrawable(String name) {
		int id = getResourceId(name, "drawable");
		// Returns null when the name is missing or empty.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	public Drawable loadDrawable(String name) {
		return getDrawable(name);
	}

	// smapの画面が使う別名
	public Drawable getDrawableId(String name) { return getDrawable(name); }
	public Drawable getDrawableResource(String name) { return getDrawable(name); }
	public int getLayoutResource(String name) { return getLayoutId(name); }
	public String getStoreCode() { return getMarketType(); }
	/** 同梱データ(smappack.tgz)のバージョン */
	public String getDataVersion() { return text("DATA_VERSION"); }

	/**
	 * 文字列リソースの取得(未設定は空文字)
	 */
	private String text(String name) {
		String value = getString(name);
		// Missing settings become "", so getters built on text never return null.
		return value == null ? "" : value;
	}

	private boolean flag(String name) {
		String value = text(name);
		// Only the exact strings "true" and "1" count; "TRUE", "yes" and "" all give false.
		return value.equals("true") || value.equals("1");
	}

	private int number(String name) {
		try {
			// "2" gives 2, while "" or "abc" make parseInt throw and give 0, so a missing
			// RELEASE_MODE reads as 0.
			return Integer.parseInt(text(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	// リソース参照ここまで

	// ログ出力ここから
	public void logDebug(String tag, String msg) {
		if (isDebug()) {
			// String.valueOf turns a null message into the text "null" before it reaches Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public void log(String tag, String msg) {
		logDebug(tag, msg);
	}

	public void debugLog(String tag, String msg) {
		logDebug(tag, msg);
	}

	public void logInfo(String tag, String msg) {
		// Info and error logs are written whether or not DEBUG is set.
		Log.i(tag, String.valueOf(msg));
	}

	public void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
	// ログ出力ここまで

	// アプリ情報ここから
	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		// The package lookup fails only in the catch at getPackageInfo, which makes this return
		// "".
		return info == null ? "" : info.versionName;
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public int getAppVersion() {
		return getVersionCode();
	}

	private PackageInfo getPackageInfo() {
		try {
			// Any exception, such as a package name not found, returns null, and callers fall back
			// to "" or 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public int getIconResId() {
		// Reads the icon from the manifest's application info, not by resource name.
		return context.getApplicationInfo().icon;
	}

	public int getBuildNumber() {
		return number("BUILD_NUMBER");
	}

	/**
	 * リリースモード(0:本番、1:ステージング、2:開発)
	 */
	public int getReleaseMode() {
		return number("RELEASE_MODE");
	}

	public int getMode() {
		return number("MODE");
	}

	public int getLogLevel() {
		return number("LOG_LEVEL");
	}

	public boolean isDebug() {
		return flag("DEBUG");
	}

	public int getFileSalt() {
		// A fixed constant, not read from resources.
		return FILE_SALT;
	}

	/**
	 * プレイヤーのステータス(SgpAppBean.setStatusで保存、未保存時は設定値)
	 */
	public String getStatus() {
		// Prefers a value saved by SgpAppBean.setStatus, then the STATUS string resource, then "":
		// after setStatus(3) this returns "3".
		return PreferenceManager.getDefaultSharedPreferences(context).getString("sgp_status", text("STATUS"));
	}

	/**
	 * 注意端末の判定用に端末名を返す
	 */
	public String getWarningDevice(Context context) {
		// Returns the device model string from Build, whatever context is passed.
		return Build.MODEL;
	}

	public String getIdentifier() {
		return text("IDENTIFIER");
	}

	public String getAppKey() {
		return getIdentifier();
	}

	public String getAppName() {
		// The one lowercase resource name here, so it reads the standard app_name string.
		return text("app_name");
	}

	public String getAppTitle() {
		return getAppName();
	}
	// アプリ情報ここまで

	// 起動設定ここから
	public String getBaseUrl() { return text("BASE_URL"); }
	public String getApiBaseUrl() { return text("API_BASE_URL"); }
	public String getServerUrl() { return text("SERVER_URL"); }
	public String getServer() { return text("SERVER_URL"); }
	public String getTopUrl() { return text("TOP_URL"); }
	public String getMypageUrl() { return text("MYPAGE_URL"); }
	public String getReceiptUrl() { return text("RECEIPT_URL"); }
	public String getPortalUrl() { return text("PORTAL_URL"); }
	public String getMenuSetting() { return text("MENU_SETTING"); }
	/**
	 * Fixed header name; it is not read from resources.
	 */
	public String getUserAgentHeaderName() { return "User-Agent"; }
	public String getAppType() { return text("APP_TYPE"); }
	public String getSelectMode() { return text("SELECT_MODE"); }
	public String getServiceType() { return text("SERVICE_TYPE"); }
	public String getOfflinePlayFlag() { return text("OFFLINE_PLAY_FLAG"); }
	public String getMarketType() { return text("MARKET_TYPE"); }
	public String getSenderId() { return text("SENDER_ID"); }
	public String getGcmSenderId() { return getSenderId(); }
	public String getSequenceActivityClass() { return text("SEQUENCE_ACTIVITY_CLASS"); }
	public String getStartActivityName() { return text("START_ACTIVITY_NAME"); }
	public String getMultiDeviceActivityName() { return text("MULTI_DEVICE_ACTIVITY_NAME"); }
	/**
	 * These flags follow the rules of flag, so only "true" or "1" enables them.
	 */
	public boolean isExtraMenuEnabled() { return flag("EXTRA_MENU"); }
	public boolean isBackKeyEnabled() { return flag("BACK_KEY"); }
	public boolean isBackButtonEnabled() { return flag("BACK_BUTTON"); }
	public boolean isBillingCautionRequired() { return flag("BILLING_CAUTION"); }
	public boolean isImageSaveDisabled() { return flag("IMAGE_SAVE_DISABLED"); }
	public boolean isBgmFadeEnabled() { return flag("BGM_FADE"); }
	// 起動設定ここまで

	// 画面の色・画像(未設定はnull)ここから
	public String getVersionDialogTitle() { return getString("VERSION_DIALOG_TITLE"); }
	public String getOauthTitle() { return getString("OAUTH_TITLE"); }
	public String getBillingTitle() { return getString("BILLING_TITLE"); }
	public String getNewVersionCaption() { return getString("NEW_VERSION_CAPTION"); }
	public String getNotificationIconName() { return getString("NOTIFICATION_ICON"); }
	public String getBackgroundColor() { return getString("BACKGROUND_COLOR"); }
	public String getBackgroundImage() { return getString("BACKGROUND_IMAGE"); }
	public String getTitleTextColor() { return getString("TITLE_TEXT_COLOR"); }
	public String getTitleBarColor() { return getString("TITLE_BAR_COLOR"); }
	public String getTitleIconUrl() { return getString("TITLE_ICON"); }
	public String getSplashBackColor() { return getString("SPLASH_BACK_COLOR"); }
	public String getSplashImage() { return getString("SPLASH_IMAGE"); }
	public String getTitleBackgroundColor() { return getString("TITLE_BACKGROUND_COLOR"); }
	public String getTitleImage() { return getString("TITLE_IMAGE"); }
	public String getTitleTapImage() { return getString("TITLE_TAP_IMAGE"); }
	public String getFirstBackgroundColor() { return getString("FIRST_BACKGROUND_COLOR"); }
	public String getFirstInfoImage() { return getString("FIRST_INFO_IMAGE"); }
	public String getFirstMultiDeviceImage() { return getString("FIRST_MULTI_DEVICE_IMAGE"); }
	public String getFirstTransferImage() { return getString("FIRST_TRANSFER_IMAGE"); }
	public String getFirstStartImage() { return getString("FIRST_START_IMAGE"); }
	public String getFirst2MultiDeviceImage() { return getString("FIRST2_MULTI_DEVICE_IMAGE"); }
	public String getFirst2StartImage() { return getString("FIRST2_START_IMAGE"); }
	public String getBillingIcon() { return getString("BILLING_ICON"); }
	public String getBillingButtonTextColor() { return getString("BILLING_BUTTON_TEXT_COLOR"); }
	public String getBillingButtonBackground() { return getString("BILLING_BUTTON_BACKGROUND"); }
	public String getBillingListBackground() { return getString("BILLING_LIST_BACKGROUND"); }
	public String getBillingTitleBackground() { return getString("BILLING_TITLE_BACKGROUND"); }
	public String getBillingCancelButton() { return getString("BILLING_CANCEL_BUTTON"); }
	public String getOauthButtonImageUrl() { return getString("OAUTH_BUTTON_IMAGE"); }
	public String getOauthListImageUrl() { return getString("OAUTH_LIST_IMAGE"); }
	public String getOauthTitleImageUrl() { return getString("OAUTH_TITLE_IMAGE"); }
	public String getOauthCancelImageUrl() { return getString("OAUTH_CANCEL_IMAGE"); }
	public String getTitleImageName() { return getString("HISTORY_TITLE_IMAGE"); }
	public String getCancelButtonImageName() { return getString("HISTORY_CANCEL_IMAGE"); }
	/**
	 * Reads the HISTORY_ resources even though the method names do not say so.
	 */
	public String getListImageName() { return getString("HISTORY_LIST_IMAGE"); }
	// 画面の色・画像ここまで
}
