// Stand-in for the AppAdForce (F.O.X) SDK's install receiver, which is not on Maven Central. Nothing here reaches the internet.
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer in the SDK's preferences, as the SDK does before it reports the install to its server.
 */
public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("appAdForce", Context.MODE_PRIVATE).edit()
				.putString("referrer", intent.getStringExtra("referrer")).commit();
	}
}
