/*
 * Opens scenario SQLite files read-only, either from a given path or from a file name resolved
 * under the app's files directory in a prologue folder. onCreate and onUpgrade do nothing, so the
 * helper is used only for its open methods. Open failures are logged through the shared SgpAppBean
 * logger rather than thrown.
 */
package com.solrodex.smap.scenario.novels.core;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrodex.sgp.SgpAppBean;

public class DatabaseScenarioHelper extends SQLiteOpenHelper {
	private SQLiteDatabase database;
	private SgpAppBean appBean = null;
	private Context context = null;
	public DatabaseScenarioHelper(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		appBean = SgpAppBean.getInstance(this.context);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	/**
	 * sqliteデータベース(シナリオ)を開く
	 * @return database オープンに成功した場合
	 * @return null オープンに失敗した場合
	 */
	public SQLiteDatabase openDatabase(String path)throws SQLException {
		try {
			// On success the database is also kept in the field. A SQLiteException is caught and
			// its message logged, and the field's current value is returned; that value is null
			// when nothing was opened.
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e) {
            if (null != database) {
                database.close();
            }
            appBean.getLogger().log("DatabaseScenarioHelper", e.getMessage());
		}
		return database;
	}

	/**
	 * sqliteデータベース(プロローグ用)を開く
	 * @return database オープンに成功した場合
	 * @return null オープンに失敗した場合
	 */
	public SQLiteDatabase openPrologueDatabase(String path)throws SQLException {
		try {
			// For path "a.db" the file opened is <filesDir>/prologue/a.db.
			String dbPath = context.getFilesDir().getAbsolutePath()+"/prologue/"+path; 
			database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e) {
            if (null != database) {
                database.close();
            }
            appBean.getLogger().log("DatabaseScenarioHelper", e.getMessage());
		}
		return database;
	}
}
