/*
 * Continues the manager's loading chain after the FAQ images: success fetches the FAQ contents,
 * and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.FaqImageDownloadTask;

class LoadDataManagerFaqImageListener implements FaqImageDownloadTask.OnFaqImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerFaqImageListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFailure() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryFaqImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the remaining steps and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onSuccess() {
        this.manager.loadFaqContents();
    }
}
