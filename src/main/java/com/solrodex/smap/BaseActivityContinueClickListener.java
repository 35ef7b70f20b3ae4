/*
 * Resumes a scenario by starting its file on the activity without any reset, then dismisses the
 * activity's shared alertDialog and sets it to null so later checks see none.
 */
package com.solrodex.smap;

import android.view.View;

class BaseActivityContinueClickListener implements View.OnClickListener {
    private final String fileName;
    final BaseActivity activity;

    BaseActivityContinueClickListener(BaseActivity activity, String str) {
        this.activity = activity;
        this.fileName = str;
    }

    @Override
    public void onClick(View v) {
        this.activity.startScenarioFile(this.fileName);
        if (this.activity.alertDialog != null) {
            this.activity.alertDialog.dismiss();
            this.activity.alertDialog = null;
        }
    }
}
