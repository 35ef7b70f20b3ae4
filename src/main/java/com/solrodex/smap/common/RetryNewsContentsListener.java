/*
 * Dialog callback that reloads the news contents through the manager held by the wrapped listener
 * when the button id is -1; other ids are ignored.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryNewsContentsListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerNewsContentsListener outer;

    RetryNewsContentsListener(LoadDataManagerNewsContentsListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadNewsContents();
        }
    }
}
