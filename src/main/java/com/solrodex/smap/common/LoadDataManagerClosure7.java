package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.FaqImageDownloadTask;

class LoadDataManagerClosure7 implements FaqImageDownloadTask.OnFaqImageDownloadListener {
    final LoadDataManager manager;

    LoadDataManagerClosure7(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFailure() {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryFaqImagesListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            this.manager.syncUserDataRequest();
        }
    }

    @Override
    public void onSuccess() {
        this.manager.loadFaqContents();
    }
}
