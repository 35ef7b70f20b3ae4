/*
 * Continues the manager's loading chain after the FAQ contents: success starts the startup guide
 * images, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.FaqContentsApi;

class LoadDataManagerFaqContentsListener implements FaqContentsApi.OnFaqFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerFaqContentsListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onError(int errorCode) {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryFaqContentsListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online failures skip the remaining steps and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onSuccess() {
        this.manager.loadStartupGuideImages();
    }
}
