package com.solrodex.smap.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.MetaDataCacheItem;
import com.solrodex.smap.scenario.StartActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ファイルに関するユーティリティクラス。
 * 
 */
public final class FileUtils {
	private static final String TAG = "FileUtils";
	
	private FileUtils() { }

	/**
	 * 指定したファイルパスからスケーリングした画像を読み込んでBitmapで返す
	 * @param c 
	 * @param fileName ファイル名
	 * @param filePath ファイルパス
	 */
	public static Bitmap readScaledBitmap(Context c,String fileName,String filePath) {
		
		Bitmap bitmap = null;
		if ((fileName == null) || (fileName.length() == 0)) {
			// ファイル名が未指定の場合
			return bitmap;
		}
		File fileDir = new File(filePath);
        if (!fileDir.exists()) {
        	// ディレクトリがない場合戻る
        	return bitmap;
       	}
        File file = new File(fileDir, fileName);
		if (!file.exists()) {
			// ファイルがない場合戻る
			return bitmap;
		}
		InputStream in = null;
		try {
			int width = SgpUtility.getScreenWidth(c);
			int height = SgpUtility.getScreenHeight(c);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath + fileName, options);
			options.inSampleSize = Math.max(options.outWidth / width, options.outHeight / height);
			options.inPurgeable= true;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath + fileName, options);
			if (bitmap == null) {
				return bitmap;
			}
			final int bmpWidth = bitmap.getWidth();
			final int bmpHeight = bitmap.getHeight();
			float hScale = (float) width / bmpWidth;
			float vScale = (float) height / bmpHeight;
			float scale = hScale;

