package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryFaqImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerClosure7 outer;

    RetryFaqImagesListener(LoadDataManagerClosure7 closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadFaqImages();
        }
    }
}
