/*
 * Runs SgpWebviewActivity with APP_TYPE "2" supplied by SettingsApp, which the class-level @Config
 * installs; @Before puts the setting and @After clears the shared static map so other test classes
 * see the resource values. The tests cover an offline start with retry, and a second start that
 * sends queued purchases before loading the game page into SgpWebView. Every wait is a bounded
 * loop of idle(50).
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SettingsApp;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.common.SgpWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * SgpWebviewActivity when the settings name a web game (APP_TYPE "2"): the network check, the start-up purchase recovery,
 * and the game page in SgpWebView.
 */
@Config(application = SettingsApp.class)
public class SgpWebGameStartTest extends AppTest {

	@Before
	public void webGame() {
		SettingsApp.settings.put("APP_TYPE", "2");
	}

	@After
	public void clearSettings() {
		SettingsApp.settings.clear();
	}

	@Test
	public void offlineTheStartAsksToRetryAndTheRetryShowsTheTitle() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online NetworkInfo is kept so it can be put back before the retry.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_NETWORK), SgpWebviewActivityTest.latestMessage());
		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is restored before the retry, so the retry finds a connection and shows the
		// title instead of the same error.
		SgpWebviewActivityTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.sgpTitleBase));
	}

	@Test
	public void aKnownPlayerSendsTheUnsentPurchasesThenPlaysTheWebGame() throws Exception {
		// This first start registers the player by a tap; the loop waits until the web view has
		// replaced the title.
		SgpWebviewActivity first = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		tap(first.findViewById(R.id.sgpTitleBase));
		for (int i = 0; i < 500 && first.findViewById(R.id.sgpWebView) == null; i++) {
			idle(50);
		}
		SgpPfSender sender = new SgpPfSender(context);
		// A minimal purchase with only order id, product id and token, queued without sending.
		sender.add(new JSONObject().put("orderId", "GPA.7").put("productId", "sgp_coin_100").put("purchaseToken", "t7").toString(), "sig");

		// A second start by the now known player; it waits for both the web view and an empty
		// pending list, since the recovery runs during start-up.
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		for (int i = 0; i < 500 && (activity.findViewById(R.id.sgpWebView) == null || !sender.getPendingPurchases().isEmpty()); i++) {
			idle(50);
		}
		assertTrue(sender.getPendingPurchases().isEmpty());
		SgpWebView web = (SgpWebView) activity.findViewById(R.id.sgpWebView);
		SgpAppBean bean = SgpAppBean.getInstance(context);
		// The loaded URL is the top URL followed by what getQueryString("?") returns.
		assertEquals(SgpConfig.getInstance(context).getTopUrl() + bean.getQueryString("?"), shadowOf(web).getLastLoadedUrl());
		// The bean holds this same instance, so other code reaches the page through the bean.
		assertSame(web, bean.getWebView());
	}
}
