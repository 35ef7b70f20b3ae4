/*
 * Dismisses the overwrite dialog without resetting scenario preferences or starting a scenario,
 * whichever button was pressed.
 */
package com.solrodex.smap;

import android.content.DialogInterface;

class BaseActivityOverwriteCancelListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    BaseActivityOverwriteCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
