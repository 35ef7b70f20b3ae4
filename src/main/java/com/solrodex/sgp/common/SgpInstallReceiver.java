/*
 * Handles the install-referrer broadcast: stores the intent on the shared SgpAppBean, logs it,
 * then forwards the same intent to each tracking SDK receiver whose app id is configured.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrodex.sgp.SgpAppBean;

import it.partytrack.sdk.ReferrerReceiver;

import jp.appAdForce.android.InstallReceiver;

public class SgpInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SgpAppBean appBean = SgpAppBean.getInstance(context);
		appBean.setInstallReferrer(intent);
		//ログ出力
		appBean.getConfig().log("SgpInstallReceiver", "Received INSTALL_REFERRER");

		String actId = appBean.getConfig().getValue("APPADFORCE_APP_ID");
		// A null or blank id skips that SDK; any exception from one SDK receiver is swallowed so
		// the other still runs.
		if(actId != null && actId.trim().length() > 0) {
			// アドフォースブロードキャストレシーバを呼び出す。
			try {
				new InstallReceiver().onReceive(context, intent);
			} catch(Exception e) {}
		}
		
		//パーティートラック
		actId = appBean.getConfig().getValue("PARTYTRACK_APP_ID");
		if(actId != null && actId.trim().length() > 0) {
			// パーティートラックのブロードキャストレシーバを呼び出す。
			try {
				new ReferrerReceiver().onReceive(context, intent);
			} catch(Exception e) {}
		}
	}
}
