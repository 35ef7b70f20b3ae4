/*
 * Accepts the overwrite: scenario preferences are reset before the file starts, and the dialog
 * closes last.
 */
package com.solrodex.smap;

import android.content.DialogInterface;

class BaseActivityOverwriteConfirmListener implements DialogInterface.OnClickListener {
    private final String fileName;
    final BaseActivity activity;

    BaseActivityOverwriteConfirmListener(BaseActivity activity, String str) {
        this.activity = activity;
        this.fileName = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.resetScenarioPrefs();
        this.activity.startScenarioFile(this.fileName);
        dialog.dismiss();
    }
}
