package com.solrodex.sgp;

import com.tapjoy.TapjoyEarnedPointsNotifier;

class SgpFreeCoin$1
	implements		TapjoyEarnedPointsNotifier
{
	final SgpFreeCoin owner;

	SgpFreeCoin$1(SgpFreeCoin owner)
	{
		this.owner = owner;
	}

	@Override
	public void earnedTapPoints(int amount)
	{
	}
}
