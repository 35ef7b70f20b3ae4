/*
 * Merges purchases the store still reports as owned into SgpPfSender's pending list, skipping
 * order IDs already pending. It then sends each pending order one at a time, each send starting
 * from the previous one's callback. The listener receives the number of sends that reported status
 * 200.
 */
package com.solrodex.sgp.billing;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.SgpBaseActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金リカバリ
 * 購入済みでサーバに未登録の購入(ストアで所有中のもの・未送信のもの)をサーバに登録し直します。
 */
public class SgpBillingRecovery {

	/**
	 * リカバリ完了(recoveredCount:登録できた購入の数)
	 */
	public interface BillingRecoveryListener {
		void onRecoveryFinished(int recoveredCount);
	}

	private final SgpBaseActivity activity;

	public SgpBillingRecovery(SgpBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * リカバリを開始する
	 * @param listener 完了リスナ(null可)
	 */
	public void start(BillingRecoveryListener listener) {
		SgpPfSender sender = new SgpPfSender(activity);
		HashMap<String, String> pending = sender.getPendingPurchases();
		// ストアで所有中(消費されていない)の購入はサーバ未登録
		for (String[] purchase : new InAppBillingService(activity).getPurchases()) {
			try {
				// purchase[0] is the purchase JSON whose orderId is checked, and purchase[1] is
				// passed to add with it. A parse error logs the problem and skips only that
				// purchase.
				if (!pending.containsKey(new JSONObject(purchase[0]).getString("orderId"))) {
					sender.add(purchase[0], purchase[1]);
				}
			} catch (JSONException e) {
				activity.logError(e.getMessage());
			}
		}
		// The pending list is read again so that orders added above are included.
		sendNext(sender, sender.getPendingPurchases().keySet().iterator(), 0, listener);
	}

	/**
	 * 未送信の購入を1件ずつ登録する
	 */
	private void sendNext(final SgpPfSender sender, final Iterator<String> orderIds, final int count, final BillingRecoveryListener listener) {
		if (!orderIds.hasNext()) {
			if (listener != null) {
				listener.onRecoveryFinished(count);
			}
			return;
		}
		try {
			sender.send(orderIds.next(), new SgpPfSender.OnSendFinishedListener() {
				@Override
				public void onSendFinished(int status) {
					// With three orders answered 200, 500, 200, the final count is 2.
					sendNext(sender, orderIds, status == 200 ? count + 1 : count, listener);
				}
			});
		} catch (JSONException e) {
			// An order that cannot be sent is skipped without being counted.
			sendNext(sender, orderIds, count, listener);
		}
	}
}
