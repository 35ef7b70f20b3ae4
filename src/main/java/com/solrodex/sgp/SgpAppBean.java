/*
 * Holds app-wide shared state as one instance per application context. The terminal ID and auth
 * code are loaded through SgpUtility on first use and cached in memory. Smaller values (invitation
 * code, status, linked account) live in the default SharedPreferences, and web-session objects
 * (URLs, WebView, a key-value store) live only in memory. getUserId creates and saves a random ID
 * when none is stored, and getQueryString builds the auth parameters from it. clearData drops the
 * cached values so the next getters read storage again. The inner ServerInfo, UrlResolver and
 * Logger classes are thin views over the bean's SgpConfig.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpSoundManager;
import com.solrodex.sgp.common.SgpWebView;

import java.util.HashMap;
import java.util.Random;

/**
 * アプリ全体で共有する値を保持するクラス
 * ターミナルIDと認証コードはSgpUtilityのファイル(内部・外部)に保存します。
 */
public class SgpAppBean {

	/**
	 * アクティビティのライフサイクル通知
	 */
	public interface LifecycleHandler {
		void onActivityStart(Context context);
		void onActivityResume(Activity activity);
		void onActivityStop(Activity activity);
		void onActivityDestroy(Activity activity);
	}

	/**
	 * WEB購入のセッション
	 */
	public interface Session {
		void clear();
		void complete();
	}

	/**
	 * 広告
	 */
	public interface AdManager {
		boolean isReloadRequired();
		void start(SgpWebviewActivity activity, String authCode);
	}

	/**
	 * 課金の代替設定
	 */
	public interface BillingOption {
		boolean isEnabled();
	}

	/**
	 * インストール通知の受け取り
	 */
	public interface InstallReceiver {
		void handleIntent(Activity activity, Intent intent);
	}

	/**
	 * 再生中のムービー
	 */
	public interface MoviePlayer {
		void stop();
	}

	/**
	 * サーバ情報
	 */
	public class ServerInfo {
		/**
		 * An inner, non-static class, so it reads the enclosing bean's config and app ID each time
		 * it is called.
		 */
		public String getApiUrl() {
			return config.getApiBaseUrl();
		}
		public String getAppId() {
			return SgpAppBean.this.getAppId();
		}
	}

