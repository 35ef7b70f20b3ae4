/*
 * Registers a scenario purchase with the server and reports the outcome together with the scenario
 * id. The identifier, auth code, `sid`, signature items and signature are posted to
 * `purchase/scenario/` through `SgpHttp`. The asynchronous callback accepts status 200, 201 or 437
 * and parses the `result` string as a boolean. Every other status, a null response or any
 * exception leaves the result false. The listener is called afterwards in all cases.
 */
package com.solrodex.smap.api;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRegistScenarioApi {

	private Context					context = null;
	SgpConfig config = null;
	OnPurchaseScenarioFinishedListener	listener = null;

	public interface OnPurchaseScenarioFinishedListener {
		void onRegistered(boolean status, String sid);
	}

	public PurchaseRegistScenarioApi(Context context) {
		// The application context serves `SgpHttp` and `SgpAppBean`, and the config comes from the
		// caller's context.
		this.context = context.getApplicationContext();
		this.config = SgpConfig.getInstance(context);
	}

	/**
	 * Supplies the stored identifier and the current auth code from `SgpAppBean`.
	 */
	public void registerPurchase(OnPurchaseScenarioFinishedListener listener, String sid, String signature, String signatureItems) {
		registerPurchase(listener, this.config.getIdentifier(), SgpAppBean.getInstance(this.context).getAuthCode(), sid, signature, signatureItems);
	}

	public void registerPurchase(OnPurchaseScenarioFinishedListener listener, String identifier, String authCode, final String sid, String signature, String signatureItems) {
		// The listener is read from this field when the response arrives, so overlapping calls all
		// report to the most recent listener.
		this.listener = listener;

		ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
		requestData.add(new BasicNameValuePair("identifier", identifier));
		requestData.add(new BasicNameValuePair("authCode", authCode));
		requestData.add(new BasicNameValuePair("sid", sid));
		requestData.add(new BasicNameValuePair("signatureItems", signatureItems));
		requestData.add(new BasicNameValuePair("signature", signature));

		String url = this.config.getApiBaseUrl() + "purchase/scenario/";
		SgpHttp sgpHttp = new SgpHttp(context);
		sgpHttp.post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject responseValue) {
				boolean status_result = false;
				try {
					int status = 0;
					// If there is no response, or no `status` key, the status stays 0 and only an
					// error is logged.
					if (responseValue != null && responseValue.has("status")) {
						// A non-`Integer` status throws `ClassCastException`, which is caught
						// below with the result still false.
						status = (Integer) responseValue.get("status");
					}


					if (status == 200 || status == 201 || status == 437) {
						// Only the text "true", in any letter case, counts as success. A missing
						// `result` key throws `JSONException` and is logged.
						status_result = Boolean.parseBoolean(responseValue.getString("result"));
						config.logDebug("PurchaseRegistScenarioApi", "-------registPurchaseScenario Response (" + status_result + ")");
					} else {
						config.logError("PurchaseRegistScenarioApi", "サーバーエラー [status：" + status + "]");
					}
				} catch (JSONException e) {
					config.logError("PurchaseRegistScenarioApi", e.getMessage());
				} catch (Exception e) {
					config.logError("PurchaseRegistScenarioApi", e.getMessage());
				}
				
				// Called whether or not the request succeeded, and always with the `sid` that was
				// passed in.
				if (PurchaseRegistScenarioApi.this.listener != null) {
					PurchaseRegistScenarioApi.this.listener.onRegistered(status_result, sid);
				}
			}
		}, url, requestData);
	}
}
