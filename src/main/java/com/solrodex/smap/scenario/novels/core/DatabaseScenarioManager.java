/*
 * Holds one process-wide, read-only scenario database and reads named entries from its file table,
 * where data blobs are keyed by name, and from its meta table. Each init method replaces the
 * singleton and opens a database from a given path, from a path stored in preferences, or from the
 * prologue folder. getInstance returns null before any init and after release. The readers assume
 * an open database, and fillMailItem relies on parseMailAttributes to pull attributes out of MAIL
 * tag lines.
 */
package com.solrodex.smap.scenario.novels.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * シナリオ用SQLiteデータベースのラッパークラス<br>
 * SQLiteOpenHelperを継承したクラスで<br>
 * データベースを操作します<br>
 */
public class DatabaseScenarioManager {
	/**
	 * Replaced by each init method and cleared by release.
	 */
	private static DatabaseScenarioManager instance = null;
	/**
	 * Key looked up in the meta table by readStartIndex.
	 */
	private final String startIndexKey = "startindex";
	private DatabaseScenarioHelper helper;
	private SQLiteDatabase database;
	/**
	 * Kept from the last open call so extractFileData can pass it to FileUtils.saveSoundFile.
	 */
	private Context context = null;
	private DatabaseScenarioManager() {
	}
	/**
	 * 初期化
	 * @param context
	 */
	public static void initDefault(Context context) {
		instance = new DatabaseScenarioManager();
		instance.openScenarioDatabase(context);
	}
    
	/**
	 * 指定パスdb初期化
	 * @param context
	 */
	public static void initWithPath(Context context, String path) {
		instance = new DatabaseScenarioManager();
		instance.openWithPath(context, path);
	}

	/**
	 * 
	 * @return インスタンス
	 */
	public static DatabaseScenarioManager getInstance() {
		return instance;
	} 
	/**
	 * プロローグ初期化
	 * @param context
	 */
	public static void initPrologue(Context context) {
		instance = new DatabaseScenarioManager();
		instance.openPrologueDatabase(context);
	}
	
	/**
	 * Returns an empty map unless the first tag name after '<' is MAIL, compared without case.
	 * Attributes must be upper-case, preceded by a space and double-quoted. Each pattern takes its
	 * first match non-greedily, and a missing attribute leaves its key out. For <MAIL MAILID="m1"
	 * SRC="a.png" TEXT="hi"> the map holds MAILID=m1, SRC=a.png and TEXT=hi.
	 */
	public static HashMap<String, String> parseMailAttributes(String adv_text)
	{
		HashMap<String, String> hmap = new HashMap<String, String>();
		
        // Captures the characters after '<' and any spaces, up to a quote, angle bracket or space,
        // which is the tag name.
        Pattern p_tag_pattern = Pattern.compile("<[ ]*([^\"'<> ]*)");
        Pattern p_mailid_pattern = Pattern.compile(" MAILID=\"(.*?)\"");
        Pattern p_image_pattern = Pattern.compile(" SRC=\"(.*?)\"");
        Pattern p_title_pattern = Pattern.compile(" NAME=\"(.*?)\"");
        Pattern p_footer_pattern = Pattern.compile(" TITLE=\"(.*?)\"");
        Pattern p_note_pattern = Pattern.compile(" TEXT=\"(.*?)\"");

        String tag_str = "";
        
		Matcher m = p_tag_pattern.matcher(adv_text);
        if (m.find()) {
        	tag_str = m.group(1);
        }
        if ("MAIL".equalsIgnoreCase(tag_str)) {
        	m = p_mailid_pattern.matcher(adv_text);
        	if (m.find()) {
                hmap.put("MAILID", m.group(1).toString());
        	}
        	m = p_image_pattern.matcher(adv_text);
        	if (m.find()) {
                hmap.put("SRC", m.group(1).toString());
        	}
        	m = p_title_pattern.matcher(adv_text);
        	if (m.find()) {
                hmap.put("NAME", m.group(1).toString());
        	}
        	m = p_footer_pattern.matcher(adv_text);
        	if (m.find()) {
                hmap.put("TITLE", m.group(1).toString());
        	}
        	m = p_note_pattern.matcher(adv_text);
        	if (m.find()) {
                hmap.put("TEXT", m.group(1).toString());
        	}
        }
        return hmap;
	}
	
	/**
	 * データベースからイメージを読み込む
	 * @param scenarioKey
	 * @return　ヒットした場合はイメージ、失敗した場合はnull
	 */
	public Bitmap loadScaledBitmap(String scenarioKey, float scale) {
		Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		byte[] data;
		String query = String.format("SELECT %s FROM %s WHERE %s = ?"
								,"data", "file", "name");
		// Returns null when no row has this name or when the blob cannot be decoded. A scale of 1
		// keeps the decoded size; otherwise, for example, 640x480 at 0.5 becomes 320x240.
		Cursor cursor = database.rawQuery(query, new String[] {scenarioKey});
		if (cursor.moveToFirst()) {
			data = cursor.getBlob(0);
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (scale!=1f) { 
				if (bitmap!=null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
				}
				}
			System.gc();
		}
		cursor.close();
		return bitmap;
	}