	/**
	 * 相対URLをBASE_URLから解決する
	 */
	public class UrlResolver {
		public String resolve(String url) {
			// Absolute URLs pass through unchanged; a null url throws NullPointerException here.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return url;
			}
			return config.getBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
		}
	}

	/**
	 * ログ出力
	 */
	public class Logger {
		public void error(String tag, String msg) {
			config.logError(tag, msg);
		}
		public void log(String tag, String msg) {
			config.log(tag, msg);
		}
		public void debug(String tag, String msg) {
			config.logDebug(tag, msg);
		}
	}

	/**
	 * Replaced by getInstance whenever the application context differs, which discards every
	 * cached value below.
	 */
	private static SgpAppBean instance = null;

	private Context context = null;
	private SgpConfig config = null;
	private String termId = null;
	/**
	 * Set when reading the stored ID threw, so that getUserId returns "" instead of generating and
	 * saving a new ID while the stored one could not be read.
	 */
	private boolean termIdReadFailed = false;
	/**
	 * Index 0 is the auth code and index 1 the register name; null until loaded, and reloaded
	 * after clearData or clearGuid.
	 */
	private String[] authPair = null;
	private String url = null;
	private String currentUrl = null;
	private SgpWebView webView = null;
	private LifecycleHandler lifecycleHandler = null;
	private SgpBaseActivity activityHelper = null;
	/**
	 * True for each new instance, so billing recovery runs once per bean until
	 * clearRecoveryRequired is called.
	 */
	private boolean recoveryRequired = true;
	/**
	 * Held in memory only; it is never written to preferences.
	 */
	private String accessToken = "";
	private Intent installReferrer = null;
	/**
	 * A plain HashMap with no synchronization, shared by every holder of the bean; for example,
	 * billing code stores "SkuDetailsList" here.
	 */
	private final HashMap<String, Object> dataStore = new HashMap<String, Object>();

	private SgpAppBean(Context context) {
		this.context = context;
		this.config = SgpConfig.getInstance(context);
	}

	/**
	 * 共有値の取得
	 * @param context コンテキスト
	 */
	public static synchronized SgpAppBean getInstance(Context context) {
		// Falls back to the given context when getApplicationContext returns null.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Contexts are compared by identity, so the bean is rebuilt only when the application
		// context object changes.
		if (instance == null || instance.context != app) {
			instance = new SgpAppBean(app);
		}
		return instance;
	}

	public SgpConfig getConfig() {
		return config;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ターミナルID・認証コードここから
	/**
	 * 保存済みのターミナルID
	 * @return ターミナルID、未保存の場合はnull
	 */
	public String getTermId() {
		if (termId == null) {
			try {
				// A null result is not cached, so each call retries until an ID has been stored.
				termId = SgpUtility.reconcileTermId(context);
				termIdReadFailed = false;
			} catch (Exception e) {
				termIdReadFailed = true;
				config.logError("SgpAppBean", e.getMessage());
			}
		}
		return termId;
	}

	public void setTermId(String termId) {
		try {
			SgpUtility.saveTermId(context, termId);
			// The memory copy changes only after the save succeeds; on failure the old value stays
			// and the error is logged.
			this.termId = termId;
		} catch (Exception e) {
			config.logError("SgpAppBean", e.getMessage());
		}
	}

	/**
	 * 端末のターミナルID、未保存の場合は英数字のIDを作成して保存する
	 */
	public String getUserId() {
		if (getTermId() == null) {
			// Generating here would save a new ID over one that exists but could not be read.
			if (termIdReadFailed) {
				return "";
			}
			String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			// Takes 32 picks from the 36 characters above, for example "k3f0...", and saves the
			// result through setTermId.
			for (int i = 0; i < 32; i++) {
				sb.append(chars.charAt(random.nextInt(chars.length())));
			}
			setTermId(sb.toString());
			// termId is still null only when setTermId failed to save.
			if (termId == null) {
				return "";
			}
		}
		return termId;
	}

	private String[] getAuthPair() {
		if (authPair == null) {
			try {
				// On failure authPair stays null and the next call tries to load it again.
				authPair = SgpUtility.loadAuthPair(context);
			} catch (Exception e) {
				config.logError("SgpAppBean", e.getMessage());
			}
		}
		return authPair;
	}

	/**
	 * 認証コード
	 * @return 認証コード、未保存の場合は空文字
	 */
	public String getAuthCode() {
		String[] pair = getAuthPair();
		return (pair == null || pair[0] == null) ? "" : pair[0];
	}

	public void setAuthCode(String authCode, String googleId) {
		try {
			// The register name is saved as null, so getRegisterName returns null after this call.
			SgpUtility.saveAuthCode(context, authCode, null);
			authPair = new String[] {authCode, null};
		} catch (Exception e) {
			config.logError("SgpAppBean", e.getMessage());
		}
		// Runs even when saving the auth code failed.
		setGoogleId(googleId);
	}

	public void setAuthInfo(String authCode, String googleId) {
		setAuthCode(authCode, googleId);
	}

	/**
	 * 認証コードと共に保存した登録名
	 */
	public String getRegisterName() {
		String[] pair = getAuthPair();
		// The length check guards against a stored pair with only one element.
		return (pair == null || pair.length < 2) ? null : pair[1];
	}

	public void setInvitationCode(String invitationCode) {
		// commit writes synchronously on the calling thread.
		prefs().edit().putString("sgp_invitation_code", invitationCode).commit();
	}

	public String getInvitationCode() {
		return prefs().getString("sgp_invitation_code", "");
	}

	public String getInviteCode() {
		return getInvitationCode();
	}

	/**
	 * プレイヤーのステータスを保存する(SgpConfig.getStatusで参照)
	 */
	public void setStatus(int status) {
		// Stored as a string because SgpConfig.getStatus reads it back with getString, using a
		// string setting as its default.
		prefs().edit().putString("sgp_status", String.valueOf(status)).commit();
	}

	public void setGoogleId(String googleId) {
		prefs().edit().putString("sgp_google_id", googleId).commit();
	}

	public String getLinkedAccount() {
		return prefs().getString("sgp_google_id", "");
	}

	public String getLinkedAccountName() {
		return getLinkedAccount();
	}

	public String getLinkedUserId() {
		return getLinkedAccount();
	}

	public String getIdToken() {
		// Always returns an empty string.
		return "";
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * 連携したGoogleアカウントのアクセストークン(連携成功時)
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * 初回起動(認証コード未保存)か
	 */
	public boolean isFirstStarting() {
		// True whenever no auth code is saved, including after a failed load.
		return getAuthCode().length() == 0;
	}

	public boolean isStartup() {
		return isFirstStarting();
	}

	/**
	 * タイトル画面を表示するか(新規プレイの場合)
	 */
	public boolean shouldShowTitle() {
		return isFirstStarting();
	}

	/**
	 * 起動後最初のプレイで課金リカバリを行う
	 */
	public boolean isRecoveryRequired() {
		return recoveryRequired;
	}

	public void clearRecoveryRequired() {
		recoveryRequired = false;
	}

	/**
	 * 認証データの再読込
	 */
	public void clearData() {
		// The WebView, currentUrl and the data store are kept.
		termId = null;
		authPair = null;
		url = null;
	}

	public void clearGuid() {
		authPair = null;
	}

	public void prepareContinue() {
		currentUrl = null;
	}

	public int getOverLimitCount() {
		return 0;
	}

	public String getAppId() {
		// Null when the APP_ID string resource is absent.
		return config.getValue("APP_ID");
	}

	/**
	 * メールの持ち主のコード(メールボックスは認証コードで引く)
	 */
	public String getGameId() {
		return getAuthCode();
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getExternalDirPath() {
		// Returns the parent of the app's external files directory.
		return context.getExternalFilesDir(null).getParent();
	}
	// ターミナルID・認証コードここまで

	// WEBセッションここから
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	/**
	 * 認証パラメータのクエリ文字列
	 * @param separator 先頭の区切り文字
	 */
	public String getQueryString(String separator) {
		// getUserId may create and save an ID as a side effect. Values are appended as they are,
		// for example "?" gives "?termId=abc&authCode=xyz".
		return separator + "termId=" + getUserId() + "&authCode=" + getAuthCode();
	}

	public String getQueryParameters(String separator) {
		return getQueryString(separator);
	}

	public SgpWebView getWebView() {
		return webView;
	}

	public void setWebView(SgpWebView webView) {
		this.webView = webView;
	}

	public boolean isWebviewStarted() {
		// Started here means only that a WebView has been registered through setWebView.
		return webView != null;
	}

	public UrlResolver getUrlResolver() {
		// Returns a new resolver on each call; it reads BASE_URL at resolve time.
		return new UrlResolver();
	}

	public Object getObject(String key) {
		return dataStore.get(key);
	}

	public Object get(String key) {
		return dataStore.get(key);
	}

	public void put(String key, Object value) {
		dataStore.put(key, value);
	}

	public Session getSession() {
		// Always returns null, as do getAdManager, getMoviePlayer and getBillingOption, so callers
		// must check for null.
		return null;
	}

	public AdManager getAdManager() {
		return null;
	}

	public MoviePlayer getMoviePlayer() {
		return null;
	}
	// WEBセッションここまで

	// 共通サービスここから
	public LifecycleHandler getLifecycleHandler() {
		return lifecycleHandler;
	}

	public void createLifecycleHandler(SgpBaseActivity activity) {
		// Each callback only writes a debug log, and only when DEBUG is enabled.
		lifecycleHandler = new LifecycleHandler() {
			public void onActivityStart(Context context) { config.logDebug("Lifecycle", "start " + context.getClass().getSimpleName()); }
			public void onActivityResume(Activity activity) { config.logDebug("Lifecycle", "resume " + activity.getClass().getSimpleName()); }
			public void onActivityStop(Activity activity) { config.logDebug("Lifecycle", "stop " + activity.getClass().getSimpleName()); }
			public void onActivityDestroy(Activity activity) { config.logDebug("Lifecycle", "destroy " + activity.getClass().getSimpleName()); }
		};
	}

	public SgpBaseActivity getActivityHelper() {
		return activityHelper;
	}

	public void createActivityHelper(SgpBaseActivity activity) {
		// Keeps the activity object itself until it is replaced.
		activityHelper = activity;
	}

	public BillingOption getBillingOption() {
		return null;
	}

	public ServerInfo getServerInfo() {
		return new ServerInfo();
	}

	public InstallReceiver getInstallReceiver() {
		return new InstallReceiver() {
			public void handleIntent(Activity activity, Intent intent) {
				// The receiver only records the intent in installReferrer.
				setInstallReferrer(intent);
			}
		};
	}

	public void setInstallReferrer(Intent intent) {
		installReferrer = intent;
	}

	public SgpSoundManager getSoundManager(Context context) {
		// Builds a new SgpSoundManager on each call.
		return new SgpSoundManager(context);
	}

	public Logger getLogger() {
		// Returns a new Logger on each call; all its methods go to config.
		return new Logger();
	}
	// 共通サービスここまで
}
