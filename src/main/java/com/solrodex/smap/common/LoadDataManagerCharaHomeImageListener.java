/*
 * Continues the manager's loading chain after the character home images: success goes on to
 * loading local files, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.CharaHomeImageDownloadTask;

class LoadDataManagerCharaHomeImageListener implements CharaHomeImageDownloadTask.OnCharaHomeDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerCharaHomeImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onDownloadFailed() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryCharaHomeImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the rest of the chain and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onDownloadSucceeded() {
        this.manager.loadLocalFiles();
    }
}
