/*
 * Stores store purchases awaiting server registration in a private preference file, mapping each
 * order ID to its request JSON, and posts them to the server. add must run before send for an
 * order, because send reads that entry. Only a 200 or 437 answer removes the entry and consumes
 * the product, so any other result leaves it pending for a retry.
 */
package com.solrodex.sgp.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入のサーバ登録(未送信の購入の保持と送信)
 * 未送信の購入は 注文ID → 送信内容(JSON: invitationCode, signatureItems, signature 他) で保存します。
 */
public class SgpPfSender {

	/**
	 * 送信結果(200:登録済み、0:オフライン、その他:サーバのステータス)
	 */
	public interface OnSendFinishedListener {
		void onSendFinished(int status);
	}

	private final Context context;

	public SgpPfSender(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("sgp_pf_sender", Context.MODE_PRIVATE);
	}

	/**
	 * サーバ未登録の購入
	 * @return 注文ID → 送信内容(JSON文字列)
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getPendingPurchases() {
		// Returns a copy, so callers can loop over it while send removes entries. The cast relies
		// on every stored value being a String, as add writes them.
		return new HashMap<String, String>((Map<String, String>) prefs().getAll());
	}

	/**
	 * ストアの購入を未送信として保存する
	 * @return 注文ID
	 */
	public String add(String purchaseData, String signature) throws JSONException {
		SgpAppBean appBean = SgpAppBean.getInstance(context);
		JSONObject items = new JSONObject(purchaseData);
		JSONObject json = new JSONObject();
		json.put("appId", appBean.getServerInfo().getAppId());
		json.put("key", "purchase");
		json.put("marketType", appBean.getConfig().getMarketType());
		json.put("termId", appBean.getTermId());
		json.put("invitationCode", appBean.getInvitationCode());
		json.put("signatureItems", items);
		json.put("signature", signature);
		// getString throws if the purchase data has no orderId, and this happens before anything
		// is stored.
		String orderId = items.getString("orderId");
		prefs().edit().putString(orderId, json.toString()).commit();
		return orderId;
	}

	/**
	 * 未送信の購入をサーバに登録する。登録できたら(登録済みを含む)未送信から外し、ストアで消費する
	 */
	public void send(final String orderId, final OnSendFinishedListener listener) throws JSONException {
		final JSONObject json = new JSONObject(prefs().getString(orderId, null));
		new SgpHttp(context).post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject response) {
				// A null response becomes 0 (offline). A response without a status also reads as 0
				// through optInt.
				int status = response == null ? 0 : response.optInt("status");
				// 437:登録済み
				if (status == 200 || status == 437) {
					prefs().edit().remove(orderId).commit();
					new InAppBillingService(context).consumePurchase(json.optJSONObject("signatureItems").optString("productId"));
					// 437 is reported to the listener as 200, so callers see one success code.
					status = 200;
				}
				listener.onSendFinished(status);
			}
		}, SgpAppBean.getInstance(context).getServerInfo().getApiUrl() + "set", json);
	}
}
