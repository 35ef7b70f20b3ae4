/*
 * Dialog callback that reloads the FAQ images through the wrapped listener's manager when the
 * button id is -1; other ids are ignored.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryFaqImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerFaqImageListener outer;

    RetryFaqImagesListener(LoadDataManagerFaqImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadFaqImages();
        }
    }
}
