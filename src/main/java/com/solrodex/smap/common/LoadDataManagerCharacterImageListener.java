/*
 * Continues the manager's loading chain after the character images: success starts the scenario
 * images, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.CharactersImageDownloadTask;

class LoadDataManagerCharacterImageListener implements CharactersImageDownloadTask.OnCharactersImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerCharacterImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onDownloadFailed() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryCharacterImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the remaining downloads and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onDownloadSucceeded() {
        this.manager.loadScenarioImages();
    }
}
