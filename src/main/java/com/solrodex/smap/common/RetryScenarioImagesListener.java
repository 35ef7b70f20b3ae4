/*
 * Dialog callback that reruns the scenario image load on the wrapped listener's manager when the
 * button id is -1; other ids are ignored.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryScenarioImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerScenarioImageListener outer;

    RetryScenarioImagesListener(LoadDataManagerScenarioImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadScenarioImages();
        }
    }
}
