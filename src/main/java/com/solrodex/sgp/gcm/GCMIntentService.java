package com.solrodex.sgp.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpScreenStateService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Instantiates the service (the system needs a public constructor without arguments)
     */
    public GCMIntentService() {
    	super();
    }

    /**
     * Instantiates a new instance
     *
     * @param senderId
     *         identifier of the Google project.
     */
    public GCMIntentService(String senderId) {
    	super(senderId);
    }
    
    /**
     * Called when a cloud message has been received.
     *
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        SgpConfig.getInstance(context).logDebug("GCMIntentService", "Received message");
        String message = null;
        try {
            message = intent.getStringExtra("message");
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        String imageUrl = null;
        try {
            if(intent.hasExtra("image_url")) imageUrl = intent.getStringExtra("image_url");
        } catch (Exception e) {
            e.printStackTrace();
            imageUrl = null;
        }
        int viewType = 0;
        try {
        	// If view_type is not a numeric string, parseInt throws and the fallback reads it as
        	// an int extra. Anything else leaves 0.
        	if(intent.hasExtra("view_type")) viewType = Integer.parseInt(intent.getStringExtra("view_type"));
        } catch(Exception e) {
        	// view_type が数値で送られた場合
        	try {
        		viewType = intent.getIntExtra("view_type", 0);
        	} catch(Exception e2) {
                e2.printStackTrace();
                viewType = 0;
        	}
        }
        
        // A message without a "message" extra produces no notification and no saved state.
        if(message != null) {
	        // 通常のブロードキャスト通知
	        SgpUtility.displayMessage(context, message);
	
	        // 画像データを受信
	        SgpHttp http = new SgpHttp(context);
	        // Only the latest message, image URL and view type are kept; each message overwrites
	        // the previous values.
	        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
            prefs.edit().putString("message", message).commit();
            // A null imageUrl replaces any URL saved by an earlier message, so it is never paired
            // with the new text.
            prefs.edit().putString("image_url", imageUrl).commit();
            prefs.edit().putInt("view_type", viewType).commit();
            if( imageUrl != null && imageUrl.length() > 0 && SgpUtility.isNetworkConnected(context) ) {
                // No listener is passed, so the result is not used here. The download only starts
                // when a URL exists and the network is up.
                http.getImage((SgpHttp.OnGetImageFinishedListener) null, imageUrl);
            }
	        
	        // 通知を表示
	        SgpUtility.showNotification(context, message, null, imageUrl);
            
           	// Only view_type 1 triggers extra work; other values only show the notification.
           	switch( viewType ) {
	        case 1:
	            // 画面状態の監視サービスを開始する
	            try {
	                Intent i = new Intent(context, SgpScreenStateService.class);
	                // Failures starting the service are swallowed, so the notification already
	                // shown stands.
	                startService(i);
	            } catch (Exception e1) {
	            }
	        	break;
	        }
        }
    }

    /**
     * Called when the GCM server tells pending messages have been deleted
     * because the device was idle.
     *
     * @param total
     *            the total number of deleted messages.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        SgpConfig.getInstance(context).logDebug("GCMIntentService", "Received deleted messages notification");
    }

    /**
     * Called on registration or unregistration error.
     *
     * @param errorId
     *            error id.
     */
    @Override
    public void onError(Context context, String errorId) {
        SgpConfig.getInstance(context).logError("GCMIntentService", "Received error: " + errorId);
    }

    /**
     * Called on a registration error that could be retried.
     *
     * @param errorId error id.
     *
     * @return {@literal true} if retry should be attempted.
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        SgpConfig.getInstance(context).logError("GCMIntentService", "Received recoverable error: " + errorId);
        // The retry decision is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Called after a device has been registered.
     *
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        SgpConfig.getInstance(context).logDebug("GCMIntentService", "Device registered: regId = " + registrationId);
        ServerUtilities.registerOnServer(context, registrationId);
    }

    /**
     * Called after a device has been unregistered.
     *
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        SgpConfig.getInstance(context).logDebug("GCMIntentService", "Device unregistered");
        // The server is only contacted when the local registered-on-server flag was set by a
        // successful registration.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregisterFromServer(context, registrationId);
        } else {
        	SgpConfig.getInstance(context).logDebug("GCMIntentService", "Ignoring unregister callback");
        }
    }
}
