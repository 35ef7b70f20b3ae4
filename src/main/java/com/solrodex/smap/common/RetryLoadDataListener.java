/*
 * Dialog callback that reruns the manager's loadData through the metadata load listener it wraps;
 * any button id other than -1 does nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryLoadDataListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerMetadataLoadListener outer;

    RetryLoadDataListener(LoadDataManagerMetadataLoadListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // -1 is the positive (retry) button
        if (-1 == buttonId) {
            this.outer.manager.loadData();
        }
    }
}
