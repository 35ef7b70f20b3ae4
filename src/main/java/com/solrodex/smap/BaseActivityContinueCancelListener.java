/*
 * Dialog button handler that only dismisses the dialog it belongs to, whichever button was
 * pressed.
 */
package com.solrodex.smap;

import android.content.DialogInterface;

class BaseActivityContinueCancelListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    BaseActivityContinueCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
