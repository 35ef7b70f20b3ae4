/*
 * Handles the exit confirmation: only the positive button makes the owning activity end its
 * process through exitProcess.
 */
package com.solrodex.sgp;

import android.app.Dialog;

class SgpBaseActivityExitConfirmListener
	implements		SgpUtility.onDialogFinishedListener
{
	final SgpBaseActivity owner;

	SgpBaseActivityExitConfirmListener(SgpBaseActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public void onButtonClicked(int button)
	{
		if(button == Dialog.BUTTON_POSITIVE)
		{
			owner.exitProcess();
		}
	}
}
