package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryCharaHomeImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerClosure12 outer;

    RetryCharaHomeImagesListener(LoadDataManagerClosure12 closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadCharaHomeImages();
        }
    }
}
