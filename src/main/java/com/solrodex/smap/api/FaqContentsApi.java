/*
 * Downloads FAQ detail HTML for a list of items in the background and writes each response into a
 * temp folder under the cache directory, leaving the files folder untouched. fetchFaqsFromServer
 * fills in the stored identifier and auth code and then calls fetchFaqs. fetchFaqs stores the
 * listener, dialog flag and item list in fields and starts a FaqTask. The task reads those fields
 * from its background thread and UI callbacks, so they must be set before execute, as fetchFaqs
 * does. Its single status code reaches the listener through handleResult: 200 for success,
 * otherwise an HTTP or internal code.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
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
 * FAQ API を使用して、FAQの情報をサーバーから取得しローカルストレージ下に保存する。
 * 注：ダウンロードするだけであり、コンテンツをアプリ据え置きの場所には動かさない。
 */
public class FaqContentsApi {
    /**
     * FAQコンテンツ群を取得した後に通知を受け取るインタフェース
     */
    public interface OnFaqFinishedListener {
        public void onSuccess();
        public void onError(int errorCode);
    }
    private Context context = null;
    private SgpConfig config = null;
    /**
     * Created in onPreExecute only while still null and never cleared in this class, so later
     * tasks on the same instance keep the same dialog object.
     */
    private ProgressDialog progressDialog;
    private boolean showDialog = false;
    /**
     * Set by fetchFaqs and read by the background loop; a null list ends in the generic 900 status
     * through the catch-all.
     */
    private List<FrequentlyAskedQuestionsItem> items = null;
    private OnFaqFinishedListener listener = null;

    /**
     * コンストラクタ
     * @param context   呼び出し元
     */
    public FaqContentsApi(Context context) {
        this.context = context;
        this.config = SgpConfig.getInstance(this.context);
    }

    /**
     * FAQ用のコンテンツ(HTML)をWebサーバーから取得する。
     * @param listener  結果を返すリスナー
     * @param identifier    端末の識別子
     * @param authCode      端末の認証コード
     * @param items         FAQのリスト
     * @param showDialog    通信実行を行うダイアログ表示の要否
     */
    public void fetchFaqs(OnFaqFinishedListener listener, String identifier, String authCode, List<FrequentlyAskedQuestionsItem> items,
                          boolean showDialog) {
        this.listener = listener;
        this.showDialog = showDialog;
        this.items = items;
        // The arguments reach downloadFaqs as params[0] = identifier and params[1] = auth code.
        new FaqTask().execute(identifier, authCode);
    }

    /**
     * コンテンツ（HTML）を現在設定しているWebサーバーから取得する。
     * 注：設定済みの識別子と認証コードを使う
     * @param listener  結果を返すリスナー
     * @param items     FAQのリスト
     * @param showDialog    通信実行を行うダイアログ表示の要否
     */
    public void fetchFaqsFromServer(OnFaqFinishedListener listener, List<FrequentlyAskedQuestionsItem> items,
                                   boolean showDialog) {
        fetchFaqs(listener, config.getIdentifier(), SgpAppBean.getInstance(context).getAuthCode(),
                items, showDialog);
    }

    /**
     * FAQの情報をコンテンツを取得する非同期処理タスク。
     */
    class FaqTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when requested and a context exists; its text comes from the
            // config resource key dialog_msg_faq.
            if (progressDialog == null && context != null && showDialog) {
                progressDialog = DialogHelper.createSpinnerDialog(context,
                        null,
                        config.getResourceString("dialog_msg_faq"),
                        false);

                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... args) {
            return downloadFaqs(args);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * FAQ情報をサーバーから取得する。
         * @param params    REST API利用に必要なパラメータ(0=端末識別子、1=認証コード)
         */
        protected Integer downloadFaqs(String... params) {
            // Result contract: 200 for success, the HTTP code of the first failed detail request,
            // 424 for an unparsable response, or 900 for any other exception.
            int statusCode;
            try {
                String filename;
                // Delivered files are looked up in files/content, while new downloads are written
                // only to cache/temp.
                final String folderName = context.getFilesDir().getAbsolutePath() + "/content/";
                final String tempFolderName = context.getCacheDir().getAbsolutePath() + "/temp/";
                int availableCount = 0;
                NetworkUtils networkUtils = new NetworkUtils(context);

                // 最終更新日がFAQすべてにおいても新しい場合は通信を行わない。

                // FAQすべてをループし、情報を順次取得する
                statusCode = 200;
                String json;
                JSONArray jsonArray;
                // Because statusCode starts at 200, an empty list returns success, and so does a
                // list whose items are all current or all skipped while offline.
                for (FrequentlyAskedQuestionsItem item : items) {
                    // 先に配信済みの該当ファイルが存在するか確認し、日時を見て新しい場合はダウンロードしない
                    filename = item.getFileKeyName() + ".html";
                    // Items whose delivered file is current for item.getUpdated() are counted and
                    // not requested; for example, three items with two current files send one
                    // request.
                    if (FileUtils.isFileFresh(folderName, filename, item.getUpdated())) {
                        ++availableCount;
                    } else {
                        // FAQ詳細を取得する
                        final List<NameValuePair> list = new ArrayList<>();
                        list.add(new BasicNameValuePair("identifier", params[0]));
                        list.add(new BasicNameValuePair("authCode", params[1]));
                        list.add(new BasicNameValuePair("faq_id", item.getFaqId()));
                        // When offline, jsonArray becomes null and the item is passed over without
                        // changing statusCode, so the loop moves on to the next item.
                        if (SgpUtility.isNetworkConnected(context)) {
                            json = networkUtils.post("faq/detail/", list);
                            // The first non-200 reply breaks out of the loop and becomes the task
                            // result, and the remaining items are not tried.
                            statusCode = networkUtils.getStatusCode();

                            if (statusCode == 200) {
                                // 一時領域に新しいファイルが無い場合のみ応答を解析する
                                if (!FileUtils.isFileFresh(tempFolderName, filename, item.getUpdated()) && StringUtils.isNotEmpty(json)) {
                                    jsonArray = new JSONArray(json);
                                } else {
                                    jsonArray = null;
                                }
                            } else {
                                break;
                            }
                        } else {
                            jsonArray = null;
                        }
                        // Only the array's first element is written, as a string (null if absent),
                        // to temp/<fileKeyName>.html, stamped with item.getUpdated().
                        if (jsonArray != null) {
                            // 一時領域側に保存を行う
                            FileUtils.writeStringToFile(filename, tempFolderName, item.getUpdated(), jsonArray.optString(0, null));
                        }
                    }
                }

                // すべてのコンテンツが配信済みの場合成功になる
                if (availableCount == items.size()) {
                    statusCode = 200;
                }
            } catch (JSONException e) {
                config.logError("FaqContensApi", e.getMessage());
                // 424 marks a malformed detail response, and items after it are not processed.
                statusCode = 424;
            } catch (Exception e) {
                config.logError("FaqContensApi", e.getMessage());
                // 900 covers any other exception, such as a null items list.
                statusCode = 900;
            }

            return statusCode;
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * FAQの取得結果を処理する
         * @param statusCode    ステータスコード
         */
        protected void handleResult(Integer statusCode)
        {
            // The dialog is dismissed before the listener runs; any code other than 200 goes to
            // onError with that code.
            super.onPostExecute(statusCode);
            DialogHelper.dismissSafely(progressDialog);

            if (statusCode == 200)
            {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(statusCode);
                }
            }
        }
    }
}
