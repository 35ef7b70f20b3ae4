/*
 * Shows a splash screen, may register the device for push messages, then moves on to the next
 * screen after a one-second delay. onCreate applies the configured background color and logo. When
 * a sender ID is set, it starts GCM registration and, if an ID is already marked as registered on
 * the server, sends that ID to the app server again on a background task. SplashHandler then reads
 * the shared app bean and config. Status "1" leads to the sequence screen or the webview screen,
 * sometimes after asking the server about the common prologue; any other status leads to the movie
 * or webview screen.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpGCMRegistrar;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.gcm.ServerUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * ゲーム共通スプラッシュActivityです。
 * 
 */
public class SgpSplashActivity extends Activity {

    // インスタンス変数
    private SgpGCMRegistrar gcmRegistrar = null;

    // 非同期でデバイス登録する場合
    AsyncTask<Void, Void, Void> registerTask;

    /**
     * 起動時メソッド
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;


        // 設定値読み込み
        SgpConfig config = SgpConfig.getInstance(context);

        // 基盤保持の指定されたactivity_layoutの指定
        this.setContentView(R.layout.sgp_splash_activity_layout);

        // スプラッシュ背景色設定
        String splashBackColor = config.getSplashBackColor();
        // A null or empty value keeps the layout's own background; otherwise the value must be a
        // string Color.parseColor accepts, such as "#RRGGBB".
        if (splashBackColor != null && splashBackColor.length() > 0) {
            LinearLayout sgpSplashBase = (LinearLayout) this.findViewById(R.id.sgpSplashBase);
            sgpSplashBase.setBackgroundColor(Color.parseColor(splashBackColor));
        }

        // スプラッシュイメージの設定がされていれば設定
        String splashImage = config.getSplashImage();
        if (splashImage != null && splashImage.length() > 0) {
            // The config turns the image name into a Drawable; the logo view is only touched when
            // a name is configured.
            Drawable drawable = config.getDrawable(splashImage);
            // Bitmap可読み込み
            ImageView imageView = (ImageView) this.findViewById(R.id.sgpSplashLogo);
            imageView.setImageDrawable(drawable);
        }

        // GCMの使用を設定でONとしている場合のみ実施
        String senderID = "";
        // Any exception while setting up GCM is caught and printed, so the splash still goes on to
        // schedule its handler.
        try {
            senderID = config.getSenderId();
            // An empty sender ID skips GCM entirely and leaves gcmRegistrar null, so onDestroy has
            // nothing to release.
            if (senderID.length() > 0) {
                gcmRegistrar = new SgpGCMRegistrar(this);
                // The ID is read before register() is called, so the check below sees the ID
                // stored by an earlier launch.
                String regId = gcmRegistrar.getRegistrationId();
                gcmRegistrar.register();
                // With no stored ID, or one not yet marked as registered on the server, nothing
                // more happens here; only an ID already recorded as server-registered is sent
                // again.
                if (regId == null || regId.trim().length() <= 0 || !GCMRegistrar.isRegisteredOnServer(this)) {

                } else {
                    SgpConfig.getInstance(this).debugLog(getClass().getSimpleName(),
                            "registering device already (regId = " + regId + ")");
                    // The application context is captured rather than the activity, so the
                    // background task holds a context that outlives this screen.
                    final Context context2 = getApplicationContext();
                    final String registerId2 = regId;
                    registerTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // doInBackground runs on a worker thread; a false result unregisters
                            // the device from GCM.
                            boolean registered = ServerUtilities.registerOnServer(context2, registerId2);
                            // If registration with the app server failed,
                            // unregister the device from GCM.
                            if (!registered) {
                                GCMRegistrar.unregister(context2);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // onPostExecute runs on the main thread; clearing the field marks that
                            // no registration task is pending.
                            registerTask = null;
                        }
                    };
                    registerTask.execute(null, null, null);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // スプラッシュハンドラの開始
        new Handler().postDelayed(new SplashHandler(), 1000);

    }

    /**
     * 起動時メソッド
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 起動停止時メソッド
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only non-null when onCreate found a non-empty sender ID.
        if (gcmRegistrar != null) {
            gcmRegistrar.release();
        }
        super.onDestroy();
    }

    /**
     * スプラッシュハンドラクラス
     * 
     */
    class SplashHandler implements Runnable {

