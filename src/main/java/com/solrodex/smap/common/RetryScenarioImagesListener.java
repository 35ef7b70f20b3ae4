package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryScenarioImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerClosure4 outer;

    RetryScenarioImagesListener(LoadDataManagerClosure4 closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadScenarioImages();
        }
    }
}
