/*
 * Sends the device's user data to the sync endpoint and, on a good reply, applies the merged data
 * and caches the raw reply in the local database. requestSync builds the request JSON from the
 * current auth code on the UI thread, then a background task posts it and parses the reply as a
 * JSON object. onPostExecute turns a null object into an error code, and otherwise runs the apply
 * and save steps before calling onSuccess.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.UserDataSyncItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーデータ同期API呼び出しクラス
 * 端末のユーザーデータを送信し、サーバー側で統合されたユーザーデータを適用・保存する。
 */
public class UserDataSyncApi {
	private BaseActivity activity = null;
	private SgpConfig config = null;
	private ProgressDialog progressDialog;
	private boolean showDialog = false;
	private OnUserdataLoadFinishedListener listener = null;

	public interface OnUserdataLoadFinishedListener {
		void onSuccess();
		void onError(int errorCode);
	}

	public UserDataSyncApi(BaseActivity activity) {
		this.activity = activity;
		this.config = SgpConfig.getInstance(activity);
	}

	/**
	 * ユーザーデータの同期を行う
	 * @param listener    結果を返すリスナー
	 * @param showDialog  プログレスダイアログ表示の要否
	 */
	public void requestSync(OnUserdataLoadFinishedListener listener, boolean showDialog) {
		this.listener = listener;
		this.showDialog = showDialog;
		// The same auth code goes into the request JSON and the task params, so the reply is
		// stored against the code the data was built for.
		String authCode = activity.getAppBean().getAuthCode();
		new UserDataSyncTask().execute(config.getIdentifier(), authCode,
				new UserDataSyncRequest(authCode).getRequestJson().toString());
	}

	class UserDataSyncTask extends AsyncTask<String, Integer, JSONObject> {
		private int statusCode = 0;
		private String authCode = null;
		/**
		 * Kept so that the exact response text, not a re-serialised object, is what gets cached.
		 */
		private String rawJson = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created at most once per instance, since this class never clears the field.
			if (progressDialog == null && showDialog) {
				progressDialog = DialogHelper.createSpinnerDialog(activity, null, config.getString("dialog_msg_userdata_sync"), false);
				progressDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			authCode = params[1];
			JSONObject json = null;
			try {
				NetworkUtils network = new NetworkUtils(activity);
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("identifier", params[0]));
				list.add(new BasicNameValuePair("authCode", params[1]));
				list.add(new BasicNameValuePair("user_data", params[2]));
				rawJson = network.post("r2/user_data/sync/", list);
				statusCode = network.getStatusCode();
				// An empty body with 200 leaves json null, and onPostExecute then reports 424.
				if (statusCode == 200 && StringUtils.isNotEmpty(rawJson)) {
					json = new JSONObject(rawJson);
				}
			} catch (JSONException e) {
				config.logError("UserDataSyncApi", e.getMessage());
				// A body that is not a JSON object gives 424; any other exception gives 900.
				statusCode = 424;
			} catch (Exception e) {
				config.logError("UserDataSyncApi", e.getMessage());
				statusCode = 900;
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			DialogHelper.dismissSafely(progressDialog);
			if (json == null) {
				// Example: status 200 with an empty body arrives here as null and is reported as
				// 424, while a server 500 is passed through unchanged.
				if (statusCode == 200) {
					statusCode = 424;
				}
				if (listener != null) listener.onError(statusCode);
				return;
			}
			// 統合されたユーザーデータを適用し、端末に保存する
			new UserDataSyncResult(statusCode, json, authCode);
			UserDataSyncItem item = new UserDataSyncItem();
			item.setAuthCode(authCode);
			// The cache key is the endpoint path, and the value is the raw reply for the auth code
			// used in the request.
			item.setKey("r2/user_data/sync/");
			item.setValue(rawJson);
			DatabaseManager.getInstance().saveUserDataSync(item);
			if (listener != null) listener.onSuccess();
		}
	}
}
