package com.solrodex.sgp;

import com.tapjoy.TapjoyConnect;

public class SgpFreeCoin {
	protected boolean enabled = false;
	private SgpConfig config = null;
	protected SgpBaseActivity activity = null;
	
	/**
	 * @brief tapjoy初期化処理.
	 *
	 *
	 * @param[in] なし
	 * @param[in] なし
	 *
	 * @return なし
	 */
	public void initTapjoy(SgpBaseActivity activity) {
		this.activity = activity;
		config = SgpConfig.getInstance(activity);
		// Both values must be non-null and non-empty. Otherwise enabled stays false, and
		// updateUserId and showOffers2 do nothing.
		String tapjoyAppId = config.getValue("TAPJOY_APPID");
		String tapjoySecretKey = config.getValue("TAPJOY_APP_SECRET_KEY");
		if(tapjoyAppId != null && tapjoySecretKey != null) {
			if(tapjoyAppId.length() > 0 && tapjoySecretKey.length() > 0) {
				enabled = true;
		        TapjoyConnect.requestTapjoyConnect(this.activity, tapjoyAppId, tapjoySecretKey);
		        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new SgpFreeCoinEarnedPointsNotifier(this));
			}
		}
	}
	
	protected void showOnUiThread(String message) {
		// This starts a new background thread that runs the message runnable.
		new Thread(new SgpFreeCoinMessageThreadRunnable(this, message)).start();
	}
	
	/**
	 * @brief tapjoyが有効かどうかを調査する.
	 *
	 *
	 * @param[in] なし
	 * @param[in] なし
	 *
	 * @return tapjoyが有効の場合はtrue、そうでない場合はfalseを返します。
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @brief Tapjoy へユーザー IDを登録
	 *
	 *
	 * @param[in] なし
	 * @param[in] なし
	 *
	 * @return なし
	 */
	public void updateUserId() {
		if(enabled) {
			String userid = activity.getAppBean().getUserId();
			if(userid == null) {
				// A null user id is sent as "unknown". An empty id is sent as is.
				userid = "unknown";
			}
			TapjoyConnect.getTapjoyConnectInstance().setUserID(userid);
		}
	}
	
	/**
	 * @brief SgpFreeCoin 画面表示
	 *
	 *
	 * @param[in] なし
	 * @param[in] なし
	 *
	 * @return なし
	 */
	public void showOffers2() {
		if(enabled) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers(new SgpFreeCoinOffersNotifier(this));
		}
	}
}