	/**
	 * メールアイテムにデータベースから読み込んだ情報を適用する
	 * @param mailItem
	 * @return　ヒットした場合はセットされたアイテム、失敗した場合は入力されたアイテム
	 */
	public MailItem fillMailItem(MailItem mailItem) {
		String query = String.format("select %s from %s where %s = ?"
								,"data", "file", "name");
		// The mail item's body names the file entry whose text is searched.
		String[] args = {mailItem.getBody()};
		Cursor cursor = database.rawQuery(query, args);
		String line;
		if (cursor.moveToFirst())
		{
			byte[] blob = cursor.getBlob(0);

			// Decodes the blob as UTF-8 and scans it line by line. indexOf("MAIL") is only a cheap
			// filter, and parseMailAttributes returns nothing for lines whose tag is not MAIL.
			String[] splitData = EncodingUtils.getString(blob, "UTF-8").split("\n");
			for (int i = 0; i < splitData.length; i++) {
				line = splitData[i];
				if (line.indexOf("MAIL")!=-1) {
					HashMap<String, String> hashMap = parseMailAttributes(line);
					// Only the first line whose MAILID equals the item's image key name is
					// applied: NAME becomes the footer, TEXT becomes the note with each <BR>
					// turned into a newline, and SRC becomes the image URL. If nothing matches,
					// the item comes back unchanged.
					if (hashMap.get("MAILID") != null && hashMap.get("MAILID").equals(mailItem.getImageKeyName())) {
						mailItem.setFooter(hashMap.get("NAME"));
						mailItem.setNote(hashMap.get("TEXT") != null ? hashMap.get("TEXT").replaceAll("<BR>", "\n") : null);
						mailItem.setImageUrl(hashMap.get("SRC"));
						break;
					}
				}
			}
		}
		cursor.close();
		return mailItem;
	}

	/**
	 * テキストファイルを読み込む
	 * @param fileName
	 * @return　読み込まれたテキスト
	 */
	public String readFileText(String fileName) {
		// Returns the data column as a string, or null when no entry has this name.
		String text=null;
		String query = String.format("select %s from %s where %s = ?","data", "file", "name");
		String[] args = {fileName};
		Cursor cursor = database.rawQuery(query, args);
		if(cursor.moveToFirst())
		{
			text = cursor.getString(0);
		}
		cursor.close();
		return text;
	}

	/**
	 * データベースから画像データを読み込む
	 * @param scenarioKey
	 * @return 画像データ、(fitでない場合)offset_x、offset_y のリスト
	 */
	public ArrayList<Object> loadFittedImage(String scenarioKey, boolean flip, boolean fit) {
		// The list is empty when no entry matches. It holds just the bitmap when fit is true, and
		// otherwise the bitmap followed by integer x and y offsets.
		ArrayList<Object> ret = new ArrayList<Object>();
		GlobalPreferences pref= GlobalPreferences.getInstance();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		byte[] data;
		String query = String.format("SELECT %s FROM %s WHERE %s = ?"
								,"data", "file", "name");		
		Cursor cursor = database.rawQuery(query, new String[] {scenarioKey});
		if (cursor.moveToFirst()) {
			data = cursor.getBlob(0);
	        Bitmap origBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	        // 画面幅に合わせ、高さが足りない場合は画面の高さに合わせる
	        float scale = (float)pref.getEndScenarioCount() / (float)origBitmap.getWidth();
	        // Scales to the getEndScenarioCount() width; if the height would then fall short of
	        // getStillCount(), it scales to that height instead, so the result covers both. For
	        // targets 480x800 and a 640x480 image, 0.75 gives height 360, which is short, so scale
	        // becomes 800/480 ≈ 1.667.
	        if (origBitmap.getHeight()*scale < pref.getStillCount()) scale = (float)pref.getStillCount() / (float)origBitmap.getHeight();
	        Matrix mat = new Matrix(); 
	        mat.postScale(scale, scale);
	        if (flip) {
	        	// preScale puts the mirror before the scaling, flipping the image horizontally.
	        	mat.preScale(-1, 1);
	        }
	        
	        // Overflow beyond the targets, in scaled pixels; in the example xDiff ≈ 586.7 and
	        // yDiff is 0.
	        float xDiff = (origBitmap.getWidth() * scale - pref.getEndScenarioCount());
	        float yDiff = (origBitmap.getHeight() * scale - pref.getStillCount());
	        
	        // 画像の切り抜き
	        if (fit) {
	        	// With fit, half the overflow is converted back to source pixels for the crop:
	        	// (int)(586.7 / 1.667) / 2 = 176. Without fit, the offsets are handed to the
	        	// caller in scaled pixels: (int)586.7 / 2 = 293, and 0.
	        	ret.add(FileUtils.cropBitmap(origBitmap, mat, (int)(xDiff / scale) / 2, (int)(yDiff / scale) / 2));
	        } else {
	        	ret.add(FileUtils.cropBitmap(origBitmap, mat, 0, 0));
	        	ret.add((int)xDiff / 2);
	        	ret.add((int)yDiff / 2);
	        }
	        
	        // The original is recycled only when cropBitmap returned a different bitmap, so the
	        // returned image stays usable.
	        if (origBitmap!=null && origBitmap != ret.get(0)) {
	        	origBitmap.recycle();
	        }
			System.gc();
		}
		cursor.close();
		return ret;
	}

