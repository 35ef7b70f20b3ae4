/*
 * Blocking HTTP helper over SgpHttp. post and postBytes send form-encoded parameters.
 * downloadContent saves a file into cacheDir/temp unless a valid copy already exists there or in
 * filesDir/content, and downloadWithAuth adds identifier and authCode query parameters before
 * downloading. Every request goes through request, which resolves the URL with the app's URL
 * resolver and stores the HTTP status in statusCode. That field is overwritten by each request, so
 * getStatusCode reflects only the latest call.
 */
package com.solrodex.smap.utils;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * ゲームサーバーとの同期通信を行うユーティリティクラス。
 * AsyncTaskのdoInBackgroundから呼び出すこと。
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";

	private Context context = null;
	private SgpConfig config = null;
	/** 最後の通信のHTTPステータス */
	private int statusCode = 0;

	public NetworkUtils(Context context) {
		this.context = context;
		this.config = SgpConfig.getInstance(context);
	}

	/**
	 * 最後の通信のHTTPステータスを取得する
	 * @return HTTPステータス(通信できなかった場合は0)
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * APIにパラメータをPOSTする
	 * @param path   APIのパス(BASE_URLからの相対パス)
	 * @param params パラメータ
	 * @return 応答本文、通信できなかった場合はnull
	 */
	public String post(String path, List<NameValuePair> params) {
		try {
			byte[] body = postBytes(path, params);
			// A null body from postBytes is returned as null, not as an empty string.
			return body == null ? null : new String(body, "UTF-8");
		} catch (Exception e) {
			config.logError(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * APIにパラメータをPOSTし、応答をバイト列で受け取る
	 * @return 応答本文、通信できなかった場合はnull
	 */
	public byte[] postBytes(String path, List<NameValuePair> params) {
		try {
			return request(path, SgpHttp.formBody(params));
		} catch (Exception e) {
			config.logError(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * ファイルをダウンロードし、一時領域(cacheDir/temp)に保存する。
	 * 配信済み(filesDir/content)のファイルがサイズ・更新日時とも有効な場合はダウンロードしない。
	 * @param url      ファイルのURL
	 * @param fileName 保存するファイル名
	 * @param updated  サーバー上の更新日時(秒)
	 * @param size     ファイルサイズ
	 * @return 成否
	 */
	public boolean downloadContent(String url, String fileName, long updated, long size) {
		String contentDir = context.getFilesDir().getAbsolutePath() + "/content/";
		String tempDir = context.getCacheDir().getAbsolutePath() + "/temp/";
		// A valid copy in either folder skips the network, so a file already moved to content is
		// not fetched again.
		if (FileUtils.isFileValid(contentDir, fileName, updated, size)
				|| FileUtils.isFileValid(tempDir, fileName, updated, size)) {
			return true;
		}
		byte[] body = request(url, null);
		// A non-200 status fails even when a body arrived, so such responses are not written to
		// disk.
		if (body == null || statusCode != HttpURLConnection.HTTP_OK) {
			return false;
		}
		OutputStream os = null;
		try {
			File dir = new File(tempDir);
			dir.mkdirs();
			File file = new File(dir, fileName);
			os = new FileOutputStream(file);
			os.write(body);
			// Closed and nulled here, so the finally block closes the stream only when write or
			// close threw.
			os.close();
			os = null;
			// updated is in seconds and setLastModified takes milliseconds: 120 becomes 120000.
			file.setLastModified(updated * 1000);
			return true;
		} catch (Exception e) {
			config.logError(TAG, e.getMessage());
			return false;
		} finally {
			if (os != null) {
				try { os.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * 認証情報(identifier, authCode)を付けてファイルをダウンロードする
	 */
	public boolean downloadWithAuth(String url, String fileName, long updated, long size) {
		try {
			String query = "identifier=" + URLEncoder.encode(config.getIdentifier(), "UTF-8")
					+ "&authCode=" + URLEncoder.encode(SgpAppBean.getInstance(context).getAuthCode(), "UTF-8");
			// Uses & when the URL already has a query: "a?x=1" becomes "a?x=1&identifier=...", and
			// "a" becomes "a?identifier=...".
			return downloadContent(url + (url.contains("?") ? "&" : "?") + query, fileName, updated, size);
		} catch (Exception e) {
			config.logError(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * 同期通信
	 * @param url  URL(相対パスの場合はBASE_URLから解決する)
	 * @param body POST本文、GETの場合はnull
	 * @return 応答本文、通信できなかった場合はnull
	 */
	private byte[] request(String url, String body) {
		SgpHttp.Response res = new SgpHttp(context).request(SgpAppBean.getInstance(context).getUrlResolver().resolve(url),
				body, "application/x-www-form-urlencoded");
		// A null response records status 0, the value getStatusCode reports when no connection was
		// made.
		statusCode = res == null ? 0 : res.status;
		return res == null ? null : res.body;
	}
}
