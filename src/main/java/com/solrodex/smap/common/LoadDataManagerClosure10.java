package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.StartupGuideContentsApi;

class LoadDataManagerClosure10 implements StartupGuideContentsApi.OnStartupFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerClosure10(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onSuccess() {
        this.manager.loadInvitationImage();
    }

    @Override
    public void onError(int errorCode) {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryStartupGuideContentsListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            this.manager.syncUserDataRequest();
        }
    }
}
