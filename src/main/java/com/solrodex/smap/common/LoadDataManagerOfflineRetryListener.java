/*
 * Handles the offline retry dialog: button id -1 lowers the stored connect count by one and
 * restarts the whole data load, while any other button does nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.utils.GlobalPreferences;

class LoadDataManagerOfflineRetryListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerOfflineRetryListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            GlobalPreferences.getInstance().decrementConnectTotal();
            this.manager.loadData();
        }
    }
}
