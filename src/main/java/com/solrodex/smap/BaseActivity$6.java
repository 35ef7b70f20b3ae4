package com.solrodex.smap;

import android.content.DialogInterface;

class BaseActivity$6 implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    BaseActivity$6(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
