/*
 * Routes the startup guide image download result back into LoadDataManager. Success goes on to
 * load the guide contents. On failure, an offline manager shows a retry dialog with its network
 * error message and retry buttons; otherwise it moves on to the user data sync request.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.StartupGuideImageDownloadTask;

class LoadDataManagerStartupGuideImageListener implements StartupGuideImageDownloadTask.OnStartupImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerStartupGuideImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFailure() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryStartupGuideImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onSuccess() {
        this.manager.loadStartupGuideContents();
    }
}
