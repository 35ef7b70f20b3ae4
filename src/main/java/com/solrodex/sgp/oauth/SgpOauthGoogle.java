/*
 * Lets the user pick one of the device's Google accounts, confirms the choice in a dialog and
 * obtains an OAuth2 token for it through AccountManager. It then posts that token to the
 * token-info URL from the activity's config. The outcome reaches OnAccountSelectListener as a JSON
 * object: status -1 for cancellation or token errors, otherwise the HTTP status, plus googleId on
 * 200 or 201. getGoogleAccounts must run before selectAccount, because it creates the
 * AccountManager and the name-to-account map that selectAccount and requestAuthToken use. The
 * account list view is disabled while a request is pending and re-enabled by the cancel path or
 * the token callback.
 */
package com.solrodex.sgp.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SgpOauth (Google account link)
 */
public class SgpOauthGoogle {

	public interface OnAccountLinkListener {

	}

    /**
     * SgpOauthGoogleの選択時に呼ばれるリスナ定義
     * Implementing this interface allows an object to receive a notification of account selection.
     */
    public interface OnAccountSelectListener {
        /**
         * 選択完了時に呼ばれる
         * Notification that the accounts for selection.
         * @param status selection result
         */
        void onAccountSelected(JSONObject status);
    }

    SgpBaseActivity activity = null;
    /**
     * Set by selectAccount; its name becomes googleId on success.
     */
    private Account account = null;
    Bundle authResult = null;
    /**
     * Last token received, kept so it can be invalidated when token info reports it rejected.
     */
    public String authToken = null;

    private AccountManager accountManager = null;
    /**
     * Keyed by account name; null until getGoogleAccounts runs.
     */
    private HashMap<String, Account> accountsByName = null;

    OnAccountSelectListener listener = null;

