/*
 * Sends user status key/value pairs to the server in an HTTP POST made through SgpHttp. The
 * constructor looks up the app bean once from the context and takes the config from it. The
 * single-pair overload wraps its pair in a map. The map overload fills in the identifier from the
 * config and the auth code from the app bean. All three overloads end in the three-argument
 * method, which builds the parameters, the URL and the response listener. The listener only logs
 * the outcome, and nothing is returned to the caller.
 */
package com.solrodex.smap.api;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User status registration API.
 * ユーザステータス登録API
 *
 */
public class UserStatusRegistrationApi {

    /**
     * アプリケーションコンテキスト
     */
    private Context context = null;

    /**
     * SGP設定
     */
    SgpConfig config = null;

    /**
     * SGPアプリ情報
     */
    private SgpAppBean appBean = null;

    /**
     * コンストラクタ
     *
     * @param context Application context.
     *                アプリケーションコンテキスト
     */
    public UserStatusRegistrationApi(Context context) {
        this.context = context;
        appBean = SgpAppBean.getInstance(this.context);
        config = appBean.getConfig();
    }

    /**
     * ユーザステータス登録API
     * 
     * @param key Set key for user status.
     *            ユーザステータスに設定するキー
     * @param status The value is user status. 
     *               ユーザステータス値
     */
    public void registerStatus(String key, String status) {

        Map<String, String> statusMap = new HashMap<String, String>();
        statusMap.put(key, status);

        registerStatus(statusMap);
    }

    /**
     * Register user-status to SGP Server. 
     * ユーザステータス登録
     * 
     * @param identifier Identifier.
     *                   identifier
     * @param authCode Auth code.
     *                 認証コード
     * @param statusMap User-status. 
     *                  ユーザステータスマップ
     */
    public void registerStatus(String identifier, String authCode, Map<String, String> statusMap) {

        // Request parameters
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // The identifier and authCode are sent first, followed by the status entries. A status key
        // named identifier or authCode is sent as an extra pair and does not replace these two.
        parameters.add(new BasicNameValuePair("identifier", identifier));
        parameters.add(new BasicNameValuePair("authCode", authCode));

        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            parameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        // Set SGP Post Listener
        SgpHttp.OnPostFinishedListener listener = new SgpHttp.OnPostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject json) {

                int status = 0;
                boolean isResult = false;

                try {
                    if (json != null && json.has("status")) {
                        // A missing status leaves 0, which takes the non-200 logging branch. A
                        // status that is not an Integer throws ClassCastException, which the
                        // generic catch below logs.
                        status = ((Integer) json.get("status")).intValue();
                    }
                    if (status == HttpStatus.SC_OK) {                   // status:200
                        // Boolean.parseBoolean is true only for "true" in any letter case. The
                        // value is only logged.
                        isResult = Boolean.parseBoolean(json.getString("result"));
                        config.logDebug("UserStatusRegistrationApi", "status: " + status + " | result: " + isResult);
                    } else {
                        config.logDebug("UserStatusRegistrationApi", "status: " + status);
                    }
                } catch (JSONException e) {
                    config.logError("UserStatusRegistrationApi", e.getMessage());
                } catch (Exception e) {
                    config.logError("UserStatusRegistrationApi", e.getMessage());
                }
            }
        };

        // URL
        String urlsgp = new StringBuilder(String.valueOf(config.getBaseUrl())).append("status/post/").toString();

        // SGP HTTP POST
        SgpHttp sgpHttp = new SgpHttp(context);
        sgpHttp.post(listener, urlsgp, parameters);
    }

    /**
     * 設定済みのidentifierと認証コードでユーザステータス登録
     *
     * @param statusMap User-status. 
     *                  ユーザステータスマップ
     */
    public void registerStatus(Map<String, String> statusMap) {
        // Takes the identifier and auth code as they stand at the time of the call, not at
        // construction.
        registerStatus(config.getIdentifier(), appBean.getAuthCode(), statusMap);
    }
}
