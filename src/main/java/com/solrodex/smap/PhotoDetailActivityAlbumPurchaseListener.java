/*
 * Receives the server's answer to an album purchase registration. On success it shows the
 * completion dialog, marks the album purchased locally and starts the album download. That
 * download's listener keeps this object as owner to reach the activity. On failure it calls
 * onPurchaseFailed.
 */
package com.solrodex.smap;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.PhotoAlbumDownloadApi;
import com.solrodex.smap.api.PurchaseRegistPhotoAlbumApi;
import com.solrodex.smap.common.LoadDataManager;

class PhotoDetailActivityAlbumPurchaseListener implements PurchaseRegistPhotoAlbumApi.OnPurchaseAlbumFinishedListener {
    final PhotoDetailActivity activity;

    PhotoDetailActivityAlbumPurchaseListener(PhotoDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRegistered(boolean isRegistered, String productId) {
        String msg = "onRegistFinished: result: " + isRegistered;
        activity.logInfo(msg);

        if (isRegistered == true) {
            // 「購入完了」のメッセージボックスを表示します。
            // ローカル購入履歴（Still）を更新します。
            SgpUtility.showMessageDialog(activity.activity, activity.resourceHelper.getStringResource("dialog_msg_purchase_complete"));
            LoadDataManager.getInstance().findPhotoAlbum(activity.characterId, productId).setPurchaseFlg(1);

            // The flag is static, so while any album download runs, a new registration marks the
            // album purchased but starts no second download.
            if (!PhotoDetailActivity.albumDownloading) {
                PhotoDetailActivity.albumDownloading = true;
                new PhotoAlbumDownloadApi(activity.activity, new PhotoDetailActivityAlbumDownloadListener(this))
                        .download(productId);
            }
        } else {
            activity.onPurchaseFailed();
        }
    }
}
