/*
 * Dialog callback that restarts the character image load on the wrapped listener's manager when
 * button -1 is pressed; other ids do nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryCharacterImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerCharacterImageListener outer;

    RetryCharacterImagesListener(LoadDataManagerCharacterImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadCharacterImages();
        }
    }
}
