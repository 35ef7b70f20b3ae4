package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryStartupGuideContentsListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerClosure10 outer;

    RetryStartupGuideContentsListener(LoadDataManagerClosure10 closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadStartupGuideContents();
        }
    }
}
