// Stand-in for the PartyTrack SDK's referrer receiver, which is not on Maven Central. Nothing here reaches the internet.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer in the SDK's preferences, as the SDK does before it reports the install to its server.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("partytrack", Context.MODE_PRIVATE).edit()
				.putString("referrer", intent.getStringExtra("referrer")).commit();
	}
}
