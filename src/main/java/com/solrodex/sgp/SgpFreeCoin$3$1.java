package com.solrodex.sgp;

class SgpFreeCoin$3$1
	implements		Runnable
{
	final SgpFreeCoin$3 owner;
	private final String message;

	SgpFreeCoin$3$1(SgpFreeCoin$3 owner, String message)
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
