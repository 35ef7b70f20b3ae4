/*
 * Dialog callback that restarts the startup guide contents load through the manager held by the
 * wrapped listener, only when the pressed button id is -1.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryStartupGuideContentsListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerStartupGuideContentsListener outer;

    RetryStartupGuideContentsListener(LoadDataManagerStartupGuideContentsListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadStartupGuideContents();
        }
    }
}
