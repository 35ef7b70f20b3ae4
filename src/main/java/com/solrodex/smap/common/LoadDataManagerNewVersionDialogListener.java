/*
 * Handles the update dialog: any button opens the app's Google Play page as a new task and then
 * exits the process.
 */
package com.solrodex.smap.common;

import android.content.Intent;
import android.net.Uri;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;

class LoadDataManagerNewVersionDialogListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManager manager;
    private final BaseActivity activity;

    LoadDataManagerNewVersionDialogListener(LoadDataManager loadDataManager, BaseActivity baseActivity) {
        this.manager = loadDataManager;
        this.activity = baseActivity;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // The button id is ignored, so every button leads to the store page for this package.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.activity.getApplication().getPackageName());
        Intent i = new Intent("android.intent.action.VIEW", uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(i);
        // The exit follows startActivity, so the store page is launched before this process ends.
        this.activity.exitProcess();
    }
}