        /**
         * 実行処理
         */
        @Override
        public void run() {
            // Runs on the main thread after the 1000 ms delay posted at the end of onCreate.
            SgpAppBean bean = SgpAppBean.getInstance(SgpSplashActivity.this);

            // ステータスが登録済みの場合はシーケンス画面
            if (bean.getConfig().getStatus().compareTo("1") == 0) {

                // 再開・切断判断
                SharedPreferences oPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The edits below are batched and written together by the commit further down.
                SharedPreferences.Editor oEditor = oPreference.edit();
                oEditor.putBoolean("illigal_transition", false);
                
				// 初回起動の場合は、設定値に従い、コモンプロローグを制御する
                if (bean.isFirstStarting()) {
                    // These flags are stored as the strings "true" and "false", and later checks
                    // compare them with "true".equals.
                    oEditor.putString("isFirstStarting", "true");
                    oEditor.putString("isCommonPrologue", "false");
                };
				
				oEditor.commit();

				// A null or empty sequence class sends the user to the webview screen in the final
				// else branch.
				String transitionClass = bean.getConfig().getSequenceActivityClass();
				if (transitionClass != null && transitionClass.length() != 0)  {
					// A first launch skips the server check and goes straight to the sequence
					// screen.
					if (bean.isFirstStarting()) {
						// 初回起動の場合は、セーブ情報の再読込は行わず、
						// シーケンス画面に遷移する
						Intent in = new Intent();
				    	in.setClassName(SgpSplashActivity.this.getApplication().getPackageName(), transitionClass);
						SgpSplashActivity.this.startActivity(in);
						SgpSplashActivity.this.finish();
					} else {
				        Context context = getApplicationContext();
				        // With a network, the server decides the prologue flag; without one, the
				        // stored flag is used.
				        if (SgpUtility.isNetworkConnected(context)) {
				        	// ネットワーク接続が可能であれば、コモンプロローグを確認する
				        	SgpConfig config =  SgpConfig.getInstance(context);
				        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				        	nvps.add(new BasicNameValuePair("identifier", bean.getConfig().getIdentifier()));
				        	nvps.add(new BasicNameValuePair("authCode", bean.getAuthCode()));
				        	SgpHttp oHttp = new SgpHttp(context);
				        	// The transition and finish happen only inside this callback, so the
				        	// splash stays on screen until the post reports back.
				        	oHttp.post(new SgpHttp.OnPostFinishedListener(){

				        		@Override
				        		public void onPostFinished(JSONObject result) {
				        			// The default of 0 means a response without a "status" key
				        			// never counts as 200.
				        			int sts = 0;
				        			String isCommon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("isCommonPrologue", "false");
				        			try {
					        			// For example, {"status":200,"result":"true"} sets
					        			// isCommon to "true", while a null result or status 500
					        			// keeps the stored value; a non-Integer status throws here
					        			// and is caught below.
					        			if(result != null && (result.has("status") ? (Integer) result.get("status") : sts) == 200) {
					        				if(result.has("result")) {
					        					isCommon = result.getString("result");
					        				}
					        			}
										// The resolved value is saved so a later offline launch
										// reuses it.
										PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("isCommonPrologue", isCommon).commit();
										Intent in = null;
										// "true" opens the webview screen; any other value opens
										// the sequence class, read again from config.
										if("true".equals(isCommon)) {
											in = new Intent(SgpSplashActivity.this.getApplication(), SgpWebviewActivity.class);
										} else {
											in = new Intent();
											SgpConfig config = SgpConfig.getInstance(getApplicationContext());
					        		    	in.setClassName(SgpSplashActivity.this.getApplication().getPackageName(), config.getSequenceActivityClass());
										}
										SgpSplashActivity.this.startActivity(in);
										SgpSplashActivity.this.finish();
				        			} catch (Exception e) {
										e.printStackTrace();
									}
				        		}
				        	}, config.getBaseUrl() + "scenario/is_common_readend/", nvps);
				        } else {
				        	// ネットワークに接続できなければ、保存済みの値で遷移する
				        	String isCommon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("isCommonPrologue", "false");
				        	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("isCommonPrologue", String.valueOf(isCommon)).commit();
							Intent in = null;
							// Same routing as the online branch, but it uses the transitionClass
							// value read earlier.
							if("true".equals(isCommon)) {
								in = new Intent(SgpSplashActivity.this.getApplication(), SgpWebviewActivity.class);
							} else {
								in = new Intent();
					        	in.setClassName(SgpSplashActivity.this.getApplication().getPackageName(), transitionClass);
							}
							SgpSplashActivity.this.startActivity(in);
							SgpSplashActivity.this.finish();
				        }
				    }
				    
				} else {
					// Used when no sequence class is configured.
					Intent in = new Intent(SgpSplashActivity.this.getApplication(), SgpWebviewActivity.class);
					SgpSplashActivity.this.startActivity(in);
					SgpSplashActivity.this.finish();
				}
            } else {

            	// 初回起動でオープニングムービーが設定されていればムービー画面に遷移する
                String openingMovie = bean.getConfig().getProperty("OPENING_MOVIE");
                Intent in;
                // With any status other than "1", the movie screen is chosen only on a first
                // launch with a non-blank OPENING_MOVIE property.
                if(bean.isFirstStarting() && openingMovie != null && openingMovie.trim().length() > 0){
                    in = new Intent(SgpSplashActivity.this.getApplication(), SgpMovieActivity.class);
                    
                }else{
                    in = new Intent(SgpSplashActivity.this.getApplication(), SgpWebviewActivity.class);
                }
                // Only this branch sets flags; CLEAR_TOP removes any activities above an existing
                // instance of the target in the task.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SgpSplashActivity.this.startActivity(in);
                SgpSplashActivity.this.finish();
            }
        }
    }
}
