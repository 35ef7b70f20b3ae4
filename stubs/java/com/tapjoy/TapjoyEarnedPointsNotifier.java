// Stand-in for the Tapjoy SDK's TapjoyEarnedPointsNotifier (not on Maven Central).
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
