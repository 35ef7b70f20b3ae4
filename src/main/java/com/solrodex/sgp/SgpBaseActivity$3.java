package com.solrodex.sgp;

import android.app.Dialog;

class SgpBaseActivity$3
	implements		SgpUtility.onDialogFinishedListener
{
	final SgpBaseActivity owner;

	SgpBaseActivity$3(SgpBaseActivity owner)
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
