/*
 * Downloads the button image of each given FAQ item on a background thread, with an optional
 * spinner dialog and a success or failure callback. For each item and each FaqImageKind,
 * extractImageInfo copies that kind's URL, update value, size and key name into four fields.
 * downloadImages then passes those fields to NetworkUtils.downloadContent. The first failed
 * download stops all work, and cancellation is reported to the listener as a failure.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

/**
 * FAQの画像群を取得し、ローカルストレージに保存するAsyncTask。
 *
 * 【注意事項】
 * AsyncTask実行時に引数として渡すFaqは必ずfileNameが埋まっていること！
 * （ここでは提供されたファイル名を使う）
 */
public class FaqImageDownloadTask extends AsyncTask<FrequentlyAskedQuestionsItem, Integer, Boolean> {
    /**
     * FAQで使う画像の種類
     */
    public enum FaqImageKind {
        Button,
    }

    public interface OnFaqImageDownloadListener {
        public void onSuccess();
        public void onFailure();
    }

    private Context context = null;
    private SgpConfig config = null;
    private ProgressDialog progressDialog;
    private boolean inProgress = false;
    private boolean showDialog = false;
    private OnFaqImageDownloadListener listener = null;

    /**
     * コンストラクタ
     * @param context       呼び出し元
     * @param showDialog    画面ロックなどを行うプログレスダイアログ表示
     * @param listener      処理結果を返すリスナー
     */
    public FaqImageDownloadTask(Context context, boolean showDialog, OnFaqImageDownloadListener listener) {
        this.context = context;
        this.config = SgpConfig.getInstance(this.context);
        this.listener = listener;
        this.showDialog = showDialog;
    }

    /**
     * 通信を行うFAQの画像の種類に応じた情報を取り出す。
     * @param faq   FAQ
     * @param kind  取り出す画像の種類
     */
    private void extractImageInfo(FrequentlyAskedQuestionsItem faq, FaqImageKind kind) {
        // A kind without a case leaves url null, so downloadImages skips it without a request.
        String url = null;
        long range = 0;
        long size = 0;
        String name = null;

        switch (kind) {
            case Button:
                url = faq.getButtonImageUrl();
                range = faq.getButtonImageUpdate();
                size = faq.getButtonImageSize();
                name = faq.getButtonImageKeyName();
                break;

            default:
                break;
        }

        this.fileUrl = url;
        // rangeStart receives the image's update value and rangeEnd its size; both are passed on
        // to downloadContent in that order.
        this.rangeStart = range;
        this.rangeEnd = size;
        this.fileName = name;
    }

    /**
     * These fields are overwritten for every item and kind, so they hold only the image currently
     * being fetched.
     */
    private long rangeStart;
    private long rangeEnd;
    private String fileUrl;
    private String fileName;

    /**
     * コンテンツ（FAQの画像群）を現在設定しているWebサーバーから取得する。
     * @param faqs          FAQの一覧
     */
    protected Boolean downloadImages(FrequentlyAskedQuestionsItem... faqs) {
        NetworkUtils networkUtils = new NetworkUtils(this.context);
        // Starts true, so an empty array, or items without button URLs, count as success.
        boolean success = true;

        // すべてのFAQを対象にループさせ、画像をダウンロードする
        FaqImageKind[] imageKinds = FaqImageKind.values();
     ItemLoop:
        for (FrequentlyAskedQuestionsItem item : faqs) {
            // Checked once per item before its downloads; once the task is cancelled, AsyncTask
            // calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                break;
            }

            // 各種画像の種類について操作を行う
            for (FaqImageKind kind : imageKinds) {
                extractImageInfo(item, kind);
                // A null URL means the item has no image of this kind; it is skipped without
                // touching success.
                if (fileUrl != null) {
                    success = networkUtils.downloadContent(
                            this.fileUrl,
                            this.fileName,
                            this.rangeStart,
                            this.rangeEnd);
                    // The labelled break leaves both loops, so after a failure no further images
                    // or items are fetched and false is returned.
                    if (!success) {
                        // 途中でエラーが起きたら停止する
                        break ItemLoop;
                    }
                }
            }
        }

        return success;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // This makes cancellation close the dialog and reach the listener as onFailure.
        handleResult(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProgress = true;
        if (progressDialog == null && context != null && showDialog) {
            progressDialog = DialogHelper.createSpinnerDialog(context,
                    null,
                    config.getResourceString("dialog_msg_faq_image"),
                    false);

            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(FrequentlyAskedQuestionsItem... items) {
        return downloadImages(items);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        handleResult(success);
    }

    /**
     * FAQの取得結果を処理する
     * @param success   成否を表すフラグ
     */
    protected void handleResult(Boolean success)
    {
        super.onPostExecute(success);
        DialogHelper.dismissSafely(progressDialog);
        inProgress = false;

        // The dialog is already dismissed when either callback runs.
        if (success)
        {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            if (listener != null) {
                listener.onFailure();
            }
        }
    }
}
