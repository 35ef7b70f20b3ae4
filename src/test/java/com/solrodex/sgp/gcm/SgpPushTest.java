/*
 * Runs on SettingsApp so that each test can put keys in SettingsApp.settings, which setUp empties.
 * Push and registration follow one path: a broadcast to the app's receiver starts
 * GCMIntentService, and handleInService runs that service until it stops itself. After that the
 * tests check the notification manager, GCMRegistrar's stored state and GameServer's registration
 * count. Two more tests cover the install referrer, by the preferences each tracker writes, and
 * the free-coin offer wall, by SgpFreeCoin's enabled state and the dialog for a failed offline
 * request. waitFor delegates to SgpBillingTest's polling loop.
 */
package com.solrodex.sgp.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.AppTest;
import com.solrodex.sgp.SettingsApp;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpFreeCoin;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.stubs.GameServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Push messages and the GCM registration (through the GCM stand-in), the install referrer, the free-coin offer wall.
 */
@Config(application = SettingsApp.class)
public class SgpPushTest extends AppTest {

	private Application app;

	@Before
	public void setUp() {
		// Under this @Config the test context is the SettingsApp application, so the cast holds.
		app = (Application) context;
		// The settings map is static and would otherwise carry keys over from an earlier test.
		SettingsApp.settings.clear();
	}

	@Test
	public void aPushMessageIsNotifiedAndItsNotificationOpensTheMessage() throws Exception {
		// the GCM service's broadcast
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", "A new story!"));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted by the service, so the service must be run before any
		// notification can appear.
		handleInService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("A new story!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// unlocking the screen clears the stored message (SgpScreenStateService): the notification still opens its own
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().commit();
		// The notification's content intent targets SgpMypageActivity and carries the message
		// itself, which is why clearing the preferences above does not lose it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SgpMypageActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(SgpMypageActivity.class, open).setup();
		assertEquals("A new story!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSplashRegistersTheDeviceAndTheServerGetsTheIdOnce() throws Exception {
		// first start: GCM hands an id, the server does not know the player yet
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		handleInService();
		final String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.startsWith("APA91"));
		// The server is not told yet because the player has no auth code at this point.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// the player is registered; the next start sends the known id to the server, once
		registerPlayer();
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GCMRegistrar.isRegisteredOnServer(app);
			}
		});
		// The extra idle gives a second send time to happen, so a count of 1 shows that the id was
		// sent only once.
		idle(500);
		assertEquals(1, GameServer.registrations(regId));
	}

	@Test
	public void theReferrerReachesTheTrackersWhoseAppIdIsSet() throws Exception {
		// An empty PARTYTRACK_APP_ID turns that tracker off: its preferences get no referrer. The
		// appAdForce id key is left unset, and that tracker stores the referrer.
		SettingsApp.settings.put("PARTYTRACK_APP_ID", "");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
		idle(50);
		assertEquals("utm_source=test", app.getSharedPreferences("appAdForce", Context.MODE_PRIVATE).getString("referrer", null));
		assertNull(app.getSharedPreferences("partytrack", Context.MODE_PRIVATE).getString("referrer", null));
	}

	@Test
	public void theOfferWallNeedsTheTapjoySettingsAndReportsAFailedRequest() throws Exception {
		// create() only: the activity is needed just as the host for the offer wall.
		SgpBillingActivity activity = Robolectric.buildActivity(SgpBillingActivity.class).create().get();
		SgpFreeCoin freeCoin = new SgpFreeCoin();
		// An empty app id leaves the offer wall disabled after init.
		SettingsApp.settings.put("TAPJOY_APPID", "");
		freeCoin.initTapjoy(activity);
		assertFalse(freeCoin.isEnabled());

		// With the key absent, init enables the wall.
		SettingsApp.settings.clear();
		freeCoin.initTapjoy(activity);
		assertTrue(freeCoin.isEnabled());
		// Offline, showOffers2 fails, and the failure is reported as a dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		freeCoin.showOffers2();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
	}

	/** GCMBroadcastReceiver has started <package>.GCMIntentService (the platform's, under the default build): run it */
	private void handleInService() throws Exception {
		// The idle lets the GCM receiver start its service. getNextStartedService removes that
		// intent from the queue.
		idle(50);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName() + ".GCMIntentService", intent.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, as the first start of a service
		// would.
		final ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// The service calls stopSelf when its work is done, so that marks the moment its results
		// can be read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
	}

	/**
	 * Creates the player on the API's create/ endpoint with this device's terminal id, waits for
	 * the JSON reply and stores its entry.authCode in the bean. After that the splash treats the
	 * player as known. The one-element array lets the anonymous listener hand the reply back.
	 */
	private void registerPlayer() throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("termId", SgpAppBean.getInstance(app).getUserId()));
		new SgpHttp(app).post(new SgpHttp.OnPostFinishedListener() {
			public void onPostFinished(JSONObject result) {
				reply[0] = result;
			}
		}, SgpAppBean.getInstance(app).getConfig().getApiBaseUrl() + "create/", params);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		SgpAppBean.getInstance(app).setAuthCode(reply[0].getJSONObject("entry").getString("authCode"), null);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		com.solrodex.sgp.billing.SgpBillingTest.waitFor(condition);
	}
}
