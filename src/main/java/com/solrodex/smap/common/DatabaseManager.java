/*
 * Keeps one process-wide handle on the app's SQLite database and wraps the reads and writes made
 * to its tables: the metadata and user-data key/value caches, the scenario mailbox, download
 * timestamps, and the pending send tables for prologues, scenarios, stills and incentives.
 * initialize must run before getInstance returns anything but null; it builds the instance and
 * opens the database through DatabaseOpenHelper, whose column-name constants every query here
 * uses. Most write methods catch any exception, log it through SgpConfig and return false, while
 * the read methods let exceptions propagate. Methods taking a MailItem key mailbox rows by binding
 * getMailId to auth_code and getImageKeyName to mail_id.
 */
package com.solrodex.smap.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.item.MetaDataCacheItem;
import com.solrodex.smap.item.SendEndScenarioItem;
import com.solrodex.smap.item.SendGetStillInfoItem;
import com.solrodex.smap.item.SendIncentiveItem;
import com.solrodex.smap.item.UserDataSyncItem;

import java.util.ArrayList;
import java.util.List;

/**
 * UserDefaultsを実装したクラスです。
 * 
 */
public class DatabaseManager {
	/**
	 * Shared instance; it stays null until initialize runs.
	 */
	private static DatabaseManager instance = null;

	private DatabaseOpenHelper openHelper;
	/**
	 * The handle every query and write in this class runs on, set by openDatabase.
	 */
	private SQLiteDatabase database;
	/**
	 * Context saved by openDatabase and used by log and setPrologueReadend to reach the SgpConfig
	 * and SgpAppBean singletons; it is null until then.
	 */
	private Context context = null;

	/**
	 * Private so the only way to get a manager is initialize, which then opens the database
	 * through openDatabase.
	 */
	private DatabaseManager() {
		this.context = null;
	}