			// スケールを設定
			if (hScale < vScale) {
				scale = hScale;
			} else {
				scale = vScale;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap,
					0, 0, bmpWidth,bmpHeight,
					matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static Bitmap createBitmapSafely(Bitmap source, int x, int y, int width, int height,
			Matrix m, boolean filter) {

		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(source, x, y, width, height, m, filter);
		} catch (java.lang.OutOfMemoryError e) {
			try {
				System.gc();
				result = Bitmap.createBitmap(source, x, y, width, height, m, filter);
			} catch (java.lang.OutOfMemoryError e2) {
				result  = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
				SgpConfig.getInstance(GlobalPreferences.getInstance().getContext()).logError(TAG,"OutOfMemoryError : readScreenViewBitmapResize()");

				Activity activity = StartActivity.setupHeader();

				Intent intent = new Intent(activity.getApplicationContext(), MyPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		return result;
	}

	public static Bitmap cropBitmap(Bitmap bitmap, Matrix m, int leftSize, int topSize) {
		Bitmap retBitmap = createBitmapSafely(bitmap, leftSize, topSize, bitmap.getWidth() - leftSize, bitmap.getHeight() - topSize, m, true);
		return retBitmap;
	}
	
	/**
	 * 指定したファイルパスから画像を読み込んでBitmapで返す
	 * @param fileName ファイル名
	 * @param filePath ファイルパス
	 */
	public static Bitmap loadBitmap(String fileName, String filePath) {
		Bitmap bitmap = null;
		File dirFile = new File(filePath);
		if(dirFile.exists()){
			File file = new File(dirFile, fileName);
			if(file.exists()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				InputStream in = null;
				try {
					in = new FileInputStream(file); 
					bitmap = BitmapFactory.decodeStream(in, null, opt);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if (in!=null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bitmap;
	}
	
	public static String readFileAsString(File file){
		
		String ret = "";
		
		try {
			FileInputStream input = new FileInputStream(file);
		
	        int size = input.available(); 
	        byte[] buffer = new byte[size]; 
	        input.read(buffer); 
	        input.close();
	        ret = new String(buffer); 
		
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return ret;
	}
	
	/**
	 * filesDirを再作成する。
	 * フォルダが存在した場合は削除してから再作成する。
	 * @param context
	 */
	public static void resetFilesDir(Context context) {
		File appDownloadFile = context.getFilesDir();
		if (appDownloadFile.exists()) {
			appDownloadFile.delete();
			appDownloadFile.mkdir();
		}else{
			appDownloadFile.mkdir();
		}
	}
	
	public interface OnFileMoveListener{
		public void onFileMoved(boolean isSuccess);
	}
	
	public static void moveFilesInBackground(Context c,OnFileMoveListener listener) {
		new FileUtilsFileMoveTask(c, listener).execute();
	}

	public static void unpackInBackground(Context c, OnUnpackTerListener listener) {
		new FileUtilsUnpackTask(c, listener).execute();
	}

	/**
	 * MetaDataの更新
	 * meta_data_get.json の内容をDBに保存し、メタデータを読み込む
	 * @param activity	BaseActivity
	 * @param authCode  認証コード
	 */
	public static void applyMetaData(BaseActivity activity, String authCode) {

		String metaData = setMetaData(activity, authCode);
		try {
			JSONObject json = new JSONObject(metaData);
			LoadDataManager.initWithMetaData(json, activity);
		} catch (JSONException e) {
			SgpConfig.getInstance(activity).logError("FileUtils","MetaData open error!");
		}
	}
	
	/**
	 * meta_data_get.json の内容をDBに保存する
	 * @param activity	BaseActivity
	 * @param authCode  認証コード
	 * @return メタデータ
	 */
	public static String setMetaData(BaseActivity activity, String authCode) {

		String metaData = FileUtils.readFileAsString(new File(activity.getFilesDir() + "/meta_data_get.json"));

		MetaDataCacheItem metaDataItem = new MetaDataCacheItem();
		metaDataItem.setAuthCode(authCode);
		metaDataItem.setKey("r2/meta_data/get/");
		metaDataItem.setValue(metaData);

		boolean res = DatabaseManager.getInstance().saveMetaDataCache(metaDataItem);
		SgpConfig.getInstance(activity).logDebug("FileUtils","setMetaData : response = " + res);
		return metaData;
	}

	/**
	 * 日付の比較を行う。
	 * @param serviceDateSec サーバー上の最終更新日(秒)
	 * @param fileModDate ローカルファイルのタイムスタンプ
	 * @return boolean
	 */
	public static boolean isModifiedSince(long serviceDateSec, long fileModDate){
		Date fileD = new Date(fileModDate);
		Date serviceD = new Date(serviceDateSec*1000);
		return (fileD.compareTo(serviceD) >= 0 );
	}
	
	public static boolean saveBitmapToGallery(Context c, Bitmap bitmap, String fileName, String key, String pageType){
		
		boolean result = false;
		
		SgpConfig config = SgpConfig.getInstance(c);
		BufferedOutputStream bos = null;
		
		try {
			File folder;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().canWrite()) {
				// 外部ストレージに書き込める場合はこっち
				folder = new File(FileUtils.getPicturesDirectory(c));
				if (!folder.exists()) {
					folder.mkdirs();
				}
			} else {
				// 外部ストレージに書き込めない場合はこっち
				folder = new File(c.getFilesDir() + "/still/");
		        if (!folder.exists()) {
		            folder.mkdirs();
		        }
			}
			
			String extension = StringUtils.getExtension(fileName);
			
			String name = "";
			// 部屋(ストーリーピン、アルバム)の場合
			if ("story".equals(pageType) || "album".equals(pageType)) {
				// ファイル名にアプリ名の情報を付加する。
				String applicationLabel = c.getPackageName().substring(c.getPackageName().lastIndexOf(".") + 1);
				name = applicationLabel + "_" + StringUtils.removeExtension(fileName) + "_" + System.currentTimeMillis() + "." + extension;
			}
			// 通常のホーム画面の場合
			else {
				// アプリ名は付加しない
				name = StringUtils.removeExtension(fileName)+"_"+System.currentTimeMillis()+"."+extension;
			}
			
            // 画像の保存
            String savePath = folder.getAbsolutePath() + "/" + name;

            if ("JPEG".equalsIgnoreCase(extension) ||
                    "JPG".equalsIgnoreCase(extension)){
	            bos = new BufferedOutputStream(new FileOutputStream(savePath));
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            } else {
	            bos = new BufferedOutputStream(new FileOutputStream(savePath));
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }

			bos.flush();
			
			ContentResolver resolver = c.getContentResolver();
			ContentValues values = new ContentValues(6);
			values.put(MediaStore.Images.ImageColumns.TITLE, key);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			if ("JPEG".equalsIgnoreCase(extension) || 
					"JPG".equalsIgnoreCase(extension)) {
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			} else {
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
			}
			if (Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy()) { // 対象範囲別ストレージではMediaStoreが_dataを受け付けない
				values.put(MediaStore.Images.ImageColumns.DATA, savePath);
			}
			values.put(MediaStore.Images.ImageColumns.SIZE, new File(savePath).length());
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
			result = true;
		} catch (Exception e) {
			config.logDebug(TAG,e.getMessage());
		} finally {
			if (bos != null) {
				try{
					bos.close();
				}catch(IOException e){
					config.logDebug(TAG,e.getMessage());
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return result;
	}
	
	private static String getPicturesDirectory(Context c) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}
	
	/**
	 * tmpフォルダのファイル容量チェック
	 * @param c
	 * @return
	 */
	public static boolean hasEnoughStorage(Context c) {
		boolean result = true;

		SgpConfig config = SgpConfig.getInstance(c);
		File file = new File(c.getCacheDir().getAbsolutePath() + "/temp/");
		File[] files = file.listFiles();

		if (files == null) {
			return result;
		}

		// ファイルサイズ合計
		long totalFileSize = 0;

		for (int i = 0; i < files.length; i++) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(files[i]);
				totalFileSize += fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 使用可能な空き容量
		StatFs fs = new StatFs(c.getFilesDir().getAbsolutePath());

		long strageSpace = (fs.getAvailableBlocks() * (fs.getBlockSize() / 1024L));	// KB
		totalFileSize /= 1024;

		config.logDebug(TAG,"strageSpace   KB="+strageSpace);
		config.logDebug(TAG,"totalFileSize KB="+totalFileSize);

		if (totalFileSize >= strageSpace) {
			// 空き容量無し
			result = false;
		}

		return result;
	}

	/**
	 * assets内のsmappack.tgzをfilesDir配下に展開する
	 * @param context
	 * @return 成否
	 */
	static boolean unpackContentPackage(Context context) {
		boolean isSuccess = false;
		int DEFAULT_BUFFER_SIZE = 256;

		InputStream is;
		TarInputStream tis;
		TarEntry entry;
		DataInputStream zis = null;
		OutputStream os = null;
		try {
			is = context.getAssets().open("smappack.tgz");
			tis = new TarInputStream(new GZIPInputStream(is));
			entry = tis.getNextEntry();
		} catch (IOException e) {
			return isSuccess;
		}

		try {
			while (entry != null) {
				int size = (int) entry.getSize();
				ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
				tis.copyEntryContents(bos);
				zis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));

				// 必要なパスの確認＆作成
				File content = new File(context.getFilesDir()+"/content/");
				if (!content.exists()){
					content.mkdir();
				}

				File prologue = new File(context.getFilesDir()+"/prologue/");
				if (!prologue.exists()){
					prologue.mkdir();
				}

				File policy = new File(context.getFilesDir().getAbsolutePath()+"/policy/");
				if (!policy.exists()){
					policy.mkdir();
				}

				if (!entry.isDirectory()) {
					String entryName = context.getFilesDir() + entry.getName().replace("smappack", "");
					File file = new File(entryName);
					os = new FileOutputStream(file);
					byte[] byteRead = new byte[DEFAULT_BUFFER_SIZE];
					while(true){
						int read = zis.read(byteRead);
						if(read == -1 ){
							break;
						}
						os.write(byteRead,0,read);
					}
					file.setLastModified(entry.getModTime().getTime());
					os.close();
				}

				zis.close();
				entry = tis.getNextEntry();
			}

			isSuccess = true;
		} catch (IOException e) {
			// 展開途中のファイルを削除
			if (entry != null && !entry.isDirectory()) {
				String entryName = context.getFilesDir() + entry.getName().replace("smappack", "");
				File file = new File(entryName);
				if (file.exists()) {
					file.delete();
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (tis != null) {
				try {
					tis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isSuccess;
	}

	/**
	 * tempフォルダのファイルをcontentフォルダにコピーする。
	 * 既存ファイルはexcapeフォルダに退避し、失敗した場合は元に戻す。
	 * @param context
	 * @return 成否
	 */
	static boolean moveTempFilesToContent(Context context) {
		boolean result = false;
		File tmpDir = new File(context.getCacheDir().getAbsolutePath() + "/temp/");
		File contentDir = new File(context.getFilesDir().getAbsolutePath() + "/content/");
		File escapeDir = new File(context.getFilesDir().getAbsolutePath() + "/content/excape/");
		SgpConfig config = SgpConfig.getInstance(context);

		if (!tmpDir.exists()) {
			config.logDebug(TAG, "tmp directory is not found");
			return true;
		}
		if (!contentDir.exists()) {
			config.logError(TAG, "content directory is not found error!");
			return result;
		}

		if (!escapeDir.exists()) {
			escapeDir.mkdir();
		} else {
			escapeDir.delete();
			escapeDir.mkdir();
		}

		// 上書きされるファイルを退避
		File[] files = tmpDir.listFiles();
		List<File> escapedFiles = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			if (new File(contentDir, files[i].getName()).exists()) {
				File escapeFile = new File(escapeDir, files[i].getName());
				File contentFile = new File(contentDir, escapeFile.getName());
				long lastModified = contentFile.lastModified();
				contentFile.renameTo(escapeFile);
				escapedFiles.add(escapeFile);
				escapeFile.setLastModified(lastModified);
			}
		}

		// コピーとサイズチェック
		boolean failed = false;
		for (int i = 0; i < files.length; i++) {
			File tmpFile = files[i];
			File contentFile = new File(contentDir, tmpFile.getName());
			if (!copyFile(tmpFile, contentFile, context)) {
				failed = true;
				break;
			}
			if (!isSameFileSize(context, tmpFile, contentFile)) {
				failed = true;
				break;
			}
			contentFile.setLastModified(tmpFile.lastModified());
		}

		if (!failed) {
			File[] tmpFiles = tmpDir.listFiles();
			for (int i = 0; i < tmpFiles.length; i++) {
				if (tmpFiles[i].exists()) {
					tmpFiles[i].delete();
				}
			}
			config.logDebug(TAG, "delete tmpDir = " + tmpDir.delete());
			File[] escapeFiles = escapeDir.listFiles();
			if (escapeFiles != null) {
				for (int i = 0; i < escapeFiles.length; i++) {
					if (escapeFiles[i].exists()) {
						escapeFiles[i].delete();
					}
				}
			}
			config.logDebug(TAG, "delete escDir = " + escapeDir.delete());
		} else {
			// コピーしたファイルを削除し、退避したファイルを戻す
			for (int i = 0; i < files.length; i++) {
				File contentFile = new File(contentDir, files[i].getName());
				if (contentFile.exists()) {
					contentFile.delete();
				}
			}
			for (int i = 0; i < escapedFiles.size(); i++) {
				File escapeFile = escapedFiles.get(i);
				File contentFile = new File(contentDir, escapeFile.getName());
				long lastModified = escapeFile.lastModified();
				if (escapeFile.renameTo(contentFile)) {
					contentFile.setLastModified(lastModified);
				}
			}
			escapeDir.delete();
		}

		if (!failed) {
			result = true;
		}
		return result;
	}


	/**
	 * moveFileメソッド
	 * 指定したファイルを移動する
	 * @param from 移動元ファイル
	 * @param to 移動先ファイル
	 * 
	 */
	public static void moveFile(File from, File to, Context context){
		SgpConfig config = SgpConfig.getInstance(context);
	    FileChannel src;
	    FileChannel dst;
	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    try {
	        fis = new FileInputStream(from);
	        src = fis.getChannel();
	        fos = new FileOutputStream(to);
	        dst = fos.getChannel();
	        src.transferTo(0, src.size(), dst);
	        
	        if(!from.delete()){
	        	config.logDebug(TAG,"ファイル削除失敗");
	        }
	        
	    } catch (Exception e) {
	    	config.logDebug(TAG,e.getMessage());
	    } finally {
	    	if ( fis != null ) {
	    		try { fis.close(); } catch ( IOException e ) {
	    			config.logDebug(TAG,e.getMessage());
	    		}
	    	}
	    	if ( fos != null ) {
	    		try { fos.close(); } catch ( IOException e ) {
	    			config.logDebug(TAG,e.getMessage());
	    		}
	    	}
	    }

	}

	/**
	 * copyFileメソッド
	 * 指定したファイルをコピーする
	 * @param from コピー元ファイル
	 * @param to 複製先ファイル
	 * 
	 */
	public static boolean copyFile(File from, File to, Context context){
		SgpConfig config = SgpConfig.getInstance(context);
		boolean result = true;
		FileChannel src;
		FileChannel dst;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(from);
			src = fis.getChannel();
			fos = new FileOutputStream(to);
			dst = fos.getChannel();
			src.transferTo(0, src.size(), dst);
		} catch (Exception e) {
			result = false;
			config.logDebug(TAG,e.getMessage());
		} finally {
			if ( fis != null ) {
				try { fis.close(); } catch ( IOException e ) {
					config.logDebug(TAG,e.getMessage());
				}
			}
			if ( fos != null ) {
				try { fos.close(); } catch ( IOException e ) {
					config.logDebug(TAG,e.getMessage());
				}
			}
		}
		return result;
	}
	
	/**
	 * 同一のファイルサイズか否か
	 * @param context コンテキスト
	 * @param file1 ファイル1
	 * @param file2 ファイル2
	 * @return ファイルサイズにより判定
	 */
	public static boolean isSameFileSize(Context context, File file1, File file2){
		SgpConfig config = SgpConfig.getInstance(context);
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		long fileSize1 = 0;
		long fileSize2 = 0;
		boolean result = false;
		
		try {
			fis1 = new FileInputStream(file1);
			fileSize1 = fis1.available();
			fis1.close();
			
			fis2 = new FileInputStream(file2);
			fileSize2 = fis2.available();
			fis2.close();
			
		} catch (FileNotFoundException e) {
			config.logError(TAG, "checkFileSize : FileNotFoundException");
			return result;
		} catch (IOException e) {
			config.logError(TAG, "checkFileSize : IOException");
			return result;
		} finally {
			if (fis1 != null) {
				try {
					fis1.close();
				} catch (IOException e) {
					config.logError(TAG, "checkFileSize : IOException");
				}
			}
			if (fis2 != null) {
				try {
					fis2.close();
				} catch (IOException e) {
					config.logError(TAG, "checkFileSize : IOException");
				}
			}
		}

		if (fileSize1 == fileSize2) {
			// ファイルサイズが一致した場合はtrue
			result = true;
		}

		return result;

	}


	/*
	 * サムネイル画像を無理やり作成する
	 */
	public static boolean createThumbnail(Context c, String fileName){
		
		boolean result = false;
		if ((fileName == null) || (fileName.length() == 0)) {
			// ファイル名が未指定の場合
			return result;
		}
		String cachePath = c.getCacheDir().getAbsolutePath() + "/stillCache/";
		File fileDir = new File(cachePath);
        if (!fileDir.exists()) {
        	// ディレクトリがない場合戻る
        	return result;
       	}
        File file = new File(fileDir, fileName);
		if (!file.exists()) {
			// ファイルがない場合戻る
			return result;
		}
		
		String thumbnailPath = c.getCacheDir().getAbsolutePath() + "/stillCache/Thumbnail/";
		File thumbnailDir = new File(thumbnailPath);
		if (!thumbnailDir.exists()) {
			thumbnailDir.mkdirs();
        }
		
		BufferedOutputStream bos = null;
		Bitmap bitmap = null;
		try {
			int width = 205;
			int height = 308;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cachePath + fileName, options);
			options.inSampleSize = Math.max(options.outWidth / width, options.outHeight / height);
			options.inPurgeable= true;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(cachePath + fileName, options);
			if (bitmap == null) {
				return result;
			}
			final int bmpWidth = bitmap.getWidth();
			final int bmpHeight = bitmap.getHeight();
			float hScale = (float) width / bmpWidth;
			float vScale = (float) height / bmpHeight;
			float scale = hScale;
			// スケールを設定
			if (hScale < vScale) {
				scale = hScale;
			} else {
				scale = vScale;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap,
					0, 0, bmpWidth,bmpHeight,
					matrix, true);
			
			if (bitmap != null) {
				// サムネ画像保存
	            File saveFile = new File(thumbnailPath, fileName);
	            bos = new BufferedOutputStream(new FileOutputStream(saveFile));
	            String extension = StringUtils.getExtension(fileName);
	            if ("JPEG".equalsIgnoreCase(extension) || "JPG".equalsIgnoreCase(extension)) {
	            	result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	            } else {
	            	result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	            }
	            bos.flush();
	            
	            // 圧縮に失敗した場合は作成したファイルを削除
				if(!result){
					saveFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try{
					bos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		return result;
		
	}
	
	/**
	 * サムネイル画像を保存する
	 * @param c コンテキスト
	 * @param fileName ファイル名
	 * @param timeStamp 更新日時
	 */
	public static boolean createTempThumbnail(Context c, String fileName, long timeStamp){
		
		boolean result = false;
		if ((fileName == null) || (fileName.length() == 0)) {
			// ファイル名が未指定の場合
			return result;
		}
		String cachePath = c.getCacheDir().getAbsolutePath() + "/temp/";
		File fileDir = new File(cachePath);
        if (!fileDir.exists()) {
        	// ディレクトリがない場合戻る
        	return result;
       	}
        File file = new File(fileDir, fileName);
		if (!file.exists()) {
			// ファイルがない場合戻る
			return result;
		}
		
		BufferedOutputStream bos = null;
		Bitmap bitmap = null;
		try {
			int width = 205;
			int height = 308;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cachePath + fileName, options);
			options.inSampleSize = Math.max(options.outWidth / width, options.outHeight / height);
			options.inPurgeable= true;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(cachePath + fileName, options);
			if (bitmap == null) {
				return result;
			}
			final int bmpWidth = bitmap.getWidth();
			final int bmpHeight = bitmap.getHeight();
			float hScale = (float) width / bmpWidth;
			float vScale = (float) height / bmpHeight;
			float scale = hScale;
			// スケールを設定
			if (hScale < vScale) {
				scale = hScale;
			} else {
				scale = vScale;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap,
					0, 0, bmpWidth,bmpHeight,
					matrix, true);
			
			if (bitmap != null) {
				// サムネ画像保存
	            File saveFile = new File(cachePath, "thumbnail_" + fileName);
	            bos = new BufferedOutputStream(new FileOutputStream(saveFile));
	            String extension = StringUtils.getExtension(fileName);
	            if ("JPEG".equalsIgnoreCase(extension) || "JPG".equalsIgnoreCase(extension)) {
	            	result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	            } else {
	            	result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	            }
	            bos.flush();
	            
	            // 最終更新日をセット
	            saveFile.setLastModified(timeStamp*1000);
	            
	            // 圧縮に失敗した場合は作成したファイルを削除
				if(!result){
					saveFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try{
					bos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		return result;
	}

	
	/**
	 * ファイルの更新日時とサーバーの更新日時が同じか否か
	 * @param context コンテキスト
	 * @param serverFileDir ファイルディレクトリ
	 * @param serverFileName ファイル名
	 * @param serverFileLastUpdated 更新日時
	 * @return true 同一
	 */
	public static boolean isFileUpToDate(Context context, String serverFileDir, String serverFileName, long serverFileLastUpdated){
		boolean result = false;
		SgpConfig config= SgpConfig.getInstance(context);
		
		//二項目が指定されていない場合はfalse
		if(serverFileDir == null || serverFileName == null) return result;
		
		//ファイルが存在しない場合もfalse
		File file = new File(serverFileDir, serverFileName);
		if(!(file.exists() && file.isFile())) return result;

		//ファイルの最終更新日時を取得
		long localModified = DatabaseManager.getInstance().getDownloadLastModified(serverFileName);
		
		
		Date localFileDate = new Date(localModified);
		Date serverFileDate = new Date(serverFileLastUpdated*1000);
		
		config.logDebug(TAG, "hasDownloadFileForSD====================================================");
		config.logDebug(TAG, "ファイル名: " + serverFileDir+serverFileName);
		config.logDebug(TAG, "ローカル日付: " + localFileDate + " / サーバー日付: " + serverFileDate);
		config.logDebug(TAG, "比較結果: " + localFileDate.compareTo(serverFileDate));
		config.logDebug(TAG, "hasDownloadFileForSD====================================================");
		
		if(localFileDate.compareTo(serverFileDate) >= 0){
			config.logDebug(TAG, "There is no change to the file...");
			result = true;
		}
		return result;
	}

	
	/**
	 * ファイルが存在し、サーバーの更新日時以降に更新されているか
	 * @param serverFileDir ファイルディレクトリ
	 * @param serverFileName ファイル名
	 * @param serverFileLastUpdated 更新日時
	 * @return true 有効
	 */
	public static boolean isFileFresh(String serverFileDir, String serverFileName, long serverFileLastUpdated){
		boolean result = false;
		
		if ((serverFileName == null) || (serverFileName.length() == 0)) {
			// ファイル名が未指定の場合
			return result;
		}
		if ((serverFileDir == null) || (serverFileDir.length() == 0)) {
			// ファイルパスが未指定の場合
			return result;
		}
		
		File fileDir = new File(serverFileDir);
        if (!fileDir.exists()) {
        	// ディレクトリがない場合戻る
        	return result;
       	}
        
		File file = new File(fileDir, serverFileName);
		if (!file.exists()) {
			// ファイルがない場合戻る
			return result;
		}
		else if(file.isFile()){
			long fileLastModified = file.lastModified();
			if(isModifiedSince(serverFileLastUpdated, fileLastModified)){
				return true;
			}
		}
		
		return result;
	}
	
	
	public static boolean isSameTimestamp(long timeStamp, long lastModified) {
		return Long.valueOf(lastModified).compareTo(Long.valueOf(timeStamp)) == 0;
	}

	
	/**
	 * ファイルサイズが一致し、サーバーの更新日時以降に更新されているか
	 * @param serverFileDir ファイルディレクトリ
	 * @param serverFileName ファイル名
	 * @param serverFileLastUpdated 更新日時
	 * @param fileSize ファイルサイズ
	 * @return true 有効
	 */
	public static boolean isFileValid(String serverFileDir, String serverFileName, long serverFileLastUpdated, long fileSize){
		boolean result = false;
		
		if ((serverFileName == null) || (serverFileName.length() == 0)) {
			// ファイル名が未指定の場合
			return result;
		}
		if ((serverFileDir == null) || (serverFileDir.length() == 0)) {
			// ファイルパスが未指定の場合
			return result;
		}
		
		File file = new File(serverFileDir, serverFileName);
		if (!(file.exists() && file.isFile())) {
			// ファイルがない場合戻る
			return result;
		} else {

			long fileLastModified = file.lastModified();

			if (isSameTimestamp(fileSize, file.length())
					&& isModifiedSince(serverFileLastUpdated,
							fileLastModified)) {
				return true;
			}
		}
		
		return result;
	}
	
	/**
	 * ファイルに書き込む
	 * @param fileName ファイル名
	 * @param filePath ファイルパス
	 * @param serverFileLastUpdated
	 * @param result 内容
	 * @return 成否
	 */
	public static boolean writeStringToFile(String fileName, String filePath, long serverFileLastUpdated, String result){
		boolean resp = false;
		/**
		 * ファイルの保存を行う。
		 */
		//ディレクトリがなければ作る。
		File dirFile = new File(filePath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		FileWriter writer = null;
		try {
			File saveFile = new File(dirFile, fileName);
			if( saveFile.exists() ) {
				saveFile.delete();
			}
			writer = new FileWriter(saveFile);
			writer.write(result);
			writer.flush();
			saveFile.setLastModified(serverFileLastUpdated*1000);
			resp = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (writer!=null) {
				try{
					writer.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return resp;
	}

	/*
	* 音声データをキャッシュディレクトリのsoundフォルダに保存する。
	*/
	public static boolean saveSoundFile(byte[] temp,String fileName, Context c){
		
		boolean resp = false;
		if ((fileName == null) || (fileName.length() == 0)) {
			// ファイル名が未指定の場合
			return resp;
		}
		// 保存先のディレクトリを決定
		String savePath = c.getCacheDir().getAbsolutePath() + "/sound/";
		File fileDir = new File(savePath);
		
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		BufferedOutputStream write = null;
		try{
			File saveFile = new File(savePath,fileName);
			write = new BufferedOutputStream(new FileOutputStream(saveFile));
			write.write(temp,0,temp.length);
			write.flush();
			resp = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(write != null){
				try{
					write.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return resp;
	}
	
	/**
	 * 指定したフォルダにファイルがすでにあるかどうか
	 * @param fileName ファイル名
	 * @param filePath パス
	 * @return true 存在
	 */
	public static boolean fileExists(String fileName,String filePath){
		boolean result = false;
		
		if((fileName == null) || (fileName.length() == 0)){
			return result;
		}
		
		if((filePath == null) || (filePath.length() == 0)){
			return result;
		}
		
		File file = new File(filePath, fileName);
		if(file.exists() && file.isFile()){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * バイト列をファイルに保存する。
	 * @param fileName ファイル名
	 * @param file ファイルパス
	 * @return 結果
	 */
	public static boolean writeBytesToFile(byte[] bytes,String fileName,String file, Context context){
		
		SgpConfig config = SgpConfig.getInstance(context); 
	
		boolean result = false;
		File dirFile = new File(file);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		BufferedOutputStream bos = null;
		try {
			File saveFile = new File(dirFile, fileName);
			bos = new BufferedOutputStream(new FileOutputStream(saveFile),8);
			bos.write(bytes);
			bos.flush();
			result = true;
		} catch(Exception e){
			config.logDebug(TAG,e.getMessage());
		} finally {
			if (bos != null) {
				try{
					bos.close();
				}catch(IOException e){
					config.logDebug(TAG,e.getMessage());
				}
			}
		}
		
		return result;
	}

	public static Bitmap readBitmap(Context context,String fileName,String subDirectory){

		SgpConfig	config = SgpConfig.getInstance(context);	

		Bitmap bitmap = null;

		if((fileName == null) || (fileName.length() == 0)){
			return bitmap;
		}
		File file = new File(subDirectory);
		if( !file.exists()){
			return bitmap;
		}
		File saveFile = new File(file,fileName);
		if(!saveFile.exists()){
			return bitmap;
		}
		FileInputStream in = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			in = new FileInputStream(saveFile); 
			bitmap = BitmapFactory.decodeStream(in, null, opt);
		} catch (Exception e) {
			config.logDebug(TAG, e.getMessage());
		}finally{
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					config.logDebug(TAG, e.getMessage());
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * ディレクトリ内に特定のファイルが存在するかどうかチェック
	 * 存在するならBitmapを返す
	 * @param fileName
	 * @param filePath
	 * @return NULL if file does not exits
	 */
	public static Bitmap loadExistingBitmap(String fileName,String filePath){
		
		// ファイルが存在しない場合 null
		if(!fileExists(fileName, filePath))	return null;
		
		// ファイルが存在する場合 bitmap
		return loadBitmap(fileName, filePath);
	}
	
	public interface OnUnpackTerListener{
		public void onUnpackTerminated(boolean isSuccess);
	}
	
	/**
	 * contentフォルダ配下にあるファイルをprologueフォルダに名前を変えて移動させる
	 */
	public static void renameProloguesFromIni(Context c){
		
		String iniString = FileUtils.readFileAsString(new File(c.getFilesDir()+"/app_ini.json"));
		try {
			JSONObject iniJSON = new JSONObject(iniString);
			JSONArray prologueArray = iniJSON.getJSONArray("prologue");
			for (int i = 0; i < prologueArray.length(); i++) {
				JSONObject prologueData = prologueArray.getJSONObject(i);
				String fileID = prologueData.getString("id");
				String fileName = prologueData.getString("key_name");
				File file = new File(c.getFilesDir() + "/content/"+fileName);
				File newFile = new File(c.getFilesDir()+"/prologue/"+fileID);
				file.renameTo(newFile);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * contentフォルダ内のpolicyファイルをpolicyフォルダに移動
	 * 
	 */
	public static void moveHtmlPolicy(Context c){
		
		File file = new File(c.getFilesDir().getAbsolutePath() + "/content/" + "html_policy.html");
		if (file.exists()) {
			File new_file = new File(c.getFilesDir().getAbsolutePath()
					+ "/policy/" + "html_policy.html");
			file.renameTo(new_file);
		}
	}
	
	/**
	 * 利用規約のhtmlをcontent -> policyに移動
	 * 
	 */
	public static void moveHtmlTou(Context c) {
		File file = new File(c.getFilesDir() + "/content/" + "html_tou.html");

		if (file.exists()) {
			File new_file = new File(c.getFilesDir().getAbsolutePath()
					+ "/policy/" + "html_tou.html");
			file.renameTo(new_file);
		}
	}
	
	/**
	 * ファイルを削除する。
	 * @param fileName ファイル名
	 * @param filePath パス
	 */
	public static void deleteFileFromDir(String fileName, String filePath) {
		File dir = new File(filePath);
		if (dir.exists()) {
			File file = new File(dir, fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * appIniのプロローグ情報を取得する。
	 * @param c
	 * @return
	 */
	public static String[] getPrologueIds(Context c) {
		
		String iniString = FileUtils.readFileAsString(new File(c.getFilesDir()+"/app_ini.json"));
		
		try {
			JSONObject iniJSON = new JSONObject(iniString);
			JSONArray ar = iniJSON.getJSONArray("prologue");
			
			String[] ids = new String[ar.length()];
			for(int i = 0; i < ar.length(); i++){
				JSONObject o = ar.getJSONObject(i);
				ids[i] = o.getString("id");
			}
			return ids;
			
		} catch (JSONException e) {
			return null;
		}
	}
	
}
