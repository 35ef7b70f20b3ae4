/*
 * Receives Tapjoy earned-point callbacks for SgpFreeCoin and ignores them; the amount is neither
 * stored nor shown.
 */
package com.solrodex.sgp;

import com.tapjoy.TapjoyEarnedPointsNotifier;

class SgpFreeCoinEarnedPointsNotifier
	implements		TapjoyEarnedPointsNotifier
{
	final SgpFreeCoin owner;

	SgpFreeCoinEarnedPointsNotifier(SgpFreeCoin owner)
	{
		this.owner = owner;
	}

	@Override
	public void earnedTapPoints(int amount)
	{
	}
}
