/*
 * Continues the manager's loading chain after the startup guide contents: success starts the
 * invitation image, and failure shows a retry dialog when offline.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.StartupGuideContentsApi;

class LoadDataManagerStartupGuideContentsListener implements StartupGuideContentsApi.OnStartupFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerStartupGuideContentsListener(LoadDataManager loadDataManager) {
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
            // Online failures skip the remaining steps and go straight to the user data sync.
            this.manager.syncUserDataRequest();
        }
    }
}
