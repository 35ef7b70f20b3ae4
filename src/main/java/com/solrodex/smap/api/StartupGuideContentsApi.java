/*
 * Fetches each startup guide's HTML from the server on a background task and stores it in the
 * cache temp folder, skipping guides whose file is already fresh. fetchStartupGuidesFromServer
 * stores the listener, the guide list and the dialog flag in fields that the task reads. The
 * task's final status decides the callback: 200 means success, and anything else is reported as an
 * error code.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.item.StartupGuideItem;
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

/**
 * スタートアップガイドのコンテンツ(HTML)をサーバーから取得し、ローカルストレージ(一時領域)に保存する。
 */
public class StartupGuideContentsApi {

    public interface OnStartupFinishedListener {
        public void onSuccess();
        public void onError(int errorCode);
    }

    private Context context = null;
    private SgpConfig config = null;
    private ProgressDialog progressDialog;
    private boolean showDialog = false;
    private List<StartupGuideItem> items = null;
    private OnStartupFinishedListener listener = null;

    public StartupGuideContentsApi(Context context) {
        this.context = context;
        this.config = SgpConfig.getInstance(this.context);
    }

    /**
     * コンテンツ（HTML）を現在設定しているWebサーバーから取得する。
     * @param listener  結果を返すリスナー
     * @param items     スタートアップガイドのリスト
     * @param showDialog    通信実行を行うダイアログ表示の要否
     */
    public void fetchStartupGuidesFromServer(OnStartupFinishedListener listener, List<StartupGuideItem> items, boolean showDialog) {
        this.listener = listener;
        this.showDialog = showDialog;
        this.items = items;
        // Identifier and auth code are read here on the calling thread and reach the task as
        // params 0 and 1.
        new StartupGuideTask().execute(config.getIdentifier(), SgpAppBean.getInstance(context).getAuthCode());
    }

    class StartupGuideTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created at most once per instance, and not at all without a context or
            // when showDialog is false.
            if (progressDialog == null && context != null && showDialog) {
                progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getString("dialog_msg_startup_guide"), false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts at 200, so an empty list or one that is fully skipped reports success.
            int statusCode = 200;
            try {
                // Delivered files live under the files dir; new downloads go only to the cache
                // temp folder.
                final String folderName = context.getFilesDir().getAbsolutePath() + "/content/";
                final String tempFolderName = context.getCacheDir().getAbsolutePath() + "/temp/";
                NetworkUtils networkUtils = new NetworkUtils(context);
                for (StartupGuideItem item : items) {
                    // 配信済み、または一時領域に新しいファイルがある場合はダウンロードしない
                    String filename = item.getFileKeyName() + ".html";
                    // While the network is down, every remaining guide is skipped rather than
                    // failed, so with no connection the task still returns 200.
                    if (FileUtils.isFileFresh(folderName, filename, item.getUpdated())
                            || FileUtils.isFileFresh(tempFolderName, filename, item.getUpdated())
                            || !SgpUtility.isNetworkConnected(context)) {
                        continue;
                    }
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    list.add(new BasicNameValuePair("identifier", params[0]));
                    list.add(new BasicNameValuePair("authCode", params[1]));
                    list.add(new BasicNameValuePair("startupguide_id", item.getStartupGuideId()));
                    String json = networkUtils.post("startupguide/detail/", list);
                    statusCode = networkUtils.getStatusCode();
                    // The first non-200 status stops the loop and becomes the result; guides
                    // already written stay in the temp folder.
                    if (statusCode != 200) {
                        break;
                    }
                    if (StringUtils.isNotEmpty(json)) {
                        // The body must be a JSON array whose first element is the HTML to write,
                        // stored with the guide's updated value; an empty array passes null as the
                        // content.
                        FileUtils.writeStringToFile(filename, tempFolderName, item.getUpdated(), new JSONArray(json).optString(0, null));
                    }
                }
            } catch (JSONException e) {
                config.logError("StartupGuideContentsApi", e.getMessage());
                // A body that is not a JSON array ends the whole run with 424, and any other
                // exception ends it with 900.
                statusCode = 424;
            } catch (Exception e) {
                config.logError("StartupGuideContentsApi", e.getMessage());
                statusCode = 900;
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);
            DialogHelper.dismissSafely(progressDialog);
            if (listener != null) {
                // Only exactly 200 counts as success; every other code, including 424 and 900,
                // goes to onError.
                if (statusCode == 200) {
                    listener.onSuccess();
                } else {
                    listener.onError(statusCode);
                }
            }
        }
    }
}
