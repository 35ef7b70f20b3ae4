/*
 * Ends the user data sync for LoadDataManager. Success and error take the same path: count one
 * more connection on the manager, then run MigrationManager on its activity. The error code is not
 * used.
 */
package com.solrodex.smap.common;

import com.solrodex.smap.api.UserDataSyncApi;
import com.solrodex.smap.utils.MigrationManager;

class LoadDataManagerUserDataSyncListener implements UserDataSyncApi.OnUserdataLoadFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerUserDataSyncListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onError(int errorCode) {
        this.manager.incrementConnectCount();
        new MigrationManager().runMigration(this.manager.activity);
    }

    @Override
    public void onSuccess() {
        this.manager.incrementConnectCount();
        new MigrationManager().runMigration(this.manager.activity);
    }
}
