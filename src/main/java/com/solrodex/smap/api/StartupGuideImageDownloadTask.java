/*
 * Downloads each startup guide's button image on a background task and reports a single success or
 * failure to the listener after dismissing the optional progress dialog. Images are fetched one at
 * a time through NetworkUtils.downloadContent with the item's URL, key name, update value and
 * size, and the first failed download stops the run.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.StartupGuideItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

/**
 * スタートアップガイドのボタン画像を取得し、ローカルストレージ(一時領域)に保存するAsyncTask。
 */
public class StartupGuideImageDownloadTask extends AsyncTask<StartupGuideItem, Integer, Boolean> {

    public interface OnStartupImageDownloadListener {
        public void onSuccess();
        public void onFailure();
    }

    private Context context = null;
    private SgpConfig config = null;
    private ProgressDialog progressDialog;
    private boolean showDialog = false;
    private OnStartupImageDownloadListener listener = null;

    /**
     * コンストラクタ
     * @param context       呼び出し元
     * @param showDialog    画面ロックなどを行うプログレスダイアログ表示
     * @param listener      処理結果を返すリスナー
     */
    public StartupGuideImageDownloadTask(Context context, boolean showDialog, OnStartupImageDownloadListener listener) {
        this.context = context;
        this.config = SgpConfig.getInstance(this.context);
        this.listener = listener;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog == null && context != null && showDialog) {
            progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getString("dialog_msg_startup_image"), false);
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(StartupGuideItem... guides) {
        NetworkUtils networkUtils = new NetworkUtils(this.context);
        for (StartupGuideItem item : guides) {
            // A cancelled task leaves the loop and returns true, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so this path gives no listener callback.
            if (isCancelled()) {
                break;
            }
            // Items with no button image URL are skipped and count as success.
            if (item.getButtonImageUrl() != null
                    && !networkUtils.downloadContent(item.getButtonImageUrl(), item.getButtonImageKeyName(),
                            item.getButtonImageUpdate(), item.getButtonImageSize())) {
                // 途中でエラーが起きたら停止する
                return false;
            }
        }
        // Also the result for an empty argument list.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        DialogHelper.dismissSafely(progressDialog);
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }
}
