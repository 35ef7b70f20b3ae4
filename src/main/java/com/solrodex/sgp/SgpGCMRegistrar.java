/*
 * Wraps GCM registration for one context. register checks the device and manifest and registers a
 * receiver that shows DISPLAY_MESSAGE broadcasts in a dialog. It then either asks GCM for a new ID
 * using the configured sender ID, or, when an ID exists but is not yet registered on the server,
 * starts a background task for that. release cancels the task, unregisters the receiver and lets
 * GCMRegistrar clean up.
 */
package com.solrodex.sgp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

public	class	SgpGCMRegistrar
{
	// 変数の宣言ここから
	private Context	context;
	/**
	 * Holds the pending server registration task. The task clears it when it completes, and
	 * release cancels it if it is still set.
	 */
	AsyncTask<Void,Void,Void> registerTask;
	// 変数の宣言ここまで
	
	// メソッドの定義ここから
	public SgpGCMRegistrar(Context context)
	{
		super();
		// メッセージ受信時のダイアログを表示する画面(SgpGCMRegistrarMessageReceiver)
		this.context = context;
	}
	
	public String getRegistrationId()
	{
		return GCMRegistrar.getRegistrationId(this.context);
	}
	
	public String register()
	{
		String	regID = null;
		try
		{
			GCMRegistrar.checkDevice(this.context);
			GCMRegistrar.checkManifest(this.context);
			
			String strPackageName = this.context.getApplicationContext().getPackageName();
			// For package "a.b" this gives the action "a.b.DISPLAY_MESSAGE"; only senders holding
			// "a.b.permission.C2D_MESSAGE" can deliver to the receiver.
			String strReceiverName = strPackageName + ".DISPLAY_MESSAGE";
			String strPermission = strPackageName + ".permission.C2D_MESSAGE";
			this.context.registerReceiver(messageReceiver, new IntentFilter(strReceiverName), strPermission, null);
			
			regID = GCMRegistrar.getRegistrationId(this.context);
			// An empty ID means none is stored yet. GCMRegistrar.register works asynchronously, so
			// this call returns "" and the ID arrives later. If an exception occurs before the ID
			// is read, the return value is null.
			if(regID.equals(""))
			{
				String strSenderID = SgpConfig.getInstance(this.context).getGcmSenderId();
				GCMRegistrar.register(this.context, strSenderID);
			}
			else
			{
				if(GCMRegistrar.isRegisteredOnServer(this.context) == false)
				{
					Context regContext = this.context;
					registerTask = new SgpGCMRegistrarServerRegisterTask(this, regContext, regID);
					registerTask.execute(new Void[] {null, null, null});
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return regID;
	}
	
	public void release()
	{
		try
		{
			if(registerTask != null)
			{
				registerTask.cancel(true);
			}
			// Throws if the receiver was never registered, for example when register was not
			// called. The exception is caught and printed, and GCMRegistrar.onDestroy is then
			// skipped.
			context.unregisterReceiver( messageReceiver ) ;
			GCMRegistrar.onDestroy(context);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	// メソッドの定義ここまで
	
	/**
	 * for receving message event
	 */
	private final BroadcastReceiver messageReceiver = new SgpGCMRegistrarMessageReceiver(this);
}
