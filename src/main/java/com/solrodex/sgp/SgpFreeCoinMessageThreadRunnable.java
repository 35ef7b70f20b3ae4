/*
 * Runs on a worker thread started by SgpFreeCoin.showOnUiThread and passes the message to the UI
 * thread through runOnUiThread.
 */
package com.solrodex.sgp;

class SgpFreeCoinMessageThreadRunnable
	implements		Runnable
{
	final SgpFreeCoin owner;
	private final String message;

	SgpFreeCoinMessageThreadRunnable(SgpFreeCoin owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run()
	{
		owner.activity.runOnUiThread(new SgpFreeCoinMessageDialogRunnable(this, message));
	}
}
