/*
 * Downloads the HTML detail of each given news item in the background and reports a status code to
 * a listener. `loadNews` stores the listener, item list and dialog flag in fields, then starts a
 * `NewsTask` with the identifier and auth code as its two string parameters. The task reads those
 * shared fields, so a second `loadNews` call before the first task ends replaces the list and
 * listener that the first task uses. Each item is skipped when its file under `files/content/` is
 * fresh. Otherwise the item's detail is posted to `news/detail/`, and the first element of the
 * returned JSON array is written under `cache/temp/`. In the end, status 200 goes to `onFinished`
 * and any other status goes to `onError`.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class NewsContentsApi {
	private Context context = null;
	private ProgressDialog progressDialog;
	private SgpConfig config = null;

	private boolean showDialog = false;
	private List<NewsItem> newsItems = null;

	private OnNewsFinishedListener listener = null;

	public NewsContentsApi(Context context) {
		this.context = context;
		this.config = SgpConfig.getInstance(this.context);
	}

	/**
	 * `items` is iterated in the background, so a null list throws inside the task's try block and
	 * is reported to `onError` as 900.
	 */
	public void loadNews(OnNewsFinishedListener listener, String identifier, String authCode, List<NewsItem> items, boolean isShowDialog) {
		this.listener = listener;
		showDialog = isShowDialog;
		this.newsItems = items;
		new NewsTask().execute(new String[]{identifier, authCode});
	}
	
	/**
	 * Fills in the identifier from `SgpConfig` and the auth code from `SgpAppBean`.
	 */
	public void loadNews(OnNewsFinishedListener listener, List<NewsItem> items, boolean isShowDialog)
	{
		loadNews(listener, this.config.getIdentifier(), SgpAppBean.getInstance(context).getAuthCode(), items, isShowDialog);
	}

	class NewsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return downloadNews((String[]) params);
		}

		/**
		 * `params[0]` is the identifier and `params[1]` is the auth code. `status` keeps the last
		 * HTTP code seen, and the loop stops at the first code that is not 200. For example, if
		 * every item is fresh, or the list is empty (0 of 0), `downloadcount` equals the size and
		 * 200 is returned. If one fetch answers 500, the loop stops and `onError(500)` follows.
		 */
		protected Integer downloadNews(String... params) {
			int status = 0;
			try {

				String outdir = context.getFilesDir().getAbsolutePath();
				String cachedir = context.getCacheDir().getAbsolutePath();
				outdir = outdir + "/content/";
				// cache
				cachedir = cachedir + "/" + "temp/";

				NetworkUtils network = new NetworkUtils(context);
				int downloadcount = 0;
				for (NewsItem item : newsItems) {
					boolean isneedget = true;
					String fileName = item.getFileKeyName() + ".html";
					// Freshness is checked in the content directory, keyed by the item's file name
					// and its update time. An item counted here never triggers a request.
					if (FileUtils.isFileFresh(outdir, fileName, item.getUpdated())) {
						isneedget = false;
						++downloadcount;
					}

					if (!isneedget)
						continue;

					ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
					requestData.add(new BasicNameValuePair("identifier", params[0]));
					requestData.add(new BasicNameValuePair("authCode", params[1]));
					requestData.add(new BasicNameValuePair("news_id_c", item.getNewsId()));

					JSONArray jsonArray = null;
					if (SgpUtility.isNetworkConnected(context)) {
						String string = network.post("news/detail/", requestData);

						status = network.getStatusCode();
						if (status != 200)
							break;

						// The response is parsed only when the cached copy is stale. When the
						// cache is already fresh, the fetched string is dropped and nothing is
						// written.
						if (!FileUtils.isFileFresh(cachedir, fileName, item.getUpdated())) {
							if (StringUtils.isNotEmpty(string)) {
								jsonArray = new JSONArray(string);
							}
						}
					} else {
						// offline: nothing is fetched, not treated as an error
						status = 200;
					}

					if (jsonArray != null) {
						// `optString(0, null)` takes the first array element, or null if there is
						// none. The file is stamped with the item's update time so the freshness
						// checks can compare it later.
						FileUtils.writeStringToFile(fileName, cachedir, item.getUpdated(), jsonArray.optString(0, null));
					}
				}

				if (downloadcount == newsItems.size()) status = 200;
			} catch (JSONException ex) {
				// A malformed response maps to 424, and any other exception maps to 900. Both
				// reach the listener through `onError`.
				config.logError("NewsContensApi", ex.getMessage());
				status = 424;
			} catch (Exception ex) {
				config.logError("NewsContensApi", ex.getMessage());
				status = 900;
			}

			return status;
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread after the background work. It dismisses any dialog before the
		 * listener is called.
		 */
		protected void onResult(Integer result) {
			super.onPostExecute(result);
			DialogHelper.dismissSafely(progressDialog);

			if (result == 200) {
				if (listener != null) listener.onFinished();
			} else {
				if (listener != null) listener.onError(result);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A dialog is created only when the caller asked for one and this instance has not
			// made one yet.
			if (progressDialog == null && context != null && showDialog) {
				progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getStringResource("dialog_msg_news"), false);
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((Integer) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			reportProgress((Integer[]) values);
		}
	}

	/**
	 * `onError` receives either the failing HTTP status or the task's own code, 424 or 900.
	 */
	public interface OnNewsFinishedListener {
		void onFinished();
		void onError(int status);
	}
}
