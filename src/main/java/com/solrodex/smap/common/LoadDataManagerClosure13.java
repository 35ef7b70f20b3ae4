package com.solrodex.smap.common;

import com.solrodex.smap.api.UserDataSyncApi;
import com.solrodex.smap.utils.MigrationManager;

class LoadDataManagerClosure13 implements UserDataSyncApi.OnUserdataLoadFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerClosure13(LoadDataManager loadDataManager) {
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
