/*
 * Runs HTTP requests on a new thread per call and delivers results to listeners through a Handler
 * on the main looper. Every asynchronous method goes through request, which returns null when
 * offline or on any exception. Otherwise it returns a Response with the status and the full body,
 * read from the error stream for statuses of 400 and above. The post methods send form or JSON
 * bodies and pass the caller a JSONObject built by toJson. get, getImage, downloadFile and
 * getBytes turn the Response into a body string, a Bitmap, a saved file path or raw bytes.
 * Listeners may be null in every method except getBytes.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 非同期のHTTP通信クラス
 * 通信は別スレッドで行い、結果はメインスレッドのリスナーに通知します。
 */
public class SgpHttp {

	/**
	 * POST完了リスナー(オフライン・通信失敗時はnull)
	 */
	public interface OnPostFinishedListener {
		void onPostFinished(JSONObject result);
	}

	/**
	 * GET完了リスナー(通信失敗時は0,null)
	 */
	public interface OnGetFinishedListener {
		void onGetFinished(int responseCode, String body);
	}

	/**
	 * 画像取得完了リスナー(失敗時はnull)
	 */
	public interface OnGetImageFinishedListener {
		void onGetImageFinished(Bitmap image);
	}

	/**
	 * ファイル保存完了リスナー(失敗時はnull)
	 */
	public interface OnDownloadFinishedListener {
		void onDownloadFinished(String savedPath);
	}

	/**
	 * バイト列取得完了リスナー
	 */
	public interface HttpListener {
		void onReceive(Object object);
	}

	/**
	 * 通信結果(ステータスと本文)
	 */
	public static class Response {
		/**
		 * The HTTP status code from the connection.
		 */
		public int status;
		/**
		 * Never null in a returned Response; it is empty when the server sent no body.
		 */
		public byte[] body;
	}

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 30000;

	private final Context context;
	/**
	 * Bound to the main looper, so every listener runs on the UI thread whatever thread started
	 * the call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SgpHttp(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * フォーム形式でPOSTする
	 */
	public void post(final OnPostFinishedListener listener, final String url, final List<NameValuePair> params) {
		try {
			// Any failure building the form body, such as a null list, reaches the caller's thread
			// as an IllegalArgumentException.
			postBody(listener, url, formBody(params), "application/x-www-form-urlencoded");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * フォーム形式の本文を作る
	 */
	public static String formBody(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// [("a","1 2"),("b",null)] gives "a=1+2&b=", since URLEncoder writes a space as "+" and a
		// null value becomes empty.
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * JSON形式でPOSTする
	 */
	public void post(final OnPostFinishedListener listener, final String url, final JSONObject body) {
		postBody(listener, url, body.toString(), "application/json");
	}

	private void postBody(final OnPostFinishedListener listener, final String url, final String body, final String type) {
		run(new Runnable() {
			public void run() {
				// Runs on the worker thread; toJson also runs there, so the UI thread only calls
				// the listener.
				Response res = request(url, body, type);
				final JSONObject result = toJson(res);
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onPostFinished(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 応答をJSONにする。"status"が無い場合はHTTPステータスを入れる。
	 */
	static JSONObject toJson(Response res) {
		if (res == null) {
			// Offline or failed requests reach the listener as null.
			return null;
		}
		JSONObject json;
		try {
			json = new JSONObject(new String(res.body, "UTF-8"));
		} catch (Exception e) {
			// A body that is not JSON, such as an HTML error page, becomes an empty object, so a
			// 500 page yields {"status":500}.
			json = new JSONObject();
		}
		try {
			// A "status" sent by the server wins over the HTTP status.
			if (!json.has("status")) {
				json.put("status", res.status);
			}
		} catch (Exception e) {
			return null;
		}
		return json;
	}

	/**
	 * GETする
	 */
	public void get(final OnGetFinishedListener listener, final String url) {
		run(new Runnable() {
			public void run() {
				final Response res = request(url, null, null);
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							String body = null;
							try {
								// The body is decoded as UTF-8 on the main thread; if decoding
								// fails the body stays null.
								body = res == null ? null : new String(res.body, "UTF-8");
							} catch (Exception e) {
							}
							// A failed request is reported as status 0 with a null body.
							listener.onGetFinished(res == null ? 0 : res.status, body);
						}
					}
				});
			}
		});
	}

	/**
	 * 画像を取得する
	 */
	public void getImage(final OnGetImageFinishedListener listener, final String url) {
		run(new Runnable() {
			public void run() {
				Response res = request(url, null, null);
				// Any status other than 200 gives null, and decodeByteArray also returns null for
				// data it cannot decode.
				final Bitmap image = (res == null || res.status != 200) ? null
						: BitmapFactory.decodeByteArray(res.body, 0, res.body.length);
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onGetImageFinished(image);
						}
					}
				});
			}
		});
	}

	/**
	 * ファイルを取得して外部ストレージのPicturesに保存する
	 */
	public void downloadFile(final OnDownloadFinishedListener listener, final String url, final String fileName) {
		run(new Runnable() {
			public void run() {
				Response res = request(url, null, null);
				String path = null;
				if (res != null && res.status == 200) {
					try {
						// Saves into the shared public Pictures directory, not the app's private
						// storage.
						File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						// The return value is not checked; an existing directory is fine.
						dir.mkdirs();
						File file = new File(dir, fileName);
						// A file with the same name is replaced, because FileOutputStream
						// truncates it.
						OutputStream out = new FileOutputStream(file);
						out.write(res.body);
						out.close();
						path = file.getAbsolutePath();
					} catch (Exception e) {
						// Any write failure is reported to the listener as a null path.
						path = null;
					}
				}
				final String savedPath = path;
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onDownloadFinished(savedPath);
						}
					}
				});
			}
		});
	}

	/**
	 * バイト列を取得する(失敗時は通知しない)
	 */
	public void getBytes(final HttpListener listener, final String url) {
		run(new Runnable() {
			public void run() {
				final Response res = request(url, null, null);
				// Offline, failed and non-200 results produce no callback at all, so callers
				// cannot tell these outcomes apart from a request still running.
				if (res != null && res.status == 200) {
					handler.post(new Runnable() {
						public void run() {
							listener.onReceive(res.body);
						}
					});
				}
			}
		});
	}

	private void run(Runnable runnable) {
		// A new thread on each call, with no pool, limit or way to cancel.
		new Thread(runnable).start();
	}

	/**
	 * 同期通信
	 * @param body POST本文、GETの場合はnull
	 * @return 応答、オフライン・通信失敗時はnull
	 */
	public Response request(String url, String body, String type) {
		// Connectivity is checked first, so offline calls return null without opening a
		// connection.
		if (!SgpUtility.isNetworkConnected(context)) {
			return null;
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestProperty("User-Agent", SgpUtility.getUserAgent(context));
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				// The charset is appended to the given type, for example "application/json;
				// charset=UTF-8".
				con.setRequestProperty("Content-Type", type + "; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			Response res = new Response();
			res.status = con.getResponseCode();
			// getInputStream throws for statuses of 400 and above, so the error stream is read
			// instead; it can be null, hence the check below.
			InputStream in = res.status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			res.body = buf.toByteArray();
			return res;
		} catch (Exception e) {
			// The URL and the exception are logged before returning null.
			SgpConfig.getInstance(context).logError("SgpHttp", url + " " + e);
			return null;
		} finally {
			if (con != null) {
				// Runs on success and on failure, closing the connection in both cases.
				con.disconnect();
			}
		}
	}
}
