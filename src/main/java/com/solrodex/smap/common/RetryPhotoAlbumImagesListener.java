/*
 * Dialog callback that restarts the photo album image load on the wrapped listener's manager when
 * button -1 is pressed; any other button id does nothing.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryPhotoAlbumImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerPhotoAlbumImageListener outer;

    RetryPhotoAlbumImagesListener(LoadDataManagerPhotoAlbumImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadPhotoAlbumImages();
        }
    }
}
