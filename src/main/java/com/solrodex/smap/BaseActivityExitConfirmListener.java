/*
 * Acts on the exit confirmation's positive button. The start and menu-list screens exit by
 * reopening MyPageActivity with an exit extra and finishing, while every other screen calls
 * exitProcess.
 */
package com.solrodex.smap;

import android.content.Intent;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.scenario.StartActivity;

class BaseActivityExitConfirmListener implements SgpUtility.onDialogFinishedListener {
    final BaseActivity activity;

    BaseActivityExitConfirmListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClicked(int button) {
        // -1 is DialogInterface.BUTTON_POSITIVE; other buttons do nothing.
        if (button == -1) {
            String className = this.activity.getClass().getName();
            String startName = StartActivity.class.getName();
            String menuListName = MenuListActivity.class.getName();
            Intent intent;
            // The class names must match exactly, so subclasses of these screens take the
            // exitProcess path.
            if (className.equals(startName) || className.equals(menuListName)) {
                intent = new Intent(this.activity.getApplicationContext(), MyPageActivity.class);
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
                intent.setFlags(335544320);
                intent.putExtra("exit", true);
                this.activity.startActivity(intent);
                this.activity.finish();
                return;
            }
            this.activity.exitProcess();
        }
    }
}
