/*
 * Service that, once started, registers a runtime receiver for screen-on and user-present
 * broadcasts. Screen-on brings the my-page activity forward; unlock unregisters the receiver,
 * stops the service, wipes the "pref" preferences, clears notifications and opens the WebView
 * activity.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

public class SgpScreenStateService extends Service {
	/** 画面オン・ロック解除を受け取るレシーバ */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_ON)) { //スクリーンオン
					//マイページ画面を表示する
					Intent endIntent = new Intent(context, SgpMypageActivity.class);
					// NEW_TASK is needed to start an activity from a non-activity context;
					// CLEAR_TOP drops activities above an existing instance.
					endIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(endIntent);
				} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					//ロック解除時にアプリ終了処理を実行する
					try {
						//以後不要なのでレシーバを登録解除する。
						SgpScreenStateService.this.unregisterReceiver(screenReceiver);
					} catch(Exception e) {
					}
					// Each cleanup step has its own catch so one failure does not skip the rest.
					try {
						//サービスを終了する。
						SgpScreenStateService.this.stopService(new Intent(context, SgpScreenStateService.class));
					} catch(Exception e) {
					}
					//preferenceをすべて破棄する
					try {
						// commit writes synchronously, so the cleared preferences are saved before
						// the WebView activity starts.
						SgpScreenStateService.this.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().commit();
					} catch(Exception e) {
					}
					//通知領域の通知を削除する
					try {
						NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancelAll();
					} catch(Exception e) {
					}
					//WebView画面を表示する
					Intent endIntent = new Intent(context, SgpWebviewActivity.class);
					endIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(endIntent);
				}
			} catch(Exception e) {
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// The receiver may already be unregistered by the unlock path; the resulting exception
			// is ignored.
			unregisterReceiver(this.screenReceiver);
		} catch(Exception e) {}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		try {
			IntentFilter ssfilter = new IntentFilter();
			ssfilter.addAction(Intent.ACTION_SCREEN_ON);
			ssfilter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(this.screenReceiver, ssfilter);
		} catch(Exception e) {
		}
	}
}
