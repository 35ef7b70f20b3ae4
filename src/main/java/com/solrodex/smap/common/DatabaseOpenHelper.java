/*
 * Defines the main SQLite database schema. The table and column-name constants are what
 * DatabaseManager builds its SQL from, and onCreate creates the metadata cache, user-data cache,
 * scenario mailbox, download timestamp and incentive tables the first time the file is opened. The
 * file name comes from the "db_name" value in SgpConfig, and the schema version is fixed at 1.
 * Column order in onCreate matters because DatabaseManager reads mailbox and incentive rows by
 * position, and the UNIQUE constraints decide which rows its replace calls overwrite.
 */
package com.solrodex.smap.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrodex.sgp.SgpConfig;

/**
 * データベースに関するヘルパークラスです。<br>
 * 
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	// //////////////////////////////////////////////////////////////////////

	private Context context = null;

	// //////////////////////////////////////////////////////////////////////

	// YYYY_SERIAL_ID
	private static final String YYYY_SERIAL_ID = "id";
	// AUTH_CODE
	static final String AUTH_CODE = "auth_code";
	// KEY
	static final String KEY = "key";
	// VALUE
	static final String VALUE = "value";
	// UPDATED_TIME
	static final String UPDATED_TIME = "updated_time";
	// METADATA_CACHE
	static final String METADATA_TABLENAME = "metadata_cache";
	// USERDATA_SYNC
	static final String USERDATA_TABLENAME = "userdata_sync";

	// サーバーからの取得情報
	// METADATA
	static final String METADATA_VALUE = "value";
	// USERDATA
	static final String USERDATA_VALUE = "value";

	// //////////////////////////////////////////////////////////////////////

	// MAIL_BOX
	static final String SCENARIO_MAILBOX_TABLENAME = "scenario_mailbox"; // テーブル名
	// MAIL_ID
	static final String MAIL_ID = "mail_id"; // mail
	// CHARACTER_ID
	static final String CHARACTER_ID = "character_id";
	// SCENARIO_ID
	static final String SCENARIO_ID = "scenario_id";
	// ADV_NAME
	static final String ADV_NAME = "adv_name";
	// TITLE
	static final String TITLE = "mail_title";
	// RECEIVER_TIME
	static final String RECEIVER_TIME = "receiver_time";
	// SEND_NAME
	static final String SEND_NAME = "send_name";
	// READ_FLG
	static final String READ_FLG = "read_flg";
	// DELETE_FLG
	static final String DELETE_FLG = "delete_flg";
	// ACQUISITION_FLG
	static final String ACQUISITION_FLG = "acquisition_flg";

	// //////////////////////////////////////////////////////////////////////

	// download modified
	static final String DOWNLOAD_TABLENAME = "download_modified";
	/**
	 * productId is UNIQUE in download_modified, so each product keeps a single lastModified value.
	 */
	static final String PRODUCT_ID = "productId";
	static final String LAST_MODIFIED = "lastModified";

	// //////////////////////////////////////////////////////////////////////

	// Incentive
	static final String SEND_INCENTIVE_TABLENAME = "send_incentive";
	/**
	 * term_id and event_type join auth_code in the UNIQUE key of send_incentive; check_date is the
	 * only other data column.
	 */
	static final String TERM_ID = "term_id";
	static final String EVENT_TYPE = "event_type";
	static final String CHECK_DATE = "check_date";

	// //////////////////////////////////////////////////////////////////////

	// 送信待ちテーブル
	static final String SEND_PROLOGUE_TABLENAME = "send_prologue";
	/**
	 * onCreate below creates none of these three tables, so DatabaseManager checks tableExists
	 * before reading send_scenarios and send_stills.
	 */
	static final String SEND_SCENARIO_TABLENAME = "send_scenarios";
	static final String SEND_STILL_TABLENAME = "send_stills";
	static final String STILL_ID = "still_id";

	// //////////////////////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 */
	public DatabaseOpenHelper(Context context) {
		// With version 1 and an empty onUpgrade, an existing file is opened as it is, and onCreate
		// runs only for a new file.
		super(context, SgpConfig.getInstance(context).getValue("db_name"), null, 1);
		this.context = context;
	}

	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(SQLiteDatabase db) {
		SgpConfig ConfigBean = SgpConfig.getInstance(this.context);
		// All five CREATE TABLE statements share one transaction. If any one throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back those already run, so
		// none of the tables remain. The exception is logged and not rethrown.
		db.beginTransaction();
		try {
			StringBuilder sb = null;
			String sqlStr = null;

			// メタデータキャッシュ
			sb = new StringBuilder();
			sb.append("create table " + METADATA_TABLENAME + "( ");
			// Each table gets an AUTOINCREMENT integer id, so ids are not reused even after
			// replace deletes and reinserts a row.
			sb.append(YYYY_SERIAL_ID + " integer primary key autoincrement, ");
			sb.append(AUTH_CODE + " text not null, ");
			sb.append(KEY + " text not null, ");
			sb.append(VALUE + " text, ");
			sb.append(UPDATED_TIME + " integer not null, ");
			// UNIQUE(auth_code, key) is what makes DatabaseManager's replace overwrite an existing
			// key for the same auth code instead of adding a duplicate.
			sb.append(" UNIQUE(" + AUTH_CODE + ", " + KEY + ") )");

			sqlStr = sb.toString();
			ConfigBean.log("DatabaseOpenHelper", "SQL_metadata_cache [ " + sqlStr
					+ " ]");
			db.execSQL(sqlStr);

			// ユーザデータキャッシュ
			sb = new StringBuilder();
			sb.append("create table " + USERDATA_TABLENAME + "( ");
			sb.append(YYYY_SERIAL_ID + " integer primary key autoincrement, ");
			sb.append(AUTH_CODE + " text not null, ");
			sb.append(KEY + " text not null, ");
			sb.append(VALUE + " text, ");
			sb.append(UPDATED_TIME + " integer not null, ");
			sb.append(" UNIQUE(" + AUTH_CODE + ", " + KEY + ") )");

			sqlStr = sb.toString();
			ConfigBean.log("DatabaseOpenHelper", "SQL_userdata_sync [ " + sqlStr
					+ " ]");
			db.execSQL(sqlStr);

			// メールボックス
			sb = new StringBuilder();
			// This column order is the positional order used by getMail and the mailbox list
			// readers, from 0 for id to 11 for acquisition_flg.
			sb.append("create table " + SCENARIO_MAILBOX_TABLENAME + "( ");
			sb.append(YYYY_SERIAL_ID + " integer primary key autoincrement, ");
			sb.append(AUTH_CODE + " text not null, ");
			sb.append(MAIL_ID + " text not null, ");
			sb.append(CHARACTER_ID + " text not null, ");
			sb.append(SCENARIO_ID + " text not null, ");
			sb.append(ADV_NAME + " text not null, ");
			sb.append(TITLE + " text, ");
			sb.append(RECEIVER_TIME + " integer, ");
			sb.append(SEND_NAME + " text, ");
			// The three flags default to 0, which is the value rows get when they are inserted or
			// replaced without them.
			sb.append(READ_FLG + " integer DEFAULT 0, ");
			sb.append(DELETE_FLG + " integer DEFAULT  0, ");
			sb.append(ACQUISITION_FLG + " integer DEFAULT  0, ");
			sb.append(UPDATED_TIME + " integer not null, ");
			// UNIQUE(auth_code, mail_id) is the key that existsMail looks up and that replace
			// overwrites on.
			sb.append(" UNIQUE(" + AUTH_CODE + ", " + MAIL_ID + ") )");

			sqlStr = sb.toString();
			ConfigBean.log("DatabaseOpenHelper", "SQL_scenario_mailbox [ "
					+ sqlStr + " ]");
			db.execSQL(sqlStr);

			// download_modified
			sb = new StringBuilder();
			sb.append("create table " + DOWNLOAD_TABLENAME + "( ");
			sb.append(YYYY_SERIAL_ID + " integer primary key autoincrement, ");
			sb.append(PRODUCT_ID + " text not null, ");
			sb.append(LAST_MODIFIED + " integer not null, ");
			sb.append(UPDATED_TIME + " integer not null, ");
			sb.append(" UNIQUE(" + PRODUCT_ID + ") )");
			sqlStr = sb.toString();
			db.execSQL(sqlStr);

			// send_incentive
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("create table " + SEND_INCENTIVE_TABLENAME + "( ");
			sbuf.append(YYYY_SERIAL_ID + " integer primary key autoincrement, ");
			sbuf.append(AUTH_CODE + " text not null, ");
			sbuf.append(TERM_ID + " text not null, ");
			sbuf.append(EVENT_TYPE + " text not null, ");
			sbuf.append(CHECK_DATE + " integer not null, ");
			// The key spans all three columns, so the same term with a different event type is a
			// separate row.
			sbuf.append(" UNIQUE(" + AUTH_CODE + ", " + TERM_ID + ", "
					+ EVENT_TYPE + ") )");
			sqlStr = sbuf.toString();
			ConfigBean.log("DatabaseOpenHelper", "SQL_send_incentive [ "
					+ sqlStr + " ]");
			db.execSQL(sqlStr);

			// //////////////////////////////////////////////////////////////////////

			// setTransactionSuccessful は endTransaction の前に呼び出す必要あり。
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			ConfigBean.log("DatabaseOpenHelper", e.getMessage());
		} finally {
			db.endTransaction();
			// Runs in finally, so this summary is logged even when creation failed and was rolled
			// back.
			ConfigBean.log(
					"DatabaseOpenHelper",
					METADATA_TABLENAME
							+ " , "
							+ USERDATA_TABLENAME
							+ " , "
							+ SCENARIO_MAILBOX_TABLENAME
							+ " , "
							+ DOWNLOAD_TABLENAME
							+ " , "
							+ SEND_INCENTIVE_TABLENAME
							+ " , " + "を作成");
		}
	}

	/**
	 * データベースのバージョンアップ時に呼び出されます。<br>
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
