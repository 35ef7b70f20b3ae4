/*
 * Registers a photo-album purchase with the server and reports the outcome together with the album
 * id. The request posts the identifier, auth code, `aid`, signature items and signature to
 * `purchase/photo/` through `SgpHttp`. The callback treats status 200, 201 or 437 as answered and
 * reads the `result` string as a boolean. Any other status, a null response or any exception
 * yields false. The listener is then called in every case.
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

public class PurchaseRegistPhotoAlbumApi {

	private Context					context = null;
	SgpConfig config = null;
	OnPurchaseAlbumFinishedListener	listener = null;

	public interface OnPurchaseAlbumFinishedListener {
		void onRegistered(boolean status, String aid);
	}

	public PurchaseRegistPhotoAlbumApi(Context context) {
		// The application context is kept for `SgpHttp` and `SgpAppBean`, while the config is
		// looked up from the context that was passed in.
		this.context = context.getApplicationContext();
		this.config = SgpConfig.getInstance(context);
	}

	/**
	 * Fills in the identifier from the config and the auth code from `SgpAppBean`.
	 */
	public void registerPurchase(OnPurchaseAlbumFinishedListener listener, String aid, String signature, String signatureItems) {
		registerPurchase(listener, this.config.getIdentifier(), SgpAppBean.getInstance(this.context).getAuthCode(), aid, signature, signatureItems);
	}

	public void registerPurchase(OnPurchaseAlbumFinishedListener listener, String identifier, String authCode, final String aid, String signature, String signatureItems) {
		// The callback reads this field when the response arrives. If a second call comes first,
		// the earlier result goes to the newer listener.
		this.listener = listener;

		ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
		requestData.add(new BasicNameValuePair("identifier", identifier));
		requestData.add(new BasicNameValuePair("authCode", authCode));
		requestData.add(new BasicNameValuePair("aid", aid));
		requestData.add(new BasicNameValuePair("signatureItems", signatureItems));
		requestData.add(new BasicNameValuePair("signature", signature));

		String url = this.config.getApiBaseUrl() + "purchase/photo/";


		SgpHttp sgpHttp = new SgpHttp(context);
		sgpHttp.post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject responseValue) {
				boolean status_result = false;
				try {
					int status = 0;
					// A null response, or one without `status`, leaves the value at 0 and falls
					// into the error branch.
					if (responseValue!= null&& responseValue.has("status")) {
						// A `status` that is not an `Integer` throws `ClassCastException`, which
						// the generic catch logs, leaving the result false.
						status = (Integer) responseValue.get("status");
					}

					if (status == 200 || status == 201 || status == 437) {
						// `Boolean.parseBoolean` gives true only for "true", in any letter case. A
						// missing `result` throws `JSONException`.
						status_result = Boolean.parseBoolean(responseValue.getString("result"));
						config.logDebug("PurchaseRegistPhotoAlbumApi", "-------registPurchasePhoto Response (" + status_result + ")");
					} else {
						config.logError("PurchaseRegistPhotoAlbumApi", "サーバーエラー [starus：" + status + "]");
					}
				} catch (JSONException e) {
					config.logError("PurchaseRegistPhotoAlbumApi", e.getMessage());
				} catch (Exception e) {
					config.logError("PurchaseRegistPhotoAlbumApi", e.getMessage());
				}

				if (PurchaseRegistPhotoAlbumApi.this.listener != null) PurchaseRegistPhotoAlbumApi.this.listener.onRegistered(status_result, aid);
			}
		}, url, requestData);
	}
}
