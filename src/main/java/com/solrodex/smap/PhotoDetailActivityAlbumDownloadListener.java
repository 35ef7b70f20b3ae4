/*
 * Ends an album download started after a purchase is registered. It clears the static
 * albumDownloading flag, and when albumPriceId is not null it updates that album's state and
 * rebuilds the photo list from a new adapter.
 */
package com.solrodex.smap;

import com.solrodex.smap.api.PhotoAlbumDownloadApi;

class PhotoDetailActivityAlbumDownloadListener
    implements PhotoAlbumDownloadApi.OnAlbumDownloadFinishedListener {

    final PhotoDetailActivityAlbumPurchaseListener owner;

    @Override
    public void onAlbumDownloadFinished(int resultCode, String albumPriceId, String productCode) {
        PhotoDetailActivity.albumDownloading = false;
        if (albumPriceId != null) {
            owner.activity.updateAlbumState(albumPriceId);
            PhotoDetailActivity.CollectionPhotoAdapter adapter = owner.activity.createCollectionPhotoAdapter();
            owner.activity.photoListView.setAdapter(adapter);
        }
        // The progress dialog closes on success and failure alike.
        owner.activity.dismissProgress();
    }

    PhotoDetailActivityAlbumDownloadListener(PhotoDetailActivityAlbumPurchaseListener owner) {
        this.owner = owner;
    }
}
