/*
 * Dialog callback that reruns the FAQ contents load on the wrapped listener's manager when the
 * button id is -1; any other id does nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryFaqContentsListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerFaqContentsListener outer;

    RetryFaqContentsListener(LoadDataManagerFaqContentsListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadFaqContents();
        }
    }
}
