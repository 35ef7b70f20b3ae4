// Stand-in for the Tapjoy SDK's TapjoyOffersNotifier (not on Maven Central).
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();

	void getOffersResponseFailed(String error);
}
