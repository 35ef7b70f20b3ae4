/*
 * Tells the server that a scenario has been read, and on a confirmed result removes the pending
 * send record for that scenario from the local database. The identifier, auth code and `sid` are
 * posted to `scenario/readend/` through `SgpHttp`. The callback requires status 200 and a true
 * `result` before it deletes anything. The listener always receives the boolean result.
 */
package com.solrodex.smap.api;

import android.content.Context;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.utils.JsonParseUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioReadendApi {
	private Context			context = null;
	SgpConfig config = null;
	/**
	 * `sid` and `authCode` are kept in fields because the callback reads them when the response
	 * arrives. A second call made before then changes which record the first response deletes.
	 */
	String					sid = null;
	String authCode = null;
	OnRegistFinishedListener	listener = null;

	public interface OnRegistFinishedListener {
		void onRegistered(boolean status);
	}

	public ScenarioReadendApi(Context context) {
		// The application context is used for both the config and `SgpHttp`.
		this.context = context.getApplicationContext();
		this.config = SgpConfig.getInstance(this.context);
	}

	public void registerReadend(String identifier, String authCode, String sid, OnRegistFinishedListener listener) {
		this.sid = sid;
		this.authCode = authCode;
		this.listener = listener;

		ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
		requestData.add(new BasicNameValuePair("identifier", identifier));
		requestData.add(new BasicNameValuePair("authCode", this.authCode));
		requestData.add(new BasicNameValuePair("sid", this.sid));

		String url = this.config.getApiBaseUrl() + "scenario/readend/";

		SgpHttp sgpHttp = new SgpHttp(context);
		sgpHttp.post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject responseValue) {
				boolean status_result = false;
				try {
					int status = 0;
					if (responseValue != null && responseValue.has("status")) {
						// A missing `status`, or a null response, leaves the value at 0. The
						// callback then skips everything and reports false. A non-`Integer` status
						// throws, and is logged by the generic catch.
						status = (Integer) responseValue.get("status");
					}

					if (status == 200) {
						// The result is read through `JsonParseUtils.optBoolean`, not `getString`,
						// so the parsing rules here differ from the purchase calls.
						status_result = JsonParseUtils.optBoolean(responseValue , "result");
						config.logDebug("ScenarioReadendApi", "-------registScenarioReadend Response (" + status_result + ")" + ScenarioReadendApi.this.sid);

						if (status_result) {
							// The local record is removed only after the server confirms. A false
							// result or any error keeps it.
							DatabaseManager.getInstance().deleteSendScenario(ScenarioReadendApi.this.authCode, ScenarioReadendApi.this.sid);
						}
					}
				} catch (JSONException e) {
					config.logError("ScenarioReadendApi", e.getMessage());
				} catch (Exception e) {
					config.logError("ScenarioReadendApi", e.getMessage());
				}
				if (ScenarioReadendApi.this.listener != null) ScenarioReadendApi.this.listener.onRegistered(status_result);
			}

		}, url, requestData);
	}
}
