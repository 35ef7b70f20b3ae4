/*
 * Registers a GCM registration ID with the app's server by form-POSTing it to the configured
 * server URL plus device_token_regist/, along with the market type and an optional auth code and
 * terminal ID. registerOnServer builds the parameters and makes up to five attempts, handing each
 * HTTP call to postForm. postForm reports failure through an IOException whose message carries the
 * status code, and registerOnServer reads that message to choose between stopping and retrying.
 * Registration state is kept only in GCMRegistrar's registered-on-server flag.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to register the device with the server.
 */
public final class ServerUtilities {

    /**
     * Shared source of the 0–999 ms jitter added to the first retry delay.
     */
    private static final Random random = new Random();

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    private static void postForm(String endpoint, Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Wraps the checked exception in an unchecked one. registerOnServer's IOException
            // handler does not catch it, so a malformed server URL escapes to the caller.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Builds key=value pairs joined by '&', with none after the last pair. The map's
            // iteration order sets the field order, so {a=1, b=2} may give a=1&b=2 or b=2&a=1.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // If response is not success
            if (status != 200 && status != 201) {
              // registerOnServer matches text such as " 404" in this message, so its wording and
              // the space before the code must be kept.
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Register this account/device pair within the server.
     *
     * @param context Android Context
     * @param regId Registration Id
     *
     * @return whether the registration succeeded or not.
     */
    public static boolean registerOnServer(Context context, final String regId) {
        boolean ret = false;
        // A missing or blank ID counts as success without sending any request.
        if( regId == null || regId.trim().length() == 0 ) return true;

    	// 人と端末ひも付けシステムから入手した情報を取得
        String authCode = null;
        String termId = null;
        SgpAppBean bean = SgpAppBean.getInstance(context);
        if( bean != null ) {
        	authCode = bean.getAuthCode();
        	termId = bean.getTermId();
        }
    	SgpConfig config = SgpConfig.getInstance(context);
    	// Context から初期設定を取得できない場合には、Bean から取得を試みる
    	if(config == null) {
    		// Falls back to the bean's config only when the context yields none. If both are
    		// absent, nothing is sent and false is returned.
    		if(bean != null) config = bean.getConfig();
    	}
    	
        if( config != null ) {
	        config.logDebug("ServerUtilities", "registering device (regId = " + regId + ")");
	        String serverUrl = config.getServerUrl() + "device_token_regist/";
	        config.logDebug("ServerUtilities", "registering device (serverUrl = " + serverUrl + ")");
		    Map<String, String> params = new HashMap<String, String>();
		    params.put("registrationId", regId);
		    params.put("marketType", config.getMarketType());
		    if( authCode != null ) params.put("authCode", authCode);
		    if( termId != null ) params.put("termId", termId);
		
		    // The first delay is 2000–2999 ms and doubles after each sleep, e.g. 2400, 4800, 9600,
		    // 19200. Only four sleeps occur, because attempt 5 stops before sleeping.
		    long backoff = 2000 + random.nextInt(1000);
		    for (int i = 1; i <= 5; i++) {
		        // Checked before every attempt. Going offline ends the loop with false instead of
		        // waiting for the next try.
		        if( SgpUtility.isNetworkConnected(context) == false ) {
		            config.logError("ServerUtilities", "Failed to register: network offline");
		        	ret = false;
		        	break;
		        }
		        config.logDebug("ServerUtilities", "Attempt #" + i + " to register");
		        try {
		            postForm(serverUrl, params);
		            // Only a successful POST sets the registered-on-server flag, which
		            // GCMIntentService checks before unregistering.
		            GCMRegistrar.setRegisteredOnServer(context, true);
		            ret = true;
		            break;
		        } catch (IOException e) {
		            // Retries only on errors without a message matching the known failures
		        	if( e.getMessage() != null ) {
		        		config.logError("ServerUtilities", "Failed: " + e.getMessage());
		        		// The message "Post failed with error code 404" contains " 404", so the
		        		// loop stops, while a 503 matches none of these and is retried. The
		        		// authentication-challenge text is matched anywhere in the message, but
		        		// the codes only past index 0.
		        		if( e.getMessage().indexOf("No authentication challenges found")>=0
		        			|| e.getMessage().indexOf(" 400")>0
		        			|| e.getMessage().indexOf(" 403")>0
		        			|| e.getMessage().indexOf(" 404")>0
			            	|| e.getMessage().indexOf(" 437")>0
			            	|| e.getMessage().indexOf(" 500")>0 )
		        		{
				        	ret = false;
				        	break;
				        }
		            } else {
		            	// An IOException with no message also ends the loop without a retry.
		            	ret = false;
		            	break;
		            }
		            config.logError("ServerUtilities", "Failed to register on attempt " + i + ": " + e.getMessage());
		            if (i == 5) {
		                break;
		            }
		            try {
		                config.logDebug("ServerUtilities", "Sleeping for " + backoff + " ms before retry");
		                Thread.sleep(backoff);
		            } catch (InterruptedException e1) {
		            	config.logDebug("ServerUtilities", "Thread interrupted: abort remaining retries!");
		                // Restores the interrupt flag that sleep cleared, so the caller can still
		                // see it.
		                Thread.currentThread().interrupt();
		                ret = false;
		                break;
		            }
		            // increase backoff exponentially
		            backoff *= 2;
		        }
		    }
        }
        return ret;
    }

    /**
     * Mark this device as no longer registered on the server.
     *
     * @param context Android Context
     * @param regId Registration Id
     */
    static void unregisterFromServer(Context context, final String regId) {
    	try {
	        // Only clears the local flag, and no request reaches the server. Any exception from
	        // the registrar is ignored.
	        GCMRegistrar.setRegisteredOnServer(context, false);
    	} catch(Exception e) {
    	}
    }
}
