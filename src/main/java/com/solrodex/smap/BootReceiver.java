/*
 * Relaunches the splash activity when a reboot-action broadcast arrives whose data scheme matches
 * this app's package name.
 */
package com.solrodex.smap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrodex.sgp.activity.SgpSplashActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The package name travels as the scheme of the intent's data URI.
        String pkgName = intent.getData().getScheme();
        if (context.getPackageName().equals(pkgName) && "com.solrodex.smap.action.REBOOT_APPLICATION".equals(action)) {
            Intent activityIntent = new Intent(context, SgpSplashActivity.class);
            // FLAG_ACTIVITY_NEW_TASK
            activityIntent.setFlags(268435456);
            // A receiver's context is not an activity, so this launch needs the new-task flag set
            // above.
            context.startActivity(activityIntent);
        }
    }
}
