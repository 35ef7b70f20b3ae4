/*
 * Shows the "message" extra of a DISPLAY_MESSAGE broadcast in a dialog. The receiving context is
 * cast to Activity, and any failure, such as missing extras or a non-Activity context, is only
 * printed.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SgpGCMRegistrarMessageReceiver
	extends			BroadcastReceiver
{
	final SgpGCMRegistrar owner;

	SgpGCMRegistrarMessageReceiver(SgpGCMRegistrar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String msg = intent.getExtras().getString("message");
			SgpUtility.showMessageDialog((Activity)context, msg);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
