// Stand-in for Google Play's in-app billing service (In-app Billing v3, IInAppBillingService), which is not on Maven Central: by default the user does not pay, so nothing is bought; only a test's own setPaid(true) lets a purchase complete.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The store side of in-app billing as the app uses it, with Play's response codes and data formats: the SKU details of
 * the products (the catalog the app's developer registered, read from the app's string array "iab_products", one JSON
 * object a product), the purchase flow's result intent, the owned purchases and their consumption. Owned purchases are
 * kept in the store's own preferences, as Play keeps them for the account.
 */
public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context.getApplicationContext();
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("com.android.vending.billing", Context.MODE_PRIVATE);
	}

	/** A test's own call: the user pays for the purchases that follow (false: the store refuses them, the default). */
	public static void setPaid(Context context, boolean paid) {
		store(context).edit().putBoolean("paid", paid).commit();
	}

	/**
	 * Always OK in this stub. Play's isBillingSupported takes an API version, package and type,
	 * and can report billing as unavailable.
	 */
	public int isBillingSupported() {
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** @return the SKU details (JSON) of those of the products that the catalog has */
	public ArrayList<String> getSkuDetails(List<String> productIds) {
		ArrayList<String> details = new ArrayList<String>();
		int id = context.getResources().getIdentifier("iab_products", "array", context.getPackageName());
		for (String item : id == 0 ? new String[0] : context.getResources().getStringArray(id)) {
			try {
				JSONObject json = new JSONObject(item);
				if (productIds.contains(json.getString("productId"))) {
					details.add(json.put("type", "inapp").toString());
				}
			} catch (JSONException e) {
			}
		}
		return details;
	}

	/**
	 * The purchase flow: the result intent the store's purchase screen returns (RESPONSE_CODE, and for a completed
	 * purchase INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE).
	 */
	public Intent buy(String productId, String developerPayload) {
		Intent result = new Intent();
		if (getSkuDetails(java.util.Collections.singletonList(productId)).isEmpty()) {
			return result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		}
		SharedPreferences store = store(context);
		if (store.contains("owned:" + productId)) {
			return result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
		}
		if (!store.getBoolean("paid", false)) {
			return result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
		}
		try {
			long now = System.currentTimeMillis();
			String data = new JSONObject().put("orderId", "GPA." + now).put("packageName", context.getPackageName())
					.put("productId", productId).put("purchaseTime", now).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", productId + "." + now).toString();
			// A hex hash of the data stands in for the signature, whereas Play returns a Base64
			// RSA signature of it.
			String signature = Integer.toHexString(data.hashCode());
			store.edit().putString("owned:" + productId, data + "\n" + signature).commit();
			return result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (JSONException e) {
			return result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
		}
	}

	/** @return the owned purchases, each {purchase data, signature} */
	public ArrayList<String[]> getPurchases() {
		ArrayList<String[]> purchases = new ArrayList<String[]>();
		for (Map.Entry<String, ?> entry : store(context).getAll().entrySet()) {
			if (entry.getKey().startsWith("owned:")) {
				purchases.add(((String) entry.getValue()).split("\n"));
			}
		}
		return purchases;
	}

	/** Consumes an owned purchase, so that the product can be bought again. */
	public int consumePurchase(String productId) {
		store(context).edit().remove("owned:" + productId).commit();
		return BILLING_RESPONSE_RESULT_OK;
	}
}