	/**
	 * Returns null until initialize has been called.
	 */
	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Only the first call creates and opens anything; later calls, even with another Context,
	 * return without effect. Both static methods are synchronized, so getInstance cannot see the
	 * instance until openDatabase has finished.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DatabaseManager();
			instance.openDatabase(context);
		}
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * MetaDataを参照します。<br>
	 */
	public String getMetadataValue(String auth_code, String key) {
		// Returns null when no row matches or when the stored value is null; UNIQUE(auth_code,
		// key) allows at most one matching row, so only the first row is read.
		String value = null;

		// Only the constant table and column names go through String.format; auth_code and key are
		// bound as selection arguments.
		String queryString = String.format(
				"SELECT %s FROM %s WHERE %s=? AND %s=? ",
				DatabaseOpenHelper.METADATA_VALUE,
				DatabaseOpenHelper.METADATA_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.KEY);
		Cursor c = database.rawQuery(queryString, new String[] { auth_code,
				key });
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	/**
	 * 引数の文字列をログに出力します。
	 * 
	 * @param msg
	 *            出力文字列
	 */
	protected void log(String msg) {
		// Looks up the SgpConfig singleton with the saved context on every call, so it relies on
		// openDatabase having set that context.
		SgpConfig appBean = SgpConfig.getInstance(context);
		appBean.log("DatabaseManager", msg);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * メールボックス保存
	 */
	public boolean saveMailItem(MailItem item) {
		boolean ret = true;
		try {
			// Upsert in two steps: existsMail chooses between update and insert. The update path
			// rewrites the content columns and updated_time but leaves receiver_time and the read,
			// delete and acquisition flags untouched. The insert path also sets receiver_time from
			// the item and lets the flags take their column default of 0.
			if (existsMail(item)) { // すでにレコードが存在する場合は更新する
				ContentValues cv = new ContentValues();
				// Item fields map to columns as sender to character_id, subject to scenario_id,
				// body to adv_name, title to mail_title and detailUrl to send_name. The readers
				// further down reverse this mapping, so both sides must change together.
				cv.put(DatabaseOpenHelper.CHARACTER_ID, item.getSender());
				cv.put(DatabaseOpenHelper.SCENARIO_ID, item.getSubject());
				cv.put(DatabaseOpenHelper.ADV_NAME, item.getBody());
				cv.put(DatabaseOpenHelper.TITLE, item.getTitle());
				cv.put(DatabaseOpenHelper.SEND_NAME, item.getDetailUrl());
				cv.put(DatabaseOpenHelper.UPDATED_TIME,
						System.currentTimeMillis());
				// The WHERE clause binds getMailId to auth_code and getImageKeyName to mail_id,
				// the same pairing existsMail queried, so the update hits the row just found.
				database.update(
						DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME, cv,
						DatabaseOpenHelper.AUTH_CODE + "=? AND "
								+ DatabaseOpenHelper.MAIL_ID + "=? ",
						new String[] { item.getMailId(), item.getImageKeyName() });
			} else { // 新規の場合
				ContentValues cv = new ContentValues();
				cv.put(DatabaseOpenHelper.AUTH_CODE, item.getMailId());
				cv.put(DatabaseOpenHelper.MAIL_ID, item.getImageKeyName());
				cv.put(DatabaseOpenHelper.CHARACTER_ID, item.getSender());
				cv.put(DatabaseOpenHelper.SCENARIO_ID, item.getSubject());
				cv.put(DatabaseOpenHelper.ADV_NAME, item.getBody());
				cv.put(DatabaseOpenHelper.TITLE, item.getTitle());
				cv.put(DatabaseOpenHelper.RECEIVER_TIME, item.getReceivedTime());
				cv.put(DatabaseOpenHelper.SEND_NAME, item.getDetailUrl());
				cv.put(DatabaseOpenHelper.UPDATED_TIME,
						System.currentTimeMillis());
				database.insert(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
						null, cv);
			}
		} catch (Exception e) {
			// ret becomes false only when an exception escapes; the database calls' own return
			// values are not read.
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * MetaData保存.<br>
	 */
	public boolean saveMetaDataCache(MetaDataCacheItem item) {
		boolean ret = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseOpenHelper.AUTH_CODE, item.getAuthCode());
			cv.put(DatabaseOpenHelper.KEY, item.getKey());
			cv.put(DatabaseOpenHelper.VALUE, item.getValue());
			cv.put(DatabaseOpenHelper.UPDATED_TIME, System.currentTimeMillis());

			// replace is INSERT OR REPLACE. Because of UNIQUE(auth_code, key), saving an existing
			// pair deletes the old row and inserts a new one with a new id, so this call both adds
			// and overwrites. replace reports SQL errors by returning -1 rather than throwing, so
			// only an exception makes this method return false.
			database.replace(DatabaseOpenHelper.METADATA_TABLENAME, null, cv);
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * UserDataCache保存.<br>
	 */
	public boolean saveUserDataSync(UserDataSyncItem item) {
		boolean ret = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseOpenHelper.AUTH_CODE, item.getAuthCode());
			cv.put(DatabaseOpenHelper.KEY, item.getKey());
			cv.put(DatabaseOpenHelper.VALUE, item.getValue());
			cv.put(DatabaseOpenHelper.UPDATED_TIME, System.currentTimeMillis());

			// Same overwrite-by-(auth_code, key) behaviour as the metadata cache, applied to the
			// userdata_sync table.
			database.replace(DatabaseOpenHelper.USERDATA_TABLENAME, null, cv);
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * DownloadModifiedテーブルを保存.<br>
	 */
	public boolean saveDownloadModified(String productId, long lastModified) {
		boolean ret = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseOpenHelper.PRODUCT_ID, productId);
			// The stored value is lastModified times 1000, and getDownloadLastModified returns
			// that stored value. For example, passing 1500 stores 1500000, and 1500000 is what is
			// read back.
			cv.put(DatabaseOpenHelper.LAST_MODIFIED, lastModified * 1000);
			cv.put(DatabaseOpenHelper.UPDATED_TIME, System.currentTimeMillis());

			// UNIQUE(productId) makes this overwrite the previous timestamp for the same product.
			database.replace(DatabaseOpenHelper.DOWNLOAD_TABLENAME, null, cv);
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * SendPrologueを削除します。<br>
	 * 
	 * @param auth_code
	 *            認証コード
	 * @return
	 */
	public boolean deleteSendPrologue(String auth_code) {
		boolean ret = true;
		try {
			// Removes every row for the auth code; matching nothing is not an error and still
			// returns true. If the table does not exist the delete throws, which is caught and
			// returns false.
			database.delete(DatabaseOpenHelper.SEND_PROLOGUE_TABLENAME,
					DatabaseOpenHelper.AUTH_CODE + "=?", new String[] {
							auth_code });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * SendScenarioを削除します。<br>
	 * 
	 * @param auth_code
	 *            認証コード
	 * @param scenario_id
	 *            シナリオID
	 * @return
	 */
	public boolean deleteSendScenario(String auth_code, String scenario_id) {
		boolean ret = true;
		try {
			// Deletes by the (auth_code, scenario_id) pair; as above, a missing table surfaces as
			// a caught exception and a false result.
			database.delete(DatabaseOpenHelper.SEND_SCENARIO_TABLENAME,
					DatabaseOpenHelper.AUTH_CODE + "=? AND "
							+ DatabaseOpenHelper.SCENARIO_ID + "=?",
					new String[] { auth_code, scenario_id });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * SendStillを削除します。<br>
	 * 
	 * @param auth_code
	 *            認証コード
	 * @param still_id
	 *            スチルID
	 * @return
	 */
	public boolean deleteSendStill(String auth_code, String still_id) {
		boolean ret = true;
		try {
			// Deletes by the (auth_code, still_id) pair, with the same false result on a caught
			// exception.
			database.delete(DatabaseOpenHelper.SEND_STILL_TABLENAME,
					DatabaseOpenHelper.AUTH_CODE + "=? AND "
							+ DatabaseOpenHelper.STILL_ID + "=?", new String[] {
							auth_code, still_id });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * Incentiveを削除します。<br>
	 * 
	 * @param auth_code
	 *            認証コード
	 * @param term_id
	 *            term id
	 * @param event_type
	 *            event type
	 * @return
	 */
	public boolean deleteSendIncentive(String auth_code, String term_id,
			String event_type) {
		boolean ret = true;
		try {
			// All three of auth code, term id and event type must match; this is the triple that
			// is UNIQUE in send_incentive, so at most one row is removed.
			database.delete(
					DatabaseOpenHelper.SEND_INCENTIVE_TABLENAME,
					DatabaseOpenHelper.AUTH_CODE + "=? AND "
							+ DatabaseOpenHelper.TERM_ID + "=? AND "
							+ DatabaseOpenHelper.EVENT_TYPE + "=?",
					new String[] { auth_code, term_id, event_type });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * Incentiveテーブルを保存.<br>
	 * 
	 * @param auth_code
	 *            認証コード
	 * @param term_id
	 *            term id
	 * @param event_type
	 *            event type
	 * @param check_date
	 *            check date
	 */
	public boolean insertSendIncentive(String auth_code, String term_id,
			String event_type, long check_date) {
		boolean ret = true;
		try {
			// INSERT OR REPLACE against UNIQUE(auth_code, term_id, event_type): repeating the same
			// triple replaces the row, with a new id and the new check_date, instead of failing.
			// check_date is bound as a string and stored through the column's INTEGER affinity, so
			// 1234 is passed as "1234" and kept as 1234.
			String sqlString = String.format(
					"INSERT OR REPLACE INTO %s (%s, %s, %s, %s) "
							+ "VALUES (?, ?, ?, ?)",
					DatabaseOpenHelper.SEND_INCENTIVE_TABLENAME,
					DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.TERM_ID,
					DatabaseOpenHelper.EVENT_TYPE, DatabaseOpenHelper.CHECK_DATE);
			database.execSQL(sqlString, new String[] { auth_code, term_id,
					event_type, String.valueOf(check_date) });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			log(e.getStackTrace().toString());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * イベントメールテーブルを保存.<br>
	 */
	public boolean replaceMailboxValues(List<ContentValues> mailboxValues) {
		boolean ret = true;
		try {
			// Each ContentValues is replaced separately with no transaction, so an exception
			// partway through leaves the earlier rows written; an empty list returns true. A
			// replaced row keeps only the columns present in its ContentValues, and every other
			// column falls back to its default.
			for (ContentValues cv : mailboxValues) {
				database.replace(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
						null, cv);
			}
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * DownloadModifiedテーブルの最終更新日時を参照します。<br>
	 */
	public long getDownloadLastModified(String productId) {
		// Returns 0 when the product has no row, the same value as a stored 0.
		long value = 0;

		String queryString = String.format(
				"SELECT %s FROM %s WHERE %s=? ",
				DatabaseOpenHelper.LAST_MODIFIED,
				DatabaseOpenHelper.DOWNLOAD_TABLENAME,
				DatabaseOpenHelper.PRODUCT_ID);

		Cursor c = database.rawQuery(queryString, new String[] { productId });
		if (c.moveToFirst()) {
			value = c.getLong(0);
		}
		c.close();
		return value;
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * UserDefaultを参照します。<br>
	 */
	public String getUserDataValue(String auth_code, String key) {
		// Null when nothing matches or the stored value is null, as in getMetadataValue.
		String value = null;

		String queryString = String.format(
				"SELECT %s FROM %s WHERE %s=? AND %s=? ",
				DatabaseOpenHelper.USERDATA_VALUE,
				DatabaseOpenHelper.USERDATA_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.KEY);

		Cursor c = database.rawQuery(queryString, new String[] { auth_code,
				key });
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * シナリオテーブルを取得します。<br>
	 */
	public List<SendEndScenarioItem> getSendScenarios() {
		List<SendEndScenarioItem> list = new ArrayList<SendEndScenarioItem>();
		// Returns an empty list when send_scenarios is absent instead of querying it; tableExists
		// re-reads sqlite_master on every call.
		if (tableExists(DatabaseOpenHelper.SEND_SCENARIO_TABLENAME)) {
			String queryString = String.format("SELECT * FROM %s",
					DatabaseOpenHelper.SEND_SCENARIO_TABLENAME);
			Cursor c = database.rawQuery(queryString, null);

			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body does not
			// run. Columns are read by position: 0 id, 1 auth code, 2 scenario id.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				long idx = 0;
				String auth_code = null;
				String scenario_id = null;

				idx = c.getLong(0);
				auth_code = c.getString(1);
				scenario_id = c.getString(2);

				SendEndScenarioItem item = new SendEndScenarioItem();
				item.setRequestId(Long.valueOf(idx));
				item.setAuthCode(auth_code);
				item.setScenarioId(scenario_id);
				list.add(item);
			}
			c.close();
		}
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * スチルテーブルを取得します。<br>
	 */
	public List<SendGetStillInfoItem> getSendStills() {
		List<SendGetStillInfoItem> list = new ArrayList<SendGetStillInfoItem>();
		// Same tableExists guard as getSendScenarios; column 2 of each row becomes the item's
		// photo id.
		if (tableExists(DatabaseOpenHelper.SEND_STILL_TABLENAME)) {
			String queryString = String.format("SELECT * FROM %s",
					DatabaseOpenHelper.SEND_STILL_TABLENAME);
			Cursor c = database.rawQuery(queryString, null);

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				long idx = 0;
				String auth_code = null;
				String still_id = null;

				idx = c.getLong(0);
				auth_code = c.getString(1);
				still_id = c.getString(2);

				SendGetStillInfoItem item = new SendGetStillInfoItem();
				item.setRequestId(Long.valueOf(idx));
				item.setAuthCode(auth_code);
				item.setPhotoId(still_id);
				list.add(item);
			}
			c.close();
		}
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * Incentiveテーブルを取得します。<br>
	 */
	public List<SendIncentiveItem> getSendIncentives() {
		// There is no tableExists guard here; send_incentive is one of the tables
		// DatabaseOpenHelper.onCreate creates.
		List<SendIncentiveItem> list = new ArrayList<SendIncentiveItem>();
		String queryString = String.format("SELECT * FROM %s",
				DatabaseOpenHelper.SEND_INCENTIVE_TABLENAME);
		Cursor c = database.rawQuery(queryString, null);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			long idx = 0;
			String auth_code = null;
			String term_id = null;
			String event_type = null;
			long check_date = 0;

			// Positions follow the create order in DatabaseOpenHelper: id, auth_code, term_id,
			// event_type, check_date.
			idx = c.getLong(0);
			auth_code = c.getString(1);
			term_id = c.getString(2);
			event_type = c.getString(3);
			check_date = c.getLong(4);

			SendIncentiveItem item = new SendIncentiveItem();
			item.setRequestId(Long.valueOf(idx));
			item.setAuthCode(auth_code);
			item.setTermId(term_id);
			item.setEventType(event_type);
			item.setCheckDate(Long.valueOf(check_date));
			list.add(item);
		}
		c.close();
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 指定したmailboxが存在するか
	 */
	public boolean existsMail(MailItem item) {
		boolean ret = false;
		// UNIQUE(auth_code, mail_id) limits the count to 0 or 1. Rows flagged deleted or not
		// acquired still count as existing.
		String queryString = String.format(
				"SELECT * FROM %s WHERE %s=? AND %s=? ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.MAIL_ID);
		Cursor c = database.rawQuery(queryString, new String[] { item.getMailId(),
				item.getImageKeyName() });
		if (c.getCount() > 0) {
			ret = true;
		}
		c.close();
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * テーブルの名称一覧を取得します。<br>
	 */
	public List<String> getTableNames() {
		List<String> list = new ArrayList<String>();
		// Column 1 of sqlite_master is the name column. The list also holds SQLite's own tables,
		// such as sqlite_sequence, which AUTOINCREMENT creates.
		String queryString = "SELECT * FROM sqlite_master "
				+ "WHERE type='table' ";
		Cursor c = database.rawQuery(queryString, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String name = c.getString(1);
			list.add(name);
		}
		c.close();
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * openHelper を利用して database を開きます。<br>
	 */
	public void openDatabase(Context context) {
		// The context is stored first because the helper constructor and log both need it. The
		// first open of a new file runs DatabaseOpenHelper.onCreate. getReadableDatabase normally
		// returns a writable handle, which the write methods here depend on.
		this.context = context;
		openHelper = new DatabaseOpenHelper(this.context);
		database = openHelper.getReadableDatabase();
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * メール情報を取得済みとして保存します。
	 */
	public boolean insertAcquiredMail(MailItem item) {
		boolean ret = true;
		try {
			// 新規作成
			ContentValues cv = new ContentValues();
			cv.put(DatabaseOpenHelper.AUTH_CODE, item.getMailId());
			cv.put(DatabaseOpenHelper.MAIL_ID, item.getImageKeyName());
			cv.put(DatabaseOpenHelper.CHARACTER_ID, item.getSender());
			cv.put(DatabaseOpenHelper.SCENARIO_ID, item.getSubject());
			cv.put(DatabaseOpenHelper.ADV_NAME, item.getBody());
			cv.put(DatabaseOpenHelper.TITLE, item.getTitle());
			cv.put(DatabaseOpenHelper.RECEIVER_TIME, // 受信日時に取得日をセット（一覧の降順で上に来る）
					System.currentTimeMillis());
			cv.put(DatabaseOpenHelper.SEND_NAME, item.getDetailUrl());
			cv.put(DatabaseOpenHelper.ACQUISITION_FLG, 1); // 取得フラグON
			cv.put(DatabaseOpenHelper.UPDATED_TIME, System.currentTimeMillis());
			database.replace(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
					null, cv);
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 未読メール確認
	 */
	public boolean hasUnreadAcquiredMail(String auth_code) {
		boolean ret = false;
		// The flag values 1 and 0 are formatted into the SQL as literals, and only auth_code is
		// bound. The method returns true when at least one mail is acquired, unread and not
		// deleted.
		String queryString = String.format(
				"SELECT * FROM %s WHERE %s=? AND %s=%s AND %s=%s AND %s=%s ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE,
				DatabaseOpenHelper.ACQUISITION_FLG, 1,
				DatabaseOpenHelper.READ_FLG, 0, DatabaseOpenHelper.DELETE_FLG,
				0);
		Cursor c = database.rawQuery(queryString, new String[] { auth_code });
		if (c.getCount() > 0) {
			ret = true;
		}
		c.close();
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 未読メールを既読にする
	 */
	public boolean markMailRead(String auth_code, String mail_id) {
		boolean ret = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseOpenHelper.READ_FLG, 1);
			// An update that matches no row does not throw, so an unknown mail also returns true.
			database.update(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME, cv,
					DatabaseOpenHelper.AUTH_CODE + "=? AND "
							+ DatabaseOpenHelper.MAIL_ID + "=? ", new String[] {
							auth_code, mail_id });
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * メール一覧を取得します。
	 */
	public ArrayList<MailItem> getAcquisitionMailList(String auth_code,
			String character_id) {
		ArrayList<MailItem> list = new ArrayList<MailItem>();
		// Lists acquired, non-deleted mails for one auth code and character, newest receiver_time
		// first. acquireMail and insertAcquiredMail set receiver_time to the acquisition moment,
		// so a re-acquired mail moves to the top.
		String queryString = String.format(
				"SELECT * FROM %s " + "WHERE %s=? AND %s=? " + "AND %s=%s "
						+ "AND %s=%s " + "ORDER BY %s DESC ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.CHARACTER_ID,
				DatabaseOpenHelper.ACQUISITION_FLG, 1,
				DatabaseOpenHelper.DELETE_FLG, 0,
				DatabaseOpenHelper.RECEIVER_TIME);
		log("getAcquisitionMailList_SQL：" + queryString);
		Cursor c = database.rawQuery(queryString, new String[] { auth_code,
				character_id });
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Positions 0 to 11 follow the mailbox create order in DatabaseOpenHelper, from id
			// through acquisition_flg; updated_time at 12 is not read. Adding or reordering
			// columns there shifts every one of these reads.
			long _id = c.getLong(0);
			String _auth_code = c.getString(1);
			String _mail_id = c.getString(2);
			String _character_id = c.getString(3);
			String _scenario_id = c.getString(4);
			String _adv_name = c.getString(5);
			String _mailtitle = c.getString(6);
			long _receivertime = c.getLong(7);
			String _sendname = c.getString(8);
			int _read_flg = c.getInt(9);
			int _delete_flag = c.getInt(10);
			int _acquisition_flg = c.getInt(11);

			MailItem item = new MailItem();
			// Fields are filled by the reverse of saveMailItem's mapping. read_flg, delete_flg and
			// acquisition_flg go into priority, mailType and attachmentCount.
			item.setServerId(Long.valueOf(_id));
			item.setMailId(_auth_code);
			item.setImageKeyName(_mail_id);
			item.setSender(_character_id);
			item.setSubject(_scenario_id);
			item.setBody(_adv_name);
			item.setTitle(_mailtitle);
			item.setReceivedTime(_receivertime);
			item.setDetailUrl(_sendname);
			item.setPriority(_read_flg);
			item.setMailType(_delete_flag);
			item.setAttachmentCount(_acquisition_flg);
			list.add(item);
		}
		c.close();
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 未読メール確認(キャラクター別)
	 */
	public boolean hasUnreadAcquiredMailForCharacter(String auth_code,
			String characterId) {
		boolean ret = false;
		// Same test as hasUnreadAcquiredMail, narrowed to one character_id.
		String queryString = String.format(
				"SELECT * FROM %s WHERE %s=? AND %s=? AND %s=%s AND %s=%s AND %s=%s ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE,
				DatabaseOpenHelper.CHARACTER_ID,
				DatabaseOpenHelper.ACQUISITION_FLG, 1,
				DatabaseOpenHelper.READ_FLG, 0, DatabaseOpenHelper.DELETE_FLG,
				0);
		Cursor c = database.rawQuery(queryString, new String[] { auth_code,
				characterId });
		if (c.getCount() > 0) {
			ret = true;
		}
		c.close();
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * メール取得_メール取得フラグ
	 */
	public boolean acquireMail(MailItem item) {
		boolean ret = true;
		try {
			// For an existing row only receiver_time and the three flags change, and the content
			// columns from the earlier save stay. A missing row is inserted in full by
			// insertAcquiredMail, whose boolean becomes the result.
			if (existsMail(item)) { // メール情報が存在する場合
				// 取得フラグを変更
				ContentValues cv = new ContentValues();
				cv.put(DatabaseOpenHelper.RECEIVER_TIME, // 受信日時に取得日をセット（一覧の降順で上に来る）
						System.currentTimeMillis());
				cv.put(DatabaseOpenHelper.ACQUISITION_FLG, 1); // 取得フラグON
				cv.put(DatabaseOpenHelper.READ_FLG, 0);// 未読にする
				cv.put(DatabaseOpenHelper.DELETE_FLG, 0);// 削除フラグOFF
				database.update(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
						cv, DatabaseOpenHelper.AUTH_CODE + "=? AND "
								+ DatabaseOpenHelper.MAIL_ID + "=? ",
						new String[] { item.getMailId(), item.getImageKeyName() });
			} else { // メール情報が存在しない場合新規作成
				ret = insertAcquiredMail(item);
			}
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * ユーザー同期用に取得済みメールの一覧を取得します。
	 */
	public ArrayList<MailItem> getAcquisitionMailListByUserSync(
			String auth_code, String character_id) {
		ArrayList<MailItem> list = new ArrayList<MailItem>();
		// Selects acquired mails of the auth code whether read or deleted, across all character
		// ids, ordered by character_id then mail_id; only auth_code is bound.
		String queryString = String.format(
				"SELECT * FROM %s " + "WHERE %s=? " + "AND %s=%s "
						+ "ORDER BY %s, %s ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE,
				DatabaseOpenHelper.ACQUISITION_FLG, 1,
				DatabaseOpenHelper.CHARACTER_ID, DatabaseOpenHelper.MAIL_ID);
		log("getAcquisitionMailListByUserSync_SQL：" + queryString);
		Cursor c = database
				.rawQuery(queryString, new String[] { auth_code });
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			long _id = c.getLong(0);
			String _auth_code = c.getString(1);
			String _mail_id = c.getString(2);
			String _character_id = c.getString(3);
			String _scenario_id = c.getString(4);
			String _adv_name = c.getString(5);
			String _mailtitle = c.getString(6);
			long _receivertime = c.getLong(7);
			String _sendname = c.getString(8);
			int _read_flg = c.getInt(9);
			int _delete_flag = c.getInt(10);
			int _acquisition_flg = c.getInt(11);

			MailItem item = new MailItem();
			item.setServerId(Long.valueOf(_id));
			item.setMailId(_auth_code);
			item.setImageKeyName(_mail_id);
			item.setSender(_character_id);
			item.setSubject(_scenario_id);
			item.setBody(_adv_name);
			item.setTitle(_mailtitle);
			item.setReceivedTime(_receivertime);
			item.setDetailUrl(_sendname);
			item.setPriority(_read_flg);
			item.setMailType(_delete_flag);
			item.setAttachmentCount(_acquisition_flg);
			list.add(item);
		}
		c.close();
		return list;
	}

	// //////////////////////////////////////////////////////////////////////

	public MailItem getMail(String auth_code, String mail_id) {
		// Never returns null: when no row matches, the caller gets this freshly constructed
		// MailItem with nothing set from the database.
		MailItem item = new MailItem();
		String queryString = String.format(
				"SELECT * FROM %s WHERE %s=? AND %s=? ",
				DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
				DatabaseOpenHelper.AUTH_CODE, DatabaseOpenHelper.MAIL_ID);
		Cursor c = database.rawQuery(queryString, new String[] { auth_code,
				mail_id });
		if (c.moveToFirst()) {
			long _id = c.getLong(0);
			String _auth_code = c.getString(1);
			String _mail_id = c.getString(2);
			String _character_id = c.getString(3);
			String _scenario_id = c.getString(4);
			String _adv_name = c.getString(5);
			String _mailtitle = c.getString(6);
			long _receivertime = c.getLong(7);
			String _sendname = c.getString(8);
			int _read_flg = c.getInt(9);
			int _delete_flag = c.getInt(10);
			int _acquisition_flg = c.getInt(11);

			item.setServerId(Long.valueOf(_id));
			item.setMailId(_auth_code);
			item.setImageKeyName(_mail_id);
			item.setSender(_character_id);
			item.setSubject(_scenario_id);
			item.setBody(_adv_name);
			item.setTitle(_mailtitle);
			item.setReceivedTime(_receivertime);
			item.setDetailUrl(_sendname);
			item.setPriority(_read_flg);
			item.setMailType(_delete_flag);
			item.setAttachmentCount(_acquisition_flg);

		}
		c.close();
		return item;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * メールを削除.<br>
	 * 
	 * 
	 * @return
	 */
	public boolean markMailDeleted(MailItem item) {
		boolean ret = true;
		try {
			// Only delete_flg becomes 1, so the row keeps its data and still counts in existsMail
			// and in the user-sync list. When no row exists nothing changes and the method returns
			// true.
			if (existsMail(item)) { // すでにレコードが存在する場合は更新する
				ContentValues cv = new ContentValues();
				cv.put(DatabaseOpenHelper.DELETE_FLG, 1);// 削除フラグON
				database.update(DatabaseOpenHelper.SCENARIO_MAILBOX_TABLENAME,
						cv, DatabaseOpenHelper.AUTH_CODE + "=? AND "
								+ DatabaseOpenHelper.MAIL_ID + "=? ",
						new String[] { item.getMailId(), item.getImageKeyName() });
			}
		} catch (Exception e) {
			ret = false;
			log(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	public List<String> getSendPrologueAuthCodes() {
		List<String> list = new ArrayList<String>();
		// Collects column 1 of every row in cursor order; unlike getSendScenarios, there is no
		// tableExists guard here.
		String queryString = String.format("SELECT * FROM %s",
				DatabaseOpenHelper.SEND_PROLOGUE_TABLENAME);
		Cursor c = database.rawQuery(queryString, null);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String auth_code = null;

			auth_code = c.getString(1);
			list.add(auth_code);
		}
		c.close();
		return list;

	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * シナリオ読了を登録します。<br>
	 * 読了状態(LoadDataManagerのシナリオ)を含むユーザーデータを保存します。
	 */
	public boolean putScenarioReadend(String auth_code, String scenario_id) {
		// Saves through UserDataManager.syncUserData for this auth code and returns true whatever
		// that call does.
		new UserDataManager(auth_code).syncUserData();
		return true;
	}

	/**
	 * スチル獲得(解放)を登録します。<br>
	 * 解放状態(LoadDataManagerのスチル)を含むユーザーデータを保存します。
	 */
	public boolean putStillUnlock(String auth_code, String still_id) {
		// Same save-and-return-true path as putScenarioReadend.
		new UserDataManager(auth_code).syncUserData();
		return true;
	}

	/**
	 * 共通プロローグの読了を登録します。<br>
	 */
	public boolean setPrologueReadend(String prologue_id) {
		// The common prologue is set on LoadDataManager before the sync so the saved user data
		// includes it. The auth code comes from SgpAppBean through the context saved by
		// openDatabase.
		LoadDataManager.getInstance().setCommonPrologue(1);
		new UserDataManager(SgpAppBean.getInstance(context).getAuthCode()).syncUserData();
		return true;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * テーブルを削除します。<br>
	 * 
	 * @param tableName
	 * @return
	 */
	public boolean dropTable(String tableName) {
		boolean ret = true;
		// Returns false both when the table is absent and when the DROP fails. tableName is
		// formatted straight into the SQL, so it must be a bare table name.
		if (tableExists(tableName)) {
			try {
				String dropString = String.format("drop table %s", tableName);
				database.execSQL(dropString);
			} catch (Exception e) {
				ret = false;
				log(e.getMessage());
				e.printStackTrace();
			}
		} else {
			ret = false;
		}
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 指定したテーブルが存在するか
	 */
	public boolean tableExists(String tableName) {
		boolean ret = false;
		// Goes through getInstance rather than this, which is the same object whenever the manager
		// came from initialize. The match is exact and case-sensitive, so "Send_Stills" does not
		// match "send_stills".
		List<String> list = getInstance().getTableNames();

		for (String name : list) {
			if (name.equals(tableName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
