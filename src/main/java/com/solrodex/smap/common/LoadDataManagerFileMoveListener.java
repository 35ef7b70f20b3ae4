/*
 * Runs once files have moved. When anything changed and a metadata key is pending, it caches that
 * key under the metadata endpoint, then applies and clears the pending data. After that it either
 * shows the new version dialog or continues to the user data sync.
 */
package com.solrodex.smap.common;

import com.solrodex.smap.item.MetaDataCacheItem;
import com.solrodex.smap.utils.FileUtils;

import org.apache.commons.lang.StringUtils;

class LoadDataManagerFileMoveListener implements FileUtils.OnFileMoveListener {
    final LoadDataManager manager;

    LoadDataManagerFileMoveListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onFileMoved(boolean anyChanges) {
        if (anyChanges && StringUtils.isNotEmpty(this.manager.pendingDataKey)) {
            // With no url pending, the current auth code is used as the cache item's auth code.
            if (this.manager.pendingDataUrl == null) {
                this.manager.pendingDataUrl = this.manager.activity.getAppBean().getAuthCode();
            }
            MetaDataCacheItem item = new MetaDataCacheItem();
            item.setAuthCode(this.manager.pendingDataUrl);
            item.setKey("r2/meta_data/get/");
            item.setValue(this.manager.pendingDataKey);
            if (DatabaseManager.getInstance().saveMetaDataCache(item)) {
                // Apply runs before clear because it needs the pending values; if the save fails,
                // neither runs and the pending data stays.
                this.manager.applyPending();
                this.manager.clearPending();
            }
        }
        // Checked even when nothing moved, so an app below the minimum version always gets the
        // update dialog instead of the sync.
        if (this.manager.isVersionBelow(this.manager.minAppVersion, this.manager.activity.getConfig().getVersionCode())) {
            this.manager.showNewVersionDialog(this.manager.activity);
        } else {
            this.manager.syncUserDataRequest();
        }
    }
}
