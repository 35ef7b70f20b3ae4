/*
 * Runs on the UI thread, posted by SgpFreeCoinMessageThreadRunnable, and shows the message in a
 * dialog over SgpFreeCoin's activity.
 */
package com.solrodex.sgp;

class SgpFreeCoinMessageDialogRunnable
	implements		Runnable
{
	final SgpFreeCoinMessageThreadRunnable owner;
	private final String message;

	SgpFreeCoinMessageDialogRunnable(SgpFreeCoinMessageThreadRunnable owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run()
	{
		SgpUtility.showMessageDialog(owner.owner.activity, message);
	}
}
