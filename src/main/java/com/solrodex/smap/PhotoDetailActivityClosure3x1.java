package com.solrodex.smap;

import com.solrodex.smap.api.PhotoAlbumDownloadApi;

class PhotoDetailActivityClosure3x1
    implements PhotoAlbumDownloadApi.OnAlbumDownloadFinishedListener {

    final PhotoDetailActivityClosure3 owner;

    @Override
    public void onAlbumDownloadFinished(int resultCode, String albumPriceId, String productCode) {
        PhotoDetailActivity.albumDownloading = false;
        if (albumPriceId != null) {
            owner.activity.updateAlbumState(albumPriceId);
            PhotoDetailActivity.CollectionPhotoAdapter adapter = owner.activity.createCollectionPhotoAdapter();
            owner.activity.photoListView.setAdapter(adapter);
        }
        owner.activity.dismissProgress();
    }

    PhotoDetailActivityClosure3x1(PhotoDetailActivityClosure3 owner) {
        this.owner = owner;
    }
}
