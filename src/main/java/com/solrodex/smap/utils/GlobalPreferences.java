/*
 * Keeps one shared object that wraps two SharedPreferences files, the default one and a private
 * "autosave_preferences" file, together with the application context and some play values (scene,
 * chapter and page indexes, counts, last access time) that live only in memory and are never
 * written to storage. initialize or reload must run with a Context before the preference methods
 * have any effect: until then both handles are null, so reads return their defaults or the empty
 * string and writes are skipped. The auto-save and experiment parameters are each kept as one JSON
 * object inside a single string preference, read and rewritten whole on every change. Connection
 * and send-error counters are stored as ints in the default file and reported together as
 * "errors/total".
 */
package com.solrodex.smap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.MailItem;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プリファレンスの値を格納するクラス
 */
public final class GlobalPreferences {

	/** インスタンス */
	private static GlobalPreferences instance = null;

	/** 最終プレイシーンインデックス */
	private int sceneIndex;

	/** 最終プレイチャプタインデックス */
	private int chapterIndex;

	/** 最終プレイページインデックス */
	private int pageIndex;

	/** デフォルトプリファレンス */
	private SharedPreferences defaultPrefs = null;

	/** 自動セーブ用プリファレンス */
	private SharedPreferences autoSavePrefs = null;

	/** アプリケーションコンテキスト */
	private Context appContext = null;

	/** シナリオエンド数 */
	private int endScenarioCount = 0;

	/** スチル数 */
	private int stillCount = 0;

	/** プロローグ数 */
	private int prologueCount = 0;

	/** スチルアンロック数 */
	private int unlockCount = 0;

	/** 最終アクセス時間 */
	private long lastAccessTime = -1;

	/**
	 * コンストラクタ
	 */
	private GlobalPreferences() {
	}

	/**
	 * 初期化する。(インスタンスが無ければ生成して引数で渡されたコンテキストをもとにプリファレンスを取得する)
	 * 
	 * @param context
	 *            アプリケーションcontext
	 * @return GlobalPreferencesのインスタンス
	 */
	public static GlobalPreferences initialize(Context context) {

		// The singleton is reused across calls; only the preference handles and the context are
		// replaced, so in-memory values such as sceneIndex survive a second initialize.
		if (null == instance) {
			instance = new GlobalPreferences();
		}

		if (null != instance.defaultPrefs) {
			instance.defaultPrefs = null;
		}
		// Both handles are fetched again on every call, so calling again with a different Context
		// rebinds them.
		instance.defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (null != instance.autoSavePrefs) {
			instance.autoSavePrefs = null;
		}
		instance.autoSavePrefs = context.getSharedPreferences(
				"autosave_preferences", Context.MODE_PRIVATE);
		// Only the application context is kept, not the Context passed in; getContext,
		// getResources and vibrate2 all use this field.
		instance.appContext = context.getApplicationContext();

		return instance;
	}

	/**
	 * インスタンスを取得する
	 * 
	 * @return GlobalPreferencesのインスタンス。初期化されていなければ自動で初期化されるがcontextやプリファレンスの値は入っていないので注意
	 */
	public static GlobalPreferences getInstance() {

		// Creates a bare instance when initialize has not run; its preference handles and context
		// stay null, so getResources and vibrate2 throw until initialize or reload binds a
		// context.
		if (null == instance) {
			instance = new GlobalPreferences();
		}

		return instance;
	}

	/**
	 * 保持しているインスタンスを破棄する
	 */
	public void clearInstance() {
		// Resets only the static field; the next getInstance builds a fresh, unbound object, and
		// every in-memory value held here (indexes, counts, lastAccessTime) is lost to later
		// callers.
		instance = null;
	}

	/**
	 * アプリに設定されたcontextを取得する
	 * 
	 * @return アプリに設定されたcontext
	 */
	public Context getContext() {
		return appContext;
	}

	/**
	 * アプリにcontextを割り当てる
	 * 
	 * @param context
	 *            アプリに設定したいcontext
	 * */
	public void reload(Context context) {

		// プリファレンス更新
		if (null != defaultPrefs) {
			defaultPrefs = null;
		}
		// Same rebinding as initialize, applied to this instance rather than through the static
		// field.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (null != autoSavePrefs) {
			autoSavePrefs = null;
		}
		autoSavePrefs = context.getSharedPreferences("autosave_preferences",
				Context.MODE_PRIVATE);

