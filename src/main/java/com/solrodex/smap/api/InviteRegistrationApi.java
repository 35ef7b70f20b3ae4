/*
 * Sends an invitation code plus first and last name to the server in the background, then hands
 * the listener a status code and whether the user is new, without touching the UI.
 * registerInvitation fills in the configured identifier and the activity's auth code and calls
 * registerInvitationWithNames. That method stores the listener and starts InviteRegistTask.
 * sendRegistrationRequest turns every outcome into one integer. That is a status read from the
 * JSON body after HTTP 200 with result true or after HTTP 500, or 9 for every other outcome.
 */
package com.solrodex.smap.api;

import android.os.AsyncTask;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.utils.JsonParseUtils;
import com.solrodex.smap.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招待登録APIをエントリーポイントとし、結果を返すことのみを主とした処理を行う。
 * ポップアップの表示といった画面に影響する処理は行わない。
 */
public class InviteRegistrationApi {
    public interface OnInvitationFinishedListener {
        public void onRegistrationResult(int responseCode, boolean isNewUser);
    }

    /**
     * Set by the background task and read in handleResult. It is not reset per call, so a path
     * that does not set it passes on the value from an earlier request on this instance.
     */
    private boolean isNewUser = false;
    private SgpBaseActivity activity = null;
    private SgpConfig config = null;
    /**
     * Replaced on each registerInvitationWithNames call, so a task that finishes later notifies
     * the most recently stored listener.
     */
    private OnInvitationFinishedListener listener = null;

    /**
     * コンストラクタ
     * @param activity  呼び出し元のActivity
     */
    public InviteRegistrationApi(SgpBaseActivity activity) {
        this.activity = activity;
        this.config = this.activity.getConfig();
    }

    /**
     * 招待コードと名前の登録を行う。登録には通信が発生する。
     * @param listener      登録結果を通知するリスナー
     * @param inviteCode    招待コード
     * @param firstName     名
     * @param lastName      姓
     */
    public void registerInvitation(OnInvitationFinishedListener listener, String inviteCode, String firstName, String lastName) {
        registerInvitationWithNames(
                listener,
                config.getIdentifier(),
                activity.getAppBean().getAuthCode(),
                inviteCode, firstName, lastName);
    }

    /**
     * 招待コードと名前の登録を行う。内部で通信処理が発生する。
     * @param listener       登録結果を返すリスナー
     * @param identifier     端末識別子
     * @param authCode       認証コード
     * @param inviteCode     招待コード
     * @param firstName      ファーストネーム
     * @param lastName       ラストネーム
     */
    public void registerInvitationWithNames(OnInvitationFinishedListener listener, String identifier, String authCode,
                                   String inviteCode, String firstName, String lastName) {
        this.listener = listener;


        // The five strings arrive in sendRegistrationRequest as params[0] to params[4], in this
        // order.
        new InviteRegistTask().execute(identifier,
                authCode,
                inviteCode, firstName, lastName);
    }

    /**
     * 招待情報登録の非同期処理タスク。
     * このAsyncTaskが一連の処理を行う。
     */
    class InviteRegistTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onCancelled() {
            // No listener call is made on cancellation, so a cancelled registration is never
            // reported.
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            return sendRegistrationRequest(args);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * 招待登録処理
         * @param params    端末識別子、認証コード、招待ID、名、姓
         */
        protected Integer sendRegistrationRequest(String... params) {
            int statusCode;
            try {
                NetworkUtils networkUtils = new NetworkUtils(activity);

                // 招待情報を登録する（POST）
                JSONObject json;
                String jsonStr;
                final List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("identifier", params[0]));
                list.add(new BasicNameValuePair("authCode", params[1]));
                // The invite code is sent under the key invite_id.
                list.add(new BasicNameValuePair("invite_id", params[2]));
                list.add(new BasicNameValuePair("first_name", params[3]));
                list.add(new BasicNameValuePair("last_name", params[4]));
                // When offline, the result is 9 and no request is sent.
                if (SgpUtility.isNetworkConnected(activity)) {
                    jsonStr = networkUtils.post("invitation/index", list);
                    statusCode = networkUtils.getStatusCode();
                    if (statusCode == 200) {
                        if (StringUtils.isNotEmpty(jsonStr)) {
                            json = new JSONObject(jsonStr);
                            boolean result = JsonParseUtils.optBoolean(json, "result");
                            config.logDebug("InviteRegistrationApi", "-------registInvitationInfo Response (" + result + ") : inviteId= " + params[2]);
                            // An HTTP 200 reply with result false yields 9 but still records the
                            // new flag, so the listener can receive isNewUser true together with
                            // code 9.
                            if (result) {
                                // The body's status replaces the HTTP 200, so the listener sees
                                // the server's own code.
                                statusCode = JsonParseUtils.optInt(json, "status");
                                isNewUser = JsonParseUtils.optBoolean(json, "new");
                            } else {
                                isNewUser = JsonParseUtils.optBoolean(json, "new");
                                statusCode = 9;
                            }
                        } else {
                            statusCode = 9;
                        }
                    } else if (statusCode == 500) {
                        // On HTTP 500, a non-empty body is still parsed and its status passed on;
                        // an empty body gives 9.
                        if (StringUtils.isNotEmpty(jsonStr)) {
                            json = new JSONObject(jsonStr);
                            statusCode = JsonParseUtils.optInt(json, "status");
                            isNewUser = JsonParseUtils.optBoolean(json, "new");
                        } else {
                            statusCode = 9;
                        }
                    } else {
                        statusCode = 9;
                    }
                } else {
                    statusCode = 9;
                }
            } catch (JSONException e) {
                config.logError("InviteRegistrationApi", e.getMessage());
                // A body that is not a valid JSON object ends up here with 9.
                statusCode = 9;
            } catch (Exception e) {
                config.logError("InviteRegistrationApi", e.getMessage());
                statusCode = 9;
            }

            return statusCode;
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * 招待登録結果を通知する
         * @param status    ステータスコード
         */
        protected void handleResult(Integer status) {
            // Runs on the UI thread, and the listener receives the final status even when it is 9.
            super.onPostExecute(status);

            if (listener != null) {
                listener.onRegistrationResult(status, isNewUser);
            }
        }
    }


}
