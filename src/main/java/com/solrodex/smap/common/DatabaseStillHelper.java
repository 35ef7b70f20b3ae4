/*
 * Opens an existing SQLite database file read-only by its path, apart from the name-based
 * SQLiteOpenHelper machinery, whose onCreate and onUpgrade hooks here do nothing.
 */
package com.solrodex.smap.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrodex.sgp.SgpAppBean;

/**
 * スチルDBヘルパークラス
 * 
 * 
 */
public class DatabaseStillHelper extends SQLiteOpenHelper {
	// //////////////////////////////////////////////////////////////////////

	private SgpAppBean appBean = null;
	private Context context = null;
	private SQLiteDatabase database;

	// //////////////////////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public DatabaseStillHelper(Context context, String databaseName) {
		super(context, databaseName, null, 1);
		this.context = context;
		appBean = SgpAppBean.getInstance(this.context);
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * 指定したパスのデータベースを読み取り専用で開きます。<br>
	 */
	public SQLiteDatabase openDatabase(String filename) throws SQLException {
		try {
			// OPEN_READONLY opens the file at that path without creating it, so a missing or
			// unreadable file raises SQLiteException. That exception is logged through
			// SgpAppBean's config, and the field is returned, which is null if no earlier call
			// succeeded.
			database = SQLiteDatabase.openDatabase(filename, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			if (database != null)
				database.close();
			appBean.getConfig().log("DatabaseStillHelper", e.getMessage());
		}
		return database;
	}

	// //////////////////////////////////////////////////////////////////////

	/**
	 * データベースが存在しない場合に呼び出されます。<br>
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * データベースのバージョンアップ時に呼び出されます。<br>
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
