package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryPhotoAlbumImagesListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerClosure5 outer;

    RetryPhotoAlbumImagesListener(LoadDataManagerClosure5 closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadPhotoAlbumImages();
        }
    }
}
