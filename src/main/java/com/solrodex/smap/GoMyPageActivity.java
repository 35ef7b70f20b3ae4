/*
 * Shows a short layout, then after 1.5 seconds opens MyPageActivity with NEW_TASK and CLEAR_TOP
 * and resets the illegal-transition flag in GlobalPreferences.
 */
package com.solrodex.smap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solrodex.smap.utils.GlobalPreferences;

public class GoMyPageActivity extends BaseActivity {

	@SuppressLint("HandlerLeak")//lint対応(lintエラーへの対応)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_mypage_activity_layout);
		// The Handler is created on the main thread in onCreate, so handleMessage runs on the UI
		// thread when the delayed message arrives.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				System.gc();
				
				// マイページへ移動する
				Intent intent = new Intent(getApplicationContext(),MyPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// 遷移状態を初期化
				GlobalPreferences.getInstance().setIllegalTransition(false);

				super.handleMessage(msg);
			}
		};
		
		//1.5秒経過したらマイページへ移動
		handler.sendEmptyMessageDelayed(0, 1500);
	}
}
