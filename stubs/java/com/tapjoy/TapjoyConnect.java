// Stand-in for TapjoyConnect of the Tapjoy SDK (the offer wall), which is not on Maven Central. Nothing here reaches the internet.
package com.tapjoy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The Tapjoy connection as the app uses it. The offer wall is "shown" when the device is online; offline its request
 * fails as the SDK's does. Points are credited by Tapjoy's server, which the stand-in does not have, so the
 * earned-points notifier is never called and the user id is not sent anywhere.
 */
public class TapjoyConnect {

	private static TapjoyConnect instance = null;

	private final Context context;

	private TapjoyConnect(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// appId and secretKey are ignored; the SDK sends them to Tapjoy's server to connect.
		instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
	}

	public void setUserID(String userId) {
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			notifier.getOffersResponse();
		} else {
			notifier.getOffersResponseFailed("Unable to connect to the offer wall");
		}
	}
}
