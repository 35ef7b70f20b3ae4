package com.solrodex.sgp;

import android.app.Dialog;

class SgpBaseActivity$2
	implements		SgpUtility.onDialogFinishedListener
{
	final SgpBaseActivity owner;

	SgpBaseActivity$2(SgpBaseActivity owner)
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
