/*
 * Continues the manager's loading chain after the photo album images: success fetches the news
 * contents, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.PhotoAlbumImageDownloadTask;

class LoadDataManagerPhotoAlbumImageListener implements PhotoAlbumImageDownloadTask.OnPhotoImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerPhotoAlbumImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFailed() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryPhotoAlbumImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the remaining steps and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onDownloaded() {
        this.manager.loadNewsContents();
    }
}
