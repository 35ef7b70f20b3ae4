/*
 * Receives the Tapjoy offer-wall result. Success does nothing; a failure's error text is shown in
 * a dialog through SgpFreeCoin.showOnUiThread.
 */
package com.solrodex.sgp;

import com.tapjoy.TapjoyOffersNotifier;

class SgpFreeCoinOffersNotifier
	implements		TapjoyOffersNotifier
{
	final SgpFreeCoin owner;

	SgpFreeCoinOffersNotifier(SgpFreeCoin owner)
	{
		this.owner = owner;
	}

	@Override
	public void getOffersResponse()
	{
	}

	@Override
	public void getOffersResponseFailed(String error)
	{
		owner.showOnUiThread(error);
	}
}