		appContext = context.getApplicationContext();
	}

	/**
	 * 最終アクセス時間を設定する
	 * 
	 * @param lastAccessTime
	 *            最終アクセス日時
	 */
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * 最終アクセス時間を取得する
	 * 
	 * @return 最終アクセス時間
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * 最終アクセス時間を現在時間で更新する
	 */
	public void touchLastAccessTime() {
		// Stores wall-clock milliseconds; isExpired measures the five-minute window from this
		// value.
		setLastAccessTime(System.currentTimeMillis());
	}

	/**
	 * 最終アクセス時間から５分以上経過しているかどうか
	 * 
	 * @return trueのときに５分以上経過している
	 */
	public boolean isExpired() {
		// -1 is the initial value and means the time was never set, which counts as expired.
		if (lastAccessTime != -1) {
			Calendar finalDate = Calendar.getInstance();
			finalDate.setTime(new Date(getLastAccessTime()));
			finalDate.add(Calendar.MINUTE, 5);
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(System.currentTimeMillis()));			
			// Expired when lastAccessTime plus five minutes is not later than now. Example: set at
			// 10:00:00, a call at 10:04:59 sees the 10:05:00 deadline still ahead and returns
			// false; at exactly 10:05:00 compareTo gives 0 and the result is true.
			return !(finalDate.compareTo(c)>0);
		}
		return true;
	}

	/**
	 * デフォルトプリファレンスに設定された文字列を取得する。<br>
	 * 渡されたキーの値が無かったときは空文字列を返す。
	 * 
	 * @param key
	 *            キー
	 * @return Stringの値。指定されたキーが無ければ空文字列を返す。
	 */
	public String getDefaultString(String key) {
		if (null != defaultPrefs) {
			// A missing key gives the empty string, the same result as having no preferences
			// loaded.
			return defaultPrefs.getString(key, "");
		}

		return "";
	}

	/**
	 * デフォルトプリファレンスに設定された文字列を取得する。<br>
	 * 渡されたキーの値が無かった時は引数で渡されたデフォルト値を返す。
	 * 
	 * @param key
	 *            キー
	 * @param DefValue
	 *            デフォルト値
	 * @return Stringの値。指定されたキーが無ければデフォルト値を返す。
	 */
	public String getDefaultStringOr(String key, String DefValue) {
		if (null != defaultPrefs) {
			return defaultPrefs.getString(key, DefValue);
		}

		// With no preferences loaded this returns the empty string, not DefValue.
		return "";
	}

	/**
	 * デフォルトプリファレンスに設定された論理値を取得する。<br>
	 * 渡されたキーの値が無かった時は引数で渡されたデフォルト値を返す。
	 * 
	 * @param key
	 *            キー
	 * @param defaultVal
	 *            デフォルト値
	 * 
	 * @return Booleanの値。指定されたキーが無ければデフォルト値を返す。
	 */
	public boolean getDefaultBoolean(String key, boolean defaultVal) {
		if (null != defaultPrefs) {
			return defaultPrefs.getBoolean(key, defaultVal);
		}

		return defaultVal;
	}

	/**
	 * デフォルトプリファレンスに文字列を設定する
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            Stirngの値
	 */
	public void putDefaultString(String key, String value) {
		if (null != defaultPrefs) {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putString(key, value);
			// commit writes synchronously, so the value is stored when this method returns.
			editor.commit();
		}
	}

	/**
	 * デフォルトプリファレンスに論理値を設定する
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            論理値
	 */
	public void putDefaultBoolean(String key, boolean value) {
		if (null != defaultPrefs) {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * デフォルトプリファレンス全てを消去する
	 */
	public void clearAll() {
		if (null != defaultPrefs) {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			// Removes every key in the default file, including the auto-save and experiment JSON
			// strings, the flags and the connection counters kept there.
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * アプリケーションのリソースを取得する
	 * 
	 * @return Resourcesのインスタンス
	 */
	public Resources getResources() {
		// Throws NullPointerException while no context has been bound by initialize or reload.
		return appContext.getResources();
	}

	/**
	 * 最終シーンインデックスを取得する
	 * 
	 * @return 最終シーンインデックス
	 */
	public int getSceneIndex() {
		return sceneIndex;
	}

	/**
	 * 最終シーンインデックスを設定する
	 * 
	 * @param sceneIndex
	 *            シーンインデックス
	 */
	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
	}

	/**
	 * 最終再生のチャプターインデックスを取得する
	 * 
	 * @return チャプターインデックス
	 */
	public int getChapterIndex() {
		return chapterIndex;
	}
	
	/**
	 * Keeps the last chapter index in memory only, like the scene and page indexes.
	 */
	public void setChapterIndex(int idx){
		this.chapterIndex = idx;
	}
	/**
	 * 最終再生のページインデックスを取得する
	 * 
	 * @return ページインデックス
	 */
	public int getPageIndex() {
		return pageIndex;
	}
	
	/**
	 * 最終再生のページインデックスを設定する
	 * @param index ページインデックス
	 */
	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	/**
	 * シナリオエンド数を取得する
	 * 
	 * @return シナリオエンド数
	 */
	public int getEndScenarioCount() {
		return endScenarioCount;
	}

	/**
	 * シナリオエンド数を設定する
	 * 
	 * @param endScenarioCount
	 *            シナリオエンド数
	 */
	public void setEndScenarioCount(int endScenarioCount) {
		this.endScenarioCount = endScenarioCount;
	}

	/**
	 * スチル数を取得する
	 * 
	 * @return スチル枚数
	 */
	public int getStillCount() {
		return stillCount;
	}

	/**
	 * スチル数をセットする
	 * 
	 * @param stillCount
	 *            スチル枚数
	 * */
	public void setStillCount(int stillCount) {
		this.stillCount = stillCount;
	}

	/**
	 * プロローグ数を取得する
	 * 
	 * @return プロローグ数
	 */
	public int getPrologueCount() {
		return prologueCount;
	}

	/**
	 * プロローグ数を設定する
	 * 
	 * @param prologueCount
	 *            プロローグ数
	 * */
	public void setPrologueCount(int prologueCount) {
		this.prologueCount = prologueCount;
	}

	/**
	 * スチルアンロック数を取得する
	 * 
	 * @return スチルアンロック数
	 */
	public int getUnlockCount() {
		return unlockCount;
	}

	/**
	 * スチルアンロック数を設定する
	 * 
	 * @param unlockCount
	 *            スチルアンロック数
	 * */
	public void setUnlockCount(int unlockCount) {
		this.unlockCount = unlockCount;
	}

	/**
	 * 自動セーブパラメータから値を取得する。<br>
	 * 値が何もなかった時は空文字が返る。
	 * 
	 * @param key
	 *            キー
	 * 
	 * @return パラメータ値
	 */
	public String getAutoSaveValue(String key) {
		String value = "";

		try {
			// An empty or malformed stored string makes the JSONObject constructor throw, so the
			// method falls back to the empty string; optString also gives the empty string for a
			// missing key.
			JSONObject json = new JSONObject(
					getDefaultString("pref_key_auto_save"));
			value = json.optString(key);
		} catch (JSONException e) {

		}

		return value;
	}

	/**
	 * 自動セーブパラメータに値を格納する
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public void putAutoSaveValue(String key, String value) {
		JSONObject json = null;

		try {
			// Reads the whole stored object, adds or replaces one key, and writes the whole object
			// back under pref_key_auto_save in the default file, not in the autosave file.
			json = new JSONObject(getDefaultString("pref_key_auto_save"));
			json.put(key, value);
		} catch (JSONException e) {
			// If the stored string is empty or not valid JSON, a new object holding only this key
			// replaces it, so any earlier content is dropped.
			json = new JSONObject();
			try {
				json.put(key, value);
			} catch (JSONException e1) {

			}
		}

		// When no preferences are loaded, putDefaultString skips the write and the value is lost.
		putDefaultString("pref_key_auto_save", json.toString());
	}

	/**
	 * 自動セーブ用プリファレンスに文字列を設定する
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public void putAutoSaveString(String key, String value) {
		// Writes into the separate autosave_preferences file, which getAutoSaveValue does not
		// read.
		if (null != autoSavePrefs) {
			SharedPreferences.Editor editor = autoSavePrefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * 実験パラメータから取得する。<br>
	 * 値が何もなかった時は空文字が返る。
	 * 
	 * @param key
	 *            キー
	 * 
	 * @return パラメータ値
	 */
	public String getExpParam(String key) {
		String value = "";

		try {
			JSONObject json = new JSONObject(getDefaultString("exp_params"));
			value = json.optString(key);
		} catch (JSONException e) {

		}

		return value;
	}

	/**
	 * 実験パラメータを設定する
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public void putExpParam(String key, String value) {
		JSONObject json = null;

		try {
			// Same read-modify-write as putAutoSaveValue, applied to the exp_params string.
			json = new JSONObject(getDefaultString("exp_params"));
			json.put(key, value);
		} catch (JSONException e) {
			json = new JSONObject();
			try {
				json.put(key, value);
			} catch (JSONException e1) {

			}
		}

		putDefaultString("exp_params", json.toString());
	}

	/**
	 * デフォルトパラメータに設定されている実験パラメータを全て取得
	 * 
	 * @return JsonObject
	 */
	public JSONObject getExpParams() {
		JSONObject json = null;

		try {
			// Returns null, not an empty object, when exp_params is empty or not valid JSON, so
			// callers must check the result.
			json = new JSONObject(getDefaultString("exp_params"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * ブレークポイントのテキストをセットする
	 * 
	 * @param value
	 *            ブレークポイントのテキスト識別情報
	 */
	public void setDebugBreakPointText(String value) {

		putDefaultString("debug_break_point_text", value);
	}

	/**
	 * ブレークポイントのテキストを取得する
	 * 
	 * @return ブレークポイントのテキスト識別情報
	 */
	public String getDebugBreakPointText() {

		// Both the missing-key case and the unloaded case give the empty string here.
		return getDefaultStringOr("debug_break_point_text",
				"");
	}

	/**
	 * 不正遷移認識ONのアプリ かどうか判定する
	 * 
	 * @return trueのとき不正遷移認識ONのアプリ
	 */
	public boolean isIllegalTransition() {
		return getDefaultBoolean("illigal_transition", false);
	}

	/**
	 * 不正遷移認識を設定
	 * 
	 * @param flag
	 *            true のとき不正遷移認識ONのアプリ
	 */
	public void setIllegalTransition(boolean flag) {
		putDefaultBoolean("illigal_transition", flag);
	}

	/**
	 * プリファレンスからの未読フラグ移行フラグ
	 * 
	 * @return true のとき すでに移行済み
	 */
	public boolean isMigrateUnreadFlagSet() {
		return getDefaultBoolean("pref_key_migre_unread_flag", false);
	}

	/**
	 * プリファレンスからの未読フラグ移行フラグを設定
	 */
	public void setMigrateUnreadFlag() {
		putDefaultBoolean("pref_key_migre_unread_flag", true);
	}

	/**
	 * 指定時間（ミリ秒）バイブレーションする
	 */
	public void vibrate2(long sec) {
		// The argument goes to Vibrator.vibrate as milliseconds; getContext must be non-null.
		Vibrator vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		vibrator.vibrate(sec);
	}

	/**
	 * メールアイテム情報をプリファレンスに保存する
	 * 
	 * @param item
	 *            MailItemクラス
	 * @param functionName
	 *            メールを受け取った場所
	 */
	public void saveMailInfo(MailItem item, String functionName) {
		if (defaultPrefs != null) {

			// Each value goes under the key written beside the MailItem getter that supplies it,
			// nine strings in one editor written by a single commit; saveMailInfoToAutoSave uses
			// the same key-to-getter pairs.
			SharedPreferences.Editor editor = defaultPrefs.edit();
			// メール取得元の画面判定処理
			editor.putString("pref_key_mail_acquisition_screen",
					functionName);
			editor.putString("pref_key_mail_auth_code",
					item.getMailId());
			editor.putString("pref_key_mail_id",
					item.getImageKeyName());
			editor.putString("pref_key_mail_character_id",
					item.getSender());
			editor.putString("pref_key_mail_scenairo_id",
					item.getSubject());
			editor.putString("pref_key_mail_adv_name",
					item.getBody());
			editor.putString("pref_key_mail_title",
					item.getTitle());
			// The received time is stored as its decimal string, not as a long preference.
			editor.putString("pref_key_mail_recive_time",
					String.valueOf(item.getReceivedTime()));
			editor.putString("pref_key_mail_send_name",
					item.getDetailUrl());
			editor.commit();
		}
	}

	/**
	 * 再生するアドベンチャーIDをプリファレンスに保存する
	 * 
	 * @param scenarioId
	 *            シナリオID
	 */
	public void saveScenarioId(String scenarioId) {
		if (defaultPrefs != null) {

			SharedPreferences.Editor editor = defaultPrefs.edit();
			// The read line is reset to "0" together with the new file name, so a read position
			// saved for the earlier scenario does not carry over.
			editor.putString(ScenarioConstants.nowAdvReadLineKey, "0");
			editor.putString(ScenarioConstants.nowAdvFileNameKey, scenarioId);
			editor.commit();
		}
	}

	/**
	 * メールアイテム情報を自動セーブプリファレンスに保存する
	 * 
	 * @param item
	 *            MailItemクラス
	 * @param functionName
	 *            メールを受け取った場所
	 */
	public void saveMailInfoToAutoSave(MailItem item, String functionName) {
		if (autoSavePrefs != null) {

			// Same nine keys and getters as saveMailInfo, written to autosave_preferences instead
			// of the default file.
			SharedPreferences.Editor editor = autoSavePrefs.edit();

			// メール取得元の画面判定処理
			editor.putString("pref_key_mail_acquisition_screen",
					functionName);
			editor.putString("pref_key_mail_auth_code",
					item.getMailId());
			editor.putString("pref_key_mail_id",
					item.getImageKeyName());
			editor.putString("pref_key_mail_character_id",
					item.getSender());
			editor.putString("pref_key_mail_scenairo_id",
					item.getSubject());
			editor.putString("pref_key_mail_adv_name",
					item.getBody());
			editor.putString("pref_key_mail_title",
					item.getTitle());
			editor.putString("pref_key_mail_recive_time",
					String.valueOf(item.getReceivedTime()));
			editor.putString("pref_key_mail_send_name",
					item.getDetailUrl());
			editor.commit();
		}
	}

	/**
	 * 接続回数を増加させる
	 */
	public void incrementConnectTotal() {
		if (null == defaultPrefs) {
			return;
		}

		int value = 0;
		try {
			// getInt throws ClassCastException if the key holds a non-int value; the catch leaves
			// value at 0, so the counter restarts at 1.
			value = defaultPrefs.getInt(
					"pref_key_connect_total_cnt", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putInt("pref_key_connect_total_cnt", ++value)
				.commit();
	}

	/**
	 * 接続回数を減少させる
	 */
	public void decrementConnectTotal() {
		if (null == defaultPrefs) {
			return;
		}

		int value = 0;
		try {
			value = defaultPrefs.getInt(
					"pref_key_connect_total_cnt", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The counter never goes below zero: at 0 nothing is written.
		if (value > 0) {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putInt("pref_key_connect_total_cnt",
					--value).commit();
		}
	}

	/**
	 * 送信エラー回数を増加させる
	 */
	public void incrementOfflineCount() {
		if (null == defaultPrefs) {
			return;
		}

		int value = 0;

		try {
			// Same recovery as incrementConnectTotal: an unreadable value restarts the count at 1.
			value = defaultPrefs.getInt(
					"pref_key_offline_cont", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putInt("pref_key_offline_cont", ++value)
				.commit();
	}

	/** 「送信エラー回数/接続回数」の文字列を取得する */
	public String getConnectStatusText() {
		int total = 0;
		int offlineCount = 0;
		if (null == defaultPrefs) {
			// With no preferences loaded this gives "0/0".
			return new StringBuilder(String.valueOf(offlineCount)).append("/")
					.append(total).toString();
		}

		try {
			total = defaultPrefs.getInt(
					"pref_key_connect_total_cnt", 0);
			// If the first getInt throws, offlineCount stays 0 even when its own key could be
			// read.
			offlineCount = defaultPrefs.getInt(
					"pref_key_offline_cont", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Send errors come first: 3 errors out of 12 connections gives "3/12".
		return new StringBuilder(String.valueOf(offlineCount)).append("/")
				.append(total).toString();
	}
}
