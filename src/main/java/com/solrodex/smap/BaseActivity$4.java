package com.solrodex.smap;

import android.view.View;

class BaseActivity$4 implements View.OnClickListener {
    private final String fileName;
    final BaseActivity activity;

    BaseActivity$4(BaseActivity activity, String str) {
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
