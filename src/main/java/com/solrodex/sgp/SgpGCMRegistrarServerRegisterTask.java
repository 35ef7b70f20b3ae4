/*
 * Registers the GCM ID with the app server through ServerUtilities on a background thread. If the
 * server registration fails, the device is unregistered from GCM. On completion it clears
 * owner.registerTask so that release has nothing left to cancel. The raw AsyncTask methods only
 * cast and forward to the typed helpers.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.gcm.ServerUtilities;

class SgpGCMRegistrarServerRegisterTask
	extends			AsyncTask
{
	final SgpGCMRegistrar owner;
	private final Context context;
	private final String registrationId;

	SgpGCMRegistrarServerRegisterTask(SgpGCMRegistrar owner, Context context, String registrationId)
	{
		this.owner = owner;
		this.context = context;
		this.registrationId = registrationId;
	}

	protected Void registerInBackground(Void... arg0)
	{
		boolean bReg = ServerUtilities.registerOnServer(context, registrationId);
		if(bReg == false)
		{
			GCMRegistrar.unregister(context);
		}
		return null;
	}

	protected void onRegistered(Void result)
	{
		owner.registerTask = null;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return registerInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onRegistered((Void) result);
	}
}