    /**
     * コンストラクタ
     * Constructor.
     * @param activity
     */
    public SgpOauthGoogle(
            SgpBaseActivity activity,
            OnAccountSelectListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Handle the authentication response
     * @param status
     */
    private void handleTokenInfo(JSONObject status){
        try {
            // Starts at 0, so a response without a status field is reported as status 0 with no
            // googleId.
            int httpStatus = 0;
            if( status != null ) {
                if( status.has("code") ) {
                    int code = (Integer)status.get("code"); 
                    // A 401 with a known token invalidates it and requests a new one, returning
                    // without notifying the listener. The new token comes back through
                    // authCallback.
                    if( code == HttpStatus.SC_UNAUTHORIZED ) {
                        if( authToken != null ) {
                            accountManager.invalidateAuthToken("com.google", authToken);
                            requestAuthToken();
                            return;
                        }
                    }
                }
                if( status.has("status") ) httpStatus = (Integer)status.get("status");
                if( httpStatus == 400 ) {
                    // A 400 whose error is invalid_token is handled the same way, except that a
                    // new token is requested even when none is held.
                    if( status.has("error") && ((String)status.get("error")).compareTo("invalid_token")==0 ) {
                        // Reissue AuthToken
                        if( authToken != null ) {
                            accountManager.invalidateAuthToken("com.google", authToken);
                        }
                        requestAuthToken();
                        return;
                    }
                }
                
            }

            String googleId = null;
            if( httpStatus == HttpStatus.SC_OK || httpStatus == HttpStatus.SC_CREATED ) {
                // 認可完了
                googleId = account.name;
            }
            // Replaces the response with a new object holding only status and googleId. org.json
            // drops a key put with null, so {status:500} yields {status:500}, while {status:200}
            // yields {status:200, googleId:account name}.
            status = new JSONObject();
            status.put("status", (Integer)httpStatus);
            status.put("googleId", googleId);

            this.listener.onAccountSelected(status);
        } catch (JSONException e) {
            activity.getConfig().logError("SgpOauthGoogle", e.getMessage() );
        } catch (Exception e) {
            // A code or status that is not an Integer throws above. The failure is then only
            // logged, and the listener is not called.
            activity.getConfig().logError("SgpOauthGoogle", e.getMessage() );
        }
    }

    // Auth Callback

    private AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
        // Runs on the main thread because requestAuthToken passes no handler, which is why it may
        // touch the list view.
        public void run(AccountManagerFuture<Bundle> future) {
            JSONObject status = new JSONObject();
            try {
                ((ListView)activity.findViewById(R.id.sgpOauthListView)).setEnabled(true);

                // Get the result & verify that you got a token 
                try {
                    // This preloaded -1 is what the listener receives on every failure path below.
                    status.put("status", (Integer)(-1));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    authResult = future.getResult();
                } catch (OperationCanceledException e) {
                    listener.onAccountSelected(status);
                    return;
                } catch (IOException e) {
                    // Unlike cancellation, network and authenticator failures also show an error
                    // dialog after reporting -1.
                    listener.onAccountSelected(status);
                    activity.getConfig().logError("SgpOauthGoogle", "IOException");
                    String errMessage = activity.getString(R.string.SGP_MSG_ERR_NETWORK);
                    SgpUtility.showMessageDialog(activity, errMessage);
                    return;
                } catch (AuthenticatorException e) {
                    listener.onAccountSelected(status);
                    activity.getConfig().logError("SgpOauthGoogle", "AuthenticatorException");
                    String errMessage = activity.getString(R.string.SGP_MSG_ERR_GOOGLEID);
                    SgpUtility.showMessageDialog(activity, errMessage);
                    return;
                }

                // 認可確認フォームがあれば表示
                Intent launch = (Intent) authResult.get(AccountManager.KEY_INTENT);
                // A returned intent means the user must still grant access, and the listener is
                // not called on this path.
                if (launch != null) {
                    activity.startActivityForResult( launch, 0);
                    launch.setFlags(launch.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK );
                }
                // AuthToken を保存して、AccountInfo を取得する
                else {
                    authToken = authResult.getString(AccountManager.KEY_AUTHTOKEN);

                    ArrayList<NameValuePair> nameValuePairs =
                        new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("access_token", authToken));
                    // The token is sent as access_token, and handleTokenInfo judges the JSON reply
                    // whatever its status.
                    new SgpHttp(activity).post(
                            new SgpHttp.OnPostFinishedListener(){
                                @Override
                                public void onPostFinished(JSONObject result) {
                                    handleTokenInfo(result);
                                }

                            },
                            activity.getConfig().getValue("GOOGLE_TOKENINFO_URL"), nameValuePairs );
                }
            } catch (Exception e) {
                activity.getConfig().logError("SgpOauthGoogle", e.getMessage() );
            }

        }
    };

    // Selected & request the user's authentication

    public final void requestAuthToken() {
        try {
            // Requests the profile scope for the selected account. Passing the activity lets
            // AccountManager prompt the user, and the result arrives in authCallback.
            accountManager.getAuthToken(this.account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", 
                null, activity, authCallback, null);
        } catch (Exception e) {
            activity.getConfig().logError("SgpOauthGoogle", e.getMessage() );
        }
    }

    public void selectAccount(String id) {
        // A null id does nothing. An unknown name overwrites account with null and returns, so in
        // both cases the list stays enabled and the listener is not called.
        if( id != null ) {
            account = accountsByName.get(id);
            if( account == null ) return;

            ((ListView)activity.findViewById(R.id.sgpOauthListView)).setEnabled(false);
            
            // The list was just disabled, so no other account can be chosen while the dialog or
            // token request is pending.
            String message = activity.getString(R.string.SGP_MSG_CHOOSE_GOOGLEID);
            if( message != null ) {
                message = message + "\n" + id;
                SgpUtility.showConfirmDialog(activity, 
                        new SgpUtility.onDialogFinishedListener(){
                            // ダイアログ表示完了時
                            @Override
                            public void onButtonClicked(int which) {
                                // Any button other than positive re-enables the list and reports
                                // status -1.
                                if( which == Dialog.BUTTON_POSITIVE ) {
                                    // OK 選択
                                    requestAuthToken();
                                } else {
                                    // Cancel 選択
                                    ((ListView)activity.findViewById(R.id.sgpOauthListView)).setEnabled(true);

                                    // コールバックで選択完了を通知
                                    JSONObject status = new JSONObject();
                                    try {
                                        status.put("status", (Integer)(-1));
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    listener.onAccountSelected(status);
                                }
                            }
                        },
                        message);
            }
        }
    }

    /**
     * Get the list of Google accounts available on this device 
     * @return the Google accounts
     */
    public Account[] getGoogleAccounts() {

        if (this.accountManager == null) {
            // Created lazily here, so selectAccount and requestAuthToken depend on this method
            // having run.
            this.accountManager = AccountManager.get(activity);
        }

        Account[] accounts = this.accountManager.getAccountsByType("com.google");
        // Rebuilt on every call, so the map reflects the accounts present at the latest call.
        this.accountsByName = new HashMap<String, Account>();
        for( int i=0; i<accounts.length; i++ ) {
            this.accountsByName.put(accounts[i].name, accounts[i]);
        }

        return accounts;
    }
}
