package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.NewsContentsApi;

/**
 * This is the news contents step. Success moves on to FAQ images.
 */
class LoadDataManagerNewsContentsListener implements NewsContentsApi.OnNewsFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerNewsContentsListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onError(int errorCode) {
        // When offline, the user is offered a retry of this step. When online, the remaining steps
        // are skipped and user data is synced.
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryNewsContentsListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onFinished() {
        this.manager.loadFaqImages();
    }
}
