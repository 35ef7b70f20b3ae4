/*
 * Tells the server that a story still was obtained by posting the identifier, auth code and photo
 * id to the still/get endpoint through SgpHttp. A reply with status 200 and a true result removes
 * the matching pending record from the local database, and the listener then gets that result. The
 * photo id, auth code and listener are kept in fields that the response callback reads.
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
import org.json.JSONObject;

/**
 * ストーリースチル獲得登録API
 */
public class StoryStillGetRegistrationApi {
	private Context			context = null;
	SgpConfig config = null;
	String					photoId = null;
	String authCode = null;
	OnRegistFinishedListener	listener = null;

	public interface OnRegistFinishedListener {
		void onRegistered(boolean status);
	}

	public StoryStillGetRegistrationApi(Context context) {
		// Holding the application context means this object does not keep the calling activity
		// alive.
		this.context = context.getApplicationContext();
		this.config = SgpConfig.getInstance(this.context);
	}

	public void registerStillGet(String identifier, String authCode, String photoId, OnRegistFinishedListener listener) {
		this.photoId = photoId;
		this.authCode = authCode;
		this.listener = listener;

		ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
		requestData.add(new BasicNameValuePair("identifier", identifier));
		requestData.add(new BasicNameValuePair("authCode", this.authCode));
		requestData.add(new BasicNameValuePair("photo_id", this.photoId));

		String url = this.config.getApiBaseUrl() + "still/get/";

		new SgpHttp(context).post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject responseValue) {
				boolean status_result = false;
				try {
					// optInt gives 0 when status is missing, so a reply without it counts as
					// failure.
					if (responseValue != null && responseValue.optInt("status") == 200) {
						status_result = JsonParseUtils.optBoolean(responseValue, "result");
						config.logDebug("StoryStillGetRegistrationApi", "-------registStillGet Response (" + status_result + ")" + StoryStillGetRegistrationApi.this.photoId);
						if (status_result) {
							// The fields are read when the reply arrives, so a later
							// registerStillGet call made before then replaces the values used
							// here.
							DatabaseManager.getInstance().deleteSendStill(StoryStillGetRegistrationApi.this.authCode, StoryStillGetRegistrationApi.this.photoId);
						}
					}
				} catch (Exception e) {
					config.logError("StoryStillGetRegistrationApi", e.getMessage());
				}
				// Runs after any exception as well; it reports true only if the result was read as
				// true before the exception.
				if (StoryStillGetRegistrationApi.this.listener != null) StoryStillGetRegistrationApi.this.listener.onRegistered(status_result);
			}
		}, url, requestData);
	}
}
