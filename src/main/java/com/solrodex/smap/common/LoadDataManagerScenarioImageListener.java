/*
 * Continues the manager's loading chain after the scenario images: success starts the photo album
 * images, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.ScenarioImageDownloadTask;

class LoadDataManagerScenarioImageListener implements ScenarioImageDownloadTask.OnScenarioImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerScenarioImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFailed() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryScenarioImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the remaining steps and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onDownloaded() {
        this.manager.loadPhotoAlbumImages();
    }
}
