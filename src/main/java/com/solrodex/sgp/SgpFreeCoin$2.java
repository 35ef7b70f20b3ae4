package com.solrodex.sgp;

import com.tapjoy.TapjoyOffersNotifier;

class SgpFreeCoin$2
	implements		TapjoyOffersNotifier
{
	final SgpFreeCoin owner;

	SgpFreeCoin$2(SgpFreeCoin owner)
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
