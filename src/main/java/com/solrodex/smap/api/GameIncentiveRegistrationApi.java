/*
 * Posts a game incentive event to the server and stores it in the local database through
 * DatabaseManager whenever the send cannot be confirmed. register fills in the configured
 * identifier and the app bean's auth code and term ID, then calls sendRegistration.
 * sendRegistration keeps the request values in fields for the asynchronous response callback. The
 * callback deletes the pending record on status 200, 201 or 404 and saves it again if the server's
 * result is "false". Other statuses, a missing response and any exception also save it.
 */
package com.solrodex.smap.api;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.smap.common.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームインセンティブ情報をWebサーバーに登録するアクセスを担う
 */
public class GameIncentiveRegistrationApi {
    private Context context = null;
    SgpConfig config = null;
    private SgpAppBean appBean = null;
    /**
     * The response callback reads these fields when the reply arrives, so they describe the latest
     * sendRegistration call on this instance.
     */
    private long checkDate = 0;
    String eventType = null;
    String authCode = null;
    String termId = null;

    /**
     * コンストラクタ
     * @param applicationContext    アプリケーションコンテキスト
     */
    public GameIncentiveRegistrationApi(Context applicationContext) {
        // Stores the application context, which the database manager and the HTTP client then use.
        context = applicationContext.getApplicationContext();
        appBean = SgpAppBean.getInstance(context);
        config = appBean.getConfig();
    }

    final void saveIncentiveLocally() {
        config.logDebug("GameIncentiveRegistrationApi", "--------registIncentiveInfo NG");
        // The manager is initialized here on demand, so the insert below has an instance even if
        // nothing set one up earlier.
        if (DatabaseManager.getInstance() == null) {
            DatabaseManager.initialize(context);
        }
        DatabaseManager.getInstance().insertSendIncentive(authCode,
                termId,
                eventType,
                checkDate);
    }

    public void register(String eventType, long date) {
        sendRegistration(config.getIdentifier(),
                appBean.getAuthCode(),
                appBean.getTermId(),
                eventType,
                date);
    }

    public void sendRegistration(String identifier, String authCode,
                                 String savedBeaconID, String eventType, long date) {

        // サーバーに送信する
        this.eventType = eventType;
        this.authCode = authCode;
        this.termId = savedBeaconID;
        this.checkDate = date;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("identifier", identifier));
        params.add(new BasicNameValuePair("authCode", this.authCode));
        params.add(new BasicNameValuePair("termId", this.termId));
        params.add(new BasicNameValuePair("eventType", this.eventType));
        // checkDate is sent divided by 1000 using integer division; for example, 123456 is sent as
        // "123".
        params.add(new BasicNameValuePair("checkDate", String.valueOf(this.checkDate / 1000)));

        String url = config.getBaseUrl() + "incentive/index/";
        SgpHttp sgpHttp = new SgpHttp(context);
        sgpHttp.post(new SgpHttp.OnPostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject jsonObject) {
                // Stays 0 when the response is null or lacks status, which leads to the local-save
                // branch. A status that is not an Integer throws ClassCastException, which is also
                // caught and saved.
                int status = 0;
                try {
                    if (jsonObject != null && jsonObject.has("status")) {
                        status = (Integer) jsonObject.get("status");
                    }
                    // 404 is treated like 200 and 201, so the pending record is removed. A missing
                    // result key throws JSONException, and the record is saved instead.
                    if (status == 200 || status == 201 || status == 404) {
                        String result = jsonObject.getString("result");
                        config.logDebug("GameIncentiveRegistrationApi", "-------registIncentiveInfo Response (" + result + ")");
                        // If getInstance returns null at this point, the resulting exception
                        // reaches the catch-all, which saves the incentive locally and initializes
                        // the manager.
                        DatabaseManager.getInstance().deleteSendIncentive(GameIncentiveRegistrationApi.this.authCode,
                                GameIncentiveRegistrationApi.this.termId, GameIncentiveRegistrationApi.this.eventType);
                        if ("false".equals(result)) {
                            // The record was just deleted, so a "false" result inserts it again
                            // with the same values.
                            saveIncentiveLocally();
                        }
                    } else {
                        saveIncentiveLocally();
                    }
                } catch (JSONException e) {
                    config.logError("GameIncentiveRegistrationApi", e.getMessage());
                    saveIncentiveLocally();
                } catch (Exception e) {
                    config.logError("GameIncentiveRegistrationApi", e.getMessage());
                    saveIncentiveLocally();
                }
            }
        }, url, params);
    }
}
