package com.solrodex.sgp;

class SgpFreeCoin$3
	implements		Runnable
{
	final SgpFreeCoin owner;
	private final String message;

	SgpFreeCoin$3(SgpFreeCoin owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run()
	{
		owner.activity.runOnUiThread(new SgpFreeCoin$3$1(this, message));
	}
}
