package com.solrodex.smap.utils;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * ゲームサーバーとの同期通信を行うユーティリティクラス。
 * AsyncTaskのdoInBackgroundから呼び出すこと。
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	private static final int TIMEOUT = 30000;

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
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			return request(path, sb.toString());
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
		if (FileUtils.isFileValid(contentDir, fileName, updated, size)
				|| FileUtils.isFileValid(tempDir, fileName, updated, size)) {
			return true;
		}
		byte[] body = request(url, null);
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
			os.close();
			os = null;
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
		statusCode = 0;
		if (!SgpUtility.isNetworkConnected(context)) {
			return null;
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(SgpAppBean.getInstance(context).getUrlResolver().resolve(url)).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			statusCode = con.getResponseCode();
			InputStream in = statusCode < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			return buf.toByteArray();
		} catch (Exception e) {
			config.logError(TAG, url + " " + e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
