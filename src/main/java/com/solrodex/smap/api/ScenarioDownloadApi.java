/*
 * Posts the identifier, auth code and a named id to a download endpoint on a background task, and
 * writes the returned bytes to a file named after that id in the activity's app directory. The
 * public download fixes the scenario endpoint and the sid key, while the package-level overload
 * lets other downloaders, such as the photo album one, choose their own. The listener gets the
 * outcome on the UI thread as a status code, the absolute path or null, and the id.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * シナリオデータ(SQLite)のダウンロードAPI
 * 取得したDBはアプリのデータディレクトリにID名で保存する。
 */
public class ScenarioDownloadApi {
	private Context context = null;
	private SgpConfig config = null;
	private ProgressDialog progressDialog;
	private OnScenarioDownloadFinishedListener listener = null;

	/**
	 * ダウンロード完了リスナー
	 */
	public interface OnScenarioDownloadFinishedListener {
		/**
		 * @param code      HTTPステータス(200:成功)
		 * @param filePath  保存したDBの絶対パス、失敗時はnull
		 * @param fileName  DBのファイル名(=ID)
		 */
		void onDownloadFinished(int code, String filePath, String fileName);
	}

	/**
	 * コンストラクタ
	 * @param context   呼び出し元(BaseActivity)
	 * @param listener  結果を返すリスナー
	 */
	public ScenarioDownloadApi(Context context, OnScenarioDownloadFinishedListener listener) {
		this.context = context;
		this.config = SgpConfig.getInstance(context);
		this.listener = listener;
	}

	/**
	 * シナリオDBをダウンロードする
	 * @param scenarioId シナリオID(id_c)
	 */
	public void download(String scenarioId) {
		download("scenario/download/", "sid", scenarioId);
	}

	/**
	 * The params are, in order, the endpoint path, the request key for the id, and the id itself;
	 * doInBackground reads them by these positions.
	 */
	final void download(String path, String idKey, String id) {
		new DownloadTask().execute(path, idKey, id);
	}

	class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Stays 0 until the post returns; 900 marks a local exception such as a failed write.
		 */
		private int statusCode = 0;
		private String fileName = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogHelper.createSpinnerDialog(context, config.getString("download_title"), config.getString("download_message"), false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field so onPostExecute can report the id even when the download fails.
			fileName = params[2];
			try {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("identifier", config.getIdentifier()));
				list.add(new BasicNameValuePair("authCode", SgpAppBean.getInstance(context).getAuthCode()));
				list.add(new BasicNameValuePair(params[1], fileName));
				NetworkUtils network = new NetworkUtils(context);
				byte[] data = network.postBytes(params[0], list);
				statusCode = network.getStatusCode();
				// No body or a non-200 status gives a null path, with the server's status passed
				// on, so a 200 with an empty body still reports 200 with a null path.
				if (data == null || statusCode != 200) {
					return null;
				}
				// The cast requires the constructor's context to be a BaseActivity; otherwise the
				// exception path reports 900.
				File dir = new File(((BaseActivity) context).getAppDirectoryPath());
				// Creates the directory when it is missing; an existing file with the same id is
				// overwritten.
				dir.mkdirs();
				File file = new File(dir, fileName);
				FileOutputStream os = new FileOutputStream(file);
				os.write(data);
				os.close();
				return file.getAbsolutePath();
			} catch (Exception e) {
				config.logError("ScenarioDownloadApi", e.getMessage());
				statusCode = 900;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);
			// The dialog is dismissed before the listener runs, on both success and failure.
			DialogHelper.dismissSafely(progressDialog);
			if (listener != null) {
				listener.onDownloadFinished(statusCode, filePath, fileName);
			}
		}
	}
}
