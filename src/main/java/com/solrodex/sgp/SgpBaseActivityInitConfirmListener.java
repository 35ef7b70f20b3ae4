/*
 * Handles the initialise confirmation: the positive button deletes files with both flag values,
 * then exits the process. If deletion throws, the trace is printed and the app keeps running.
 */
package com.solrodex.sgp;

import android.app.Dialog;

class SgpBaseActivityInitConfirmListener
	implements		SgpUtility.onDialogFinishedListener
{
	final SgpBaseActivity owner;

	SgpBaseActivityInitConfirmListener(SgpBaseActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public void onButtonClicked(int button)
	{
		if(button == Dialog.BUTTON_POSITIVE)
		{
			try
			{
				SgpUtility.deleteFile(owner.activity, null, true);
				SgpUtility.deleteFile(owner.activity, null, false);
				owner.exitProcess();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
