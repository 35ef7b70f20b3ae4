/*
 * Dialog callback that reloads the chara home images through the manager held by the wrapped
 * listener, only when the button id is -1.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryCharaHomeImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerCharaHomeImageListener outer;

    RetryCharaHomeImagesListener(LoadDataManagerCharaHomeImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadCharaHomeImages();
        }
    }
}
