/*
 * Dialog callback that reloads the startup guide images on the wrapped listener's manager when
 * button -1 is pressed; any other button id does nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryStartupGuideImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerStartupGuideImageListener outer;

    RetryStartupGuideImagesListener(LoadDataManagerStartupGuideImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadStartupGuideImages();
        }
    }
}
