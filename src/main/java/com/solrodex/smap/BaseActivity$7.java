package com.solrodex.smap;

import android.content.DialogInterface;

class BaseActivity$7 implements DialogInterface.OnClickListener {
    private final String fileName;
    final BaseActivity activity;

    BaseActivity$7(BaseActivity activity, String str) {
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
