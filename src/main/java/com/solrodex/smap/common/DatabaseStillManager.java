/*
 * Keeps one shared open SQLite database of stored stills, set up by create and reached through
 * getInstance; the listing methods need create to have run first, and close clears the shared
 * instance. Each listing method queries a table and takes the first column of each row as a name.
 * It writes the second column's bytes into a stillCache folder under the app cache directory and
 * makes a thumbnail when that write reports success. Read errors are logged rather than thrown.
 */
package com.solrodex.smap.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseStillManager {
	private static DatabaseStillManager instance = null;
	private DatabaseStillHelper helper;
	private SQLiteDatabase database;
	private SgpAppBean appBean = null;
	private Context context = null;

	private DatabaseStillManager() {
	}

	/**
	 * The instance is assigned before open runs, so if open throws, getInstance still returns this
	 * manager with no usable database.
	 */
	public static void create(Context context, String still_db_file) {
		instance = new DatabaseStillManager();
		instance.open(context, still_db_file);
	}

	public static DatabaseStillManager getInstance() {
		return instance;
	}

	/**
	 * The shared instance is cleared before the database closes, so getInstance returns null
	 * afterward.
	 */
	public void close() {
		instance = null;
		if (this.database != null) {
			this.database.close();
		}
	}

	public void open(Context context, String dbName) throws SQLException {
		try {
			this.context = context;
			appBean = SgpAppBean.getInstance(context);
			helper = new DatabaseStillHelper(context, dbName);
			this.database = this.helper.openDatabase(dbName);
			if (database == null) {
				throw new SQLException();
			}
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * Matches only names starting with ev or cv; SQLite LIKE ignores ASCII case, so EV1 also
	 * matches. Returns null if the query fails before the list is built, or the names read so far
	 * if a later row fails.
	 */
	public List<String> listFileNames() {
		Cursor cursor = null;
		List<String> list = null;
		try {
			cursor = database.rawQuery(
					"select * from file where name like 'ev%' or name like 'cv%'",
					null);
			cursor.moveToFirst();
			list = new ArrayList<String>();
			String fileName = null;
			while (!cursor.isAfterLast()) {
				// Relies on select * yielding the name first and the image bytes second.
				fileName = cursor.getString(0);
				list.add(fileName);
				byte[] blob = cursor.getBlob(1);
				// Write the stored image data to the still cache directory
				if (FileUtils.writeBytesToFile(blob, fileName, context.getCacheDir()
						.getAbsolutePath() + "/stillCache/", context)) {
					FileUtils.createThumbnail(context, fileName);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			appBean.getLogger().error("DatabaseStillManager", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same flow as listFileNames, but over every album row with no name filter.
	 */
	public List<String> listAlbumNames() {
		Cursor cursor = null;
		List<String> list = null;
		try {
			cursor = database.rawQuery("select * from album", null);
			cursor.moveToFirst();
			list = new ArrayList<String>();
			String fileName = null;
			while (!cursor.isAfterLast()) {
				fileName = cursor.getString(0);
				list.add(fileName);
				byte[] blob = cursor.getBlob(1);
				// Write the stored image data to the still cache directory
				if (FileUtils.writeBytesToFile(blob, fileName, context.getCacheDir()
						.getAbsolutePath() + "/stillCache/", context)) {
					FileUtils.createThumbnail(context, fileName);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			appBean.getLogger().error("DatabaseStillManager", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
