/*
 * Exercises the coin shop end to end under Robolectric: it builds SgpBillingActivity, waits for
 * its list adapter, inflates rows to read their texts and clicks buy buttons. It then checks three
 * things: the latest AlertDialog message, the pending purchases kept by SgpPfSender and the
 * purchases kept by InAppBillingService. InAppBillingService.setPaid decides whether the store
 * accepts a purchase, and the shadow ConnectivityManager decides whether the device is online.
 * Asynchronous work is awaited with waitFor, which polls a condition while idling the main looper;
 * SgpPushTest reuses it. Recovery is driven directly through SgpBillingRecovery and its finish
 * callback.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * The coin shop (SgpBillingActivity) with the store stand-in and the game server stand-in; purchase recovery.
 */
public class SgpBillingTest extends AppTest {

	@Before
	public void setUp() {
		// the player's terminal id (SgpPlay registers it at start-up)
		SgpAppBean.getInstance(context).getUserId();
	}

	@Test
	public void shopListsTheProductsAndTheBalance() throws Exception {
		// openShop returns only once the adapter is set, so the counts below see the loaded
		// product list and not an empty one.
		ListView list = openShop();
		// sorted by product id, the balance first
		assertEquals(4, list.getAdapter().getCount());
		// Row 0 is the balance row, so product rows start at position 1.
		assertEquals("Balance: 0 coins", text(row(list, 0), R.id.sgpBillingItem));
		assertEquals("¥120", text(row(list, 1), R.id.sgpBillingBtn));
		assertEquals("100 coins", text(row(list, 1), R.id.sgpBillingItem));
		// The expected text ends in a space, and the comparison is exact, so that space must stay.
		assertEquals("100 coins ", text(row(list, 1), R.id.sgpBillingSubItem));
		// in preparation: no buy button
		assertEquals("In preparation", text(row(list, 2), R.id.sgpBillingItem));
		// The in-preparation row hides its button with GONE, not INVISIBLE, so it takes no space
		// in the row.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.sgpBillingBtn).getVisibility());
		assertEquals("¥600", text(row(list, 3), R.id.sgpBillingBtn));
	}

	@Test
	public void theUnpaidStoreRefusesThePurchase() throws Exception {
		ListView list = openShop();
		// setPaid was not called, so the store refuses and the shop reports code SGPBA02.
		row(list, 1).findViewById(R.id.sgpBillingBtn).performClick();
		assertEquals(context.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA02", latestMessage());
		// Both lists are empty: a refused purchase leaves nothing for recovery to resend.
		assertTrue(new SgpPfSender(context).getPendingPurchases().isEmpty());
		assertTrue(new InAppBillingService(context).getPurchases().isEmpty());

		// offline: not even asked
		list = openShop();
		// Going offline only after openShop lets the product list load first; the click then fails
		// before the store is asked.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row(list, 1).findViewById(R.id.sgpBillingBtn).performClick();
		// SGPBA01 tells the network refusal apart from the store refusal (SGPBA02) above.
		assertEquals(context.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPBA01", latestMessage());
	}

	@Test
	public void aPaidPurchaseIsRegisteredAndShowsInTheHistory() throws Exception {
		// From here on the store accepts purchases.
		InAppBillingService.setPaid(context, true);
		ListView list = openShop();
		row(list, 1).findViewById(R.id.sgpBillingBtn).performClick();
		// Registration with the server runs in the background; the reflect message becomes the
		// latest dialog only when it has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return context.getString(R.string.SGP_MSG_INFO_REFLECT).equals(latestMessage());
			}
		});
		// registered: nothing pending, the coins are on the balance, the product can be bought again
		assertTrue(new SgpPfSender(context).getPendingPurchases().isEmpty());
		assertTrue(new InAppBillingService(context).getPurchases().isEmpty());
		// A freshly opened shop fetches the balance again; 100 coins is the amount of the row 1
		// product just bought.
		assertEquals("Balance: 100 coins", text(row(openShop(), 0), R.id.sgpBillingItem));

		// The history list is filled asynchronously, so its adapter is awaited like the shop's.
		final ListView history = Robolectric.buildActivity(SgpHistoryActivity.class).setup().get().findViewById(R.id.sgpHistoryListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter() != null;
			}
		});
		// The first history row names the product bought above.
		assertEquals("100 coins", text(history.getAdapter().getView(0, null, history), R.id.sgpHistoryItemName));
	}

	@Test
	public void recoveryResendsAnUnregisteredPurchaseOnce() throws Exception {
		// bought in the store, but the app ended before the purchase reached the server
		InAppBillingService.setPaid(context, true);
		// The purchase is made in the store alone, so no request about it has reached the server
		// yet.
		new InAppBillingService(context).buy("sgp_coin_500", null);
		// create() only: the activity serves as the recovery's host without loading the shop list.
		SgpBillingActivity activity = Robolectric.buildActivity(SgpBillingActivity.class).create().get();
		// The first run resends the one open purchase; the second run finds none, which shows that
		// the first run consumed it after registering it.
		assertEquals(1, recover(activity));
		assertEquals(0, recover(activity));
		assertTrue(new SgpPfSender(context).getPendingPurchases().isEmpty());
		assertEquals("Balance: 500 coins", text(row(openShop(), 0), R.id.sgpBillingItem));
	}

	/**
	 * Starts a recovery run and blocks until its listener reports. The count starts at -1 so that
	 * a report of 0 can be told apart from no report yet. The one-element array lets the anonymous
	 * listener write the value.
	 */
	private int recover(SgpBillingActivity activity) throws Exception {
		final int[] count = {-1};
		new SgpBillingRecovery(activity).start(new SgpBillingRecovery.BillingRecoveryListener() {
			public void onRecoveryFinished(int recoveredCount) {
				count[0] = recoveredCount;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count[0] >= 0;
			}
		});
		return count[0];
	}

	private ListView openShop() throws Exception {
		// setup() runs create, start and resume, so the activity begins loading its products.
		final ListView list = Robolectric.buildActivity(SgpBillingActivity.class).setup().get().findViewById(R.id.sgpBillingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row each time, so two calls never
		// share one view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet in this test.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Polls for up to 500 rounds of a 10 ms sleep plus a main-looper idle, which is at least 5 s.
	 * The idle is what runs the callbacks that background work posts back. A condition that
	 * already holds returns without sleeping. The closing assert fails the test when the condition
	 * never came true.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
