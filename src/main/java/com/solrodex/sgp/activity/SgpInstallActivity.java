/*
 * Hands the intent that launched it to the app's install receiver, when one is registered. It then
 * closes itself 10 ms later through a handler-posted Runnable.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpAppBean;

/**
 * インストール受け取りActivity
 */
public class SgpInstallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//AppBean取得
		SgpAppBean appBean=SgpAppBean.getInstance(getApplicationContext());

		if (appBean.getInstallReceiver() != null) {
			appBean.getInstallReceiver().handleIntent(this, getIntent());
		}

		//10ms後に自動的にActivityを消す
		new Handler().postDelayed(new finishHandler(), 10L);
	}
	class finishHandler implements Runnable{
		@Override
		public void run() {
	    	// Exceptions thrown by finish are logged instead of propagated.
	    	try{
	    		finish();
	    	}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
