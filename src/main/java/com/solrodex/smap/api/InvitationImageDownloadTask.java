/*
 * Downloads the still images of each invitation item in the background with authentication,
 * optionally showing a spinner dialog, and reports success or failure to a listener. For each
 * item, selectImages maps each InvitaionImageKind to a list of stills: BeInvited to the primary
 * stills and Invite to the secondary ones. downloadImages sends every still that has a URL to
 * NetworkUtils.downloadWithAuth. The first failed download stops the whole run, and cancellation
 * is reported as failure.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

import java.util.List;

/**
 * 招待画像を取得するAsyncTask。
 *
 * 【注意事項】
 * AsyncTask実行時に引数として渡す招待は必ずfileNameが埋まっていること！（保存するファイル名に使う）
 * （ここでは提供されたファイル名を使う）
 */
public class InvitationImageDownloadTask extends AsyncTask<InvitationBasicItem, Integer, Boolean> {
    /**
     * 招待画像の種類
     */
    public enum InvitaionImageKind {
        BeInvited,
        Invite,
    }

    public interface OnInvitaionImageDownloadListener {
        public void onSuccess();
        public void onFailure();
    }

    private Context context = null;
    private SgpConfig config = null;
    private ProgressDialog progressDialog;
    private boolean inProgress = false;
    private boolean showDialog = false;
    private OnInvitaionImageDownloadListener listener = null;

    /**
     * コンストラクタ
     * @param context       呼び出し元
     * @param showDialog    画面ロックなどを行うプログレスダイアログ表示
     * @param listener      処理結果を返すリスナー
     */
    public InvitationImageDownloadTask(Context context, boolean showDialog, OnInvitaionImageDownloadListener listener) {
        this.context = context;
        this.config = SgpConfig.getInstance(this.context);
        this.listener = listener;
        this.showDialog = showDialog;
    }

    /**
     * 招待の画像の種類に応じた画像群を取り出す。
     * @param item  招待
     * @param kind  取り出す画像の種類
     */
    private List<InvitationBasicStillItem> selectImages(InvitationBasicItem item, InvitaionImageKind kind) {
        // Stays null for a kind without a case, and downloadImages treats null as no images.
        List<InvitationBasicStillItem> stills = null;

        switch (kind) {
            case BeInvited:
                stills = item.getPrimaryStills();
                break;

            case Invite:
                stills = item.getSecondaryStills();
                break;

            default:
                break;
        }

        return stills;
    }

    /**
     * コンテンツ（各招待の画像群）を現在設定しているWebサーバーから取得する。
     * @param items 招待の一覧
     */
    protected Boolean downloadImages(InvitationBasicItem... items) {
        NetworkUtils networkUtils = new NetworkUtils(this.context);
        // Starts true, so no items, empty still lists or stills without URLs all give success.
        boolean success = true;

        // すべてのItemを対象にループさせ、画像をダウンロードする
        InvitaionImageKind[] imageKinds = InvitaionImageKind.values();
     Loop:
        for (InvitationBasicItem item : items) {
            // Checked once per item before its downloads; once the task is cancelled, AsyncTask
            // calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                break;
            }

            // 各種画像の種類について操作を行う
            for (InvitaionImageKind kind : imageKinds) {
                List<InvitationBasicStillItem> stills = selectImages(item, kind);
                if (stills != null && stills.size() != 0) {
                    for (InvitationBasicStillItem still : stills) {
                        // Null entries and stills without a URL are skipped; the others are saved
                        // under their key name along with their update value and size.
                        if (still != null && still.getStillUrl() != null) {
                            success = networkUtils.downloadWithAuth(still.getStillUrl(),
                                    still.getStillKeyName(),
                                    still.getStillUpdate(),
                                    still.getStillSize());
                            // break Loop leaves all three loops and returns false. For example,
                            // with two items where the first item's second still fails, neither
                            // that item's remaining stills nor the second item are fetched.
                            if (!success) {
                                // 途中でエラーが起きたら停止する
                                break Loop;
                            }
                        }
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
                    config.getResourceString("dialog_msg_invitation_image"),
                    false);

            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(InvitationBasicItem... items) {
        return downloadImages(items);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        handleResult(success);
    }

    /**
     * 招待画像の取得結果を処理する
     * @param success   成否を表すフラグ
     */
    protected void handleResult(Boolean success)
    {
        super.onPostExecute(success);
        DialogHelper.dismissSafely(progressDialog);
        inProgress = false;

        // The dialog is already dismissed when the listener runs.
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
