// Stand-in for GCMRegistrar of Google's GCM client library (gcm.jar): the GCM service was shut down and the library is not on Maven Central. Nothing here reaches the internet.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The registration half of the GCM client, as the app calls it. register() answers as the GCM service did: a
 * REGISTRATION broadcast to the app's GCMBroadcastReceiver carrying a registration id, derived here from the app and
 * the sender id. The id and the "registered on server" flag are kept in the library's preferences.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** The device has the GCM service: nothing to check here. */
	public static void checkDevice(Context context) {
	}

	/** The manifest's receivers: not checked here. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = "APA91" + Integer.toHexString((context.getPackageName() + ":" + String.join(",", senderIds)).hashCode());
		answer(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		answer(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	/** The GCM service's answer: a broadcast to the app (category = package) */
	private static void answer(Context context, Intent intent) {
		String pkg = context.getPackageName();
		context.sendBroadcast(intent.setPackage(pkg).addCategory(pkg));
	}

	public static String getRegistrationId(Context context) {
		// The stored id is returned as is; the library returns "" once the app's version code
		// differs from the one stored with it.
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	/** Releases the library's retry receiver: the stand-in has none. */
	public static void onDestroy(Context context) {
	}
}