	/**
	 * リソースの解放<br>
	 * シナリオ終了時に呼び出す<br>
	 */
	public void release() {
		// Clears the singleton first so getInstance returns null afterwards. The field is nulled
		// after closing, so a repeated call does nothing more.
		instance = null;
		if (database != null) {
			database.close();
			database = null;
		}
	}	
	/**
	 * Same query and result as readFileText.
	 */
	public String readFileData(String fileName) {
		String text=null;
		String query = String.format("select %s from %s where %s = ?","data", "file", "name");
		String[] args = {fileName};
		Cursor cursor = database.rawQuery(query, args);
		if(cursor.moveToFirst())
		{
			text = cursor.getString(0);
		} 	

		cursor.close();
		return text;
	}

	/**
	 * sqliteデータベースを指定パスで開く
	 * @throws SQLException オープンに失敗した場合
	 */
	public void openWithPath(Context context, String path) {
		try {
			this.context = context;
			helper = new DatabaseScenarioHelper(context, path);
			database = helper.openDatabase(path);
			if(database == null) {
				// The helper logs open errors and returns null instead of throwing, so a null
				// result is turned into an SQLException here; the catch rethrows it unchanged to
				// the caller.
				throw new SQLException();
			}
		} catch( SQLException e ) {
			throw e;
		}
	}	

	/**
	 * metaテーブルより開始インデックスを読み込む<br>
	 *@return 検索された開始インデックス
	 */
	public String readStartIndex() {
		String scenarioKey = null;
		// Reads the name column of the meta row whose key is "startindex", or null if that row is
		// absent.
		String query = String.format("select %s from %s where %s = ?","name", "meta", "key");
		String[] args = {startIndexKey};
		Cursor cursor = database.rawQuery(query, args);
		if(cursor.moveToFirst())
		{
			scenarioKey = cursor.getString(0);
		}
		cursor.close();			
		return scenarioKey;
	}

	/**
	 * sqliteデータベースを開く<br>
	 * @throws SQLException オープンに失敗した場合<br>
	 */
	public void openScenarioDatabase(Context context) {
		try {
			this.context = context;
			// The database path comes from the preferences entry under nowDbFilePathKey and also
			// names the helper.
			String path = GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowDbFilePathKey);
			helper = new DatabaseScenarioHelper(context, path);
			database = helper.openDatabase(path);
			if(database == null) {
				throw new SQLException();
			}
		} catch( SQLException e ) {
			throw e;
		}
	}   
  
	public List<String> listAdvScenarios() {
		List<String> ret = new ArrayList<String>();
		// Collects each file-table name ending in .adv, sorted ascending. SQLite LIKE ignores case
		// for ASCII letters, and no match gives an empty list.
		String query = String.format("select %s from %s where %s like ? order by name asc","name", "file", "name");
		String[] args = {"%.adv"};
		Cursor cursor = database.rawQuery(query, args);
		while(cursor.moveToNext()) {
			ret.add(cursor.getString(0));
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * プロローグsqliteデータベースを開く<br>
	 *@throws SQLException オープンに失敗した場合<br>
	 */
	public void openPrologueDatabase(Context context) {
		try {
			this.context = context;
			// Only a file name is stored in preferences; the helper resolves it inside the
			// prologue folder.
			String fileName = GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowDbFileNameKey);
			helper = new DatabaseScenarioHelper(context, fileName);
			database = helper.openPrologueDatabase(fileName);
			if(database == null) {
				throw new SQLException();
			}
		} catch( SQLException e ) {
			throw e;
		}
	}
	
	public boolean extractFileData(String mediaKeyName) {
		String query = String.format("select %s from %s where %s = ?","data", "file", "name");
		String[] args = {mediaKeyName};
		byte[] d = null;
		boolean result = false;
		
		Cursor cursor = null;
		// Any exception from the query is swallowed and the cursor is still closed, so a failed or
		// empty lookup returns false.
		try {
			cursor = database.rawQuery(query, args);

			if(cursor.moveToFirst()) {
				d = cursor.getBlob(0);
			} 	
		}
		catch (Exception e) {
		
		}
		finally {
			if (cursor!=null) {
				cursor.close();	
			}
		}
		
		if (null!=d) {
			// The result is whatever saveSoundFile returns for the blob saved under the entry's
			// name, using the context from the last open call.
			result = FileUtils.saveSoundFile(d, mediaKeyName, context);
		}
		
		return result;
	}
}
