/*
 * Builds a history with one purchase the server accepted and one still queued in SgpPfSender, then
 * opens SgpHistoryActivity from the intent SgpUtility.startHistoryActivity started. The list's
 * adapter is only set once the server replies, so the test idles until it exists and then reads
 * rows by position: the unsent purchase, a notice row, then the server's purchase.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpPfSender;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The purchase history: the server's purchases, the purchases not yet sent, and back.
 */
public class SgpHistoryActivityTest extends AppTest {

	/**
	 * The purchase token is derived from the order id, so each order gets its own token.
	 */
	private static String purchase(String orderId, String productId) throws Exception {
		return new JSONObject().put("orderId", orderId).put("packageName", "com.solrodex.smap").put("productId", productId)
				.put("purchaseTime", 1L).put("purchaseState", 0).put("developerPayload", "").put("purchaseToken", "t" + orderId).toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theHistoryListsTheUnsentPurchasesAboveTheServersOnes() throws Exception {
		SgpWebviewActivity webview = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// A player is registered first, and next() waits for the game screen so registration has
		// finished before any purchase is sent.
		tap(webview.findViewById(R.id.sgpTitleBase));
		assertNotNull(next(webview));
		SgpPfSender sender = new SgpPfSender(context);
		// -1 means no callback yet; the loop gives up after 500 rounds of 50 ms.
		final int[] sent = {-1};
		sender.send(sender.add(purchase("GPA.1", "sgp_coin_100"), "sig"), status -> sent[0] = status);
		for (int i = 0; i < 500 && sent[0] < 0; i++) {
			idle(50);
		}
		assertEquals(200, sent[0]);
		// GPA.2 is only queued, never sent, so it stays among the pending purchases.
		sender.add(purchase("GPA.2", "sgp_coin_500"), "sig");

		SgpUtility.startHistoryActivity(webview);
		// The history is built from the very intent the webview started, so its extras reach the
		// activity.
		Activity history = Robolectric.buildActivity(SgpHistoryActivity.class, shadowOf(webview).getNextStartedActivity()).setup().get();
		ListView list = (ListView) history.findViewById(R.id.sgpHistoryListView);
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			idle(50);
		}
		// Three rows: pending GPA.2, the notice row, and sent GPA.1.
		assertEquals(3, list.getAdapter().getCount());
		View unsent = list.getAdapter().getView(0, null, list);
		assertEquals("GPA.2", text(unsent, R.id.sgpHistoryOrderId));
		assertEquals(history.getString(R.string.SGP_CAPTION_UNREFLECTED), text(unsent, R.id.sgpHistoryDate));
		// Row 1 is not a purchase: its order-id view holds the notice text.
		assertEquals(history.getString(R.string.SGP_MSG_INFO_REFLECT), text(list.getAdapter().getView(1, null, list), R.id.sgpHistoryOrderId));
		View done = list.getAdapter().getView(2, null, list);
		assertEquals("GPA.1", text(done, R.id.sgpHistoryOrderId));
		// The item name is display text, not the product id sgp_coin_100.
		assertEquals("100 coins", text(done, R.id.sgpHistoryItemName));
		assertEquals(SgpAppBean.getInstance(context).getInvitationCode(), text(done, R.id.sgpHistoryUser));

		// Cancel finishes the screen with RESULT_OK.
		history.findViewById(R.id.sgpHistoryButtonCancel).performClick();
		assertTrue(history.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
	}
}
