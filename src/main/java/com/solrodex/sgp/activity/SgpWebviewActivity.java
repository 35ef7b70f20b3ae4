/*
 * Runs the app's launch flow inside one activity. It checks connectivity, then shows a wait, title
 * or first screen depending on configuration. It starts a play session through SgpPlay and, once
 * that succeeds, swaps in a layout holding an SgpWebView that loads the top URL. The shared
 * playState field gates the start buttons and decides which branch runs after a start or a
 * returned activity, while startFinishedListener is the single callback that every play.start call
 * reports to, routing success to continuePlay and failure to showErrorDialog. Lifecycle methods
 * forward pause, resume and destroy to the web view and its JS interface.
 */
package com.solrodex.sgp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.common.SgpWebView;

public class SgpWebviewActivity extends SgpBaseActivity {

	/**
	 * Created in onCreate before checkNetworkAndStart, so every path that reaches play.start finds
	 * it set.
	 */
	SgpPlay play = null;								//プレイ
	private SgpWebView webView = null;
	/**
	 * Values 1 and 2 are set by the new-play and transfer buttons; continuePlay, onStartFailed and
	 * negative activity results put it back to 0. No code in this class assigns 3; that value is
	 * only read in onActivityResult for request 2.
	 */
	int playState = 0;											//0:先頭画面表示,1:新規,2:引き継ぎ,3:ロックイン
	/**
	 * onLongPress reads this flag to decide whether the options menu may open.
	 */
	boolean waitScreenShown = false;					//ウェイト画面を表示中か
	
	/**
	 * Cleared the first time onResume sees it, so one setting causes at most one reload check.
	 */
	private boolean reloadPending = false;				//復帰時にWEBページをリロードするか
	/**
	 * Set on every resume and consumed by the next focus gain, so the screen correction runs once
	 * per resume.
	 */
	private boolean focusCorrectionPending = false;
	
	// ビリングリカバリ用
	private com.solrodex.sgp.billing.SgpBillingRecovery billingRecovery = null;
	
	
    /**
     * 初期化する。<br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        play = new SgpPlay( this );
        
        // Every startup path begins here: either the network dialog or startPlay.
        checkNetworkAndStart();
    }


    @Override
    public void onPause() {
    	if( webView != null ) {
			try {
				// The call is made by reflection using the method name. Any failure, such as
				// NoSuchMethodException, is caught and printed, so the pause still reaches
				// super.onPause.
				Method mOnPause = webView.getClass().getMethod("onPause" );
				mOnPause.invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	isFinishing();
    	
    	//【JS通信機能】常駐処理一時停止
		if( webView != null && webView.jsInterface != null ) {
			// The background music paused here is resumed in onResume and again in onRestart.
			webView.jsInterface.pauseBgm();
		}
		
    	
    	super.onPause();
    }
    
    @Override 
    public void onLongPress(MotionEvent event)
    { 
  	      if(waitScreenShown) {
  	    	  //ウェイト画面表示中のみメニュー表示可能    	      
  	    	  activity.openOptionsMenu(); 
  	      }
    }    

	/**
	 * continuePlay calls this when the loaded layout holds no view with the sgpWebView id.
	 */
	public void handleMissingWebView() {
		exitProcess();
	}

	//オフライン時の再読み込みが断られた
	public void onLoadDeclined() {
		finish();
	}
        

	@Override
	public void onResume(){
		super.onResume();
		
		//【JS通信機能】常駐処理再開
		if( webView != null && webView.jsInterface != null ) {
			webView.jsInterface.resumeBgm();
		}
		
		
		if( reloadPending ) {
			reloadPending = false;
			// Even with a pending reload, the page is only reloaded when the ad manager exists and
			// reports that a reload is required.
			if( appBean.getAdManager() != null && appBean.getAdManager().isReloadRequired() ) {
				//バナーを作成しなおす
				webView.reload();
			}
		}
		
		focusCorrectionPending = true;
		
		if( webView != null ) {
			try {
				// Mirrors the reflective onPause call; a failure is only printed.
				Method mOnResume = webView.getClass().getMethod("onResume" );
				mOnResume.invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
    }
    
	/**
	 * Shows a message dialog and dismisses it at once. onWindowFocusChanged posts it 500 ms after
	 * focus returns.
	 */
	class ScreenCorrectionHandler implements Runnable {
		@Override
		public void run() {
			SgpUtility.showMessageDialog(activity, "Resume!").dismiss();
		}
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if( hasFocus && focusCorrectionPending ) {
			//少し後にダイアログを一度表示して閉じ、画面位置を補正する
			focusCorrectionPending = false;
	        // A Handler built on the UI thread posts to that thread's looper, so run() touches the
	        // dialog on the UI thread.
	        Handler handler = new Handler(); 
	        handler.postDelayed(new ScreenCorrectionHandler(), 500);
		}
		
	}

    
	//タイトル画面
	private void viewTitle(int stage) {
		// Stage 0 is the normal title. Stages 97, 98 and 99 show an error dialog over the title
		// with the image hidden. Any other stage gets the blinking tap image and the
		// touch-to-start listener. In stage 0 a configured first2 start image diverts to the
		// single-screen layout instead.
		try{
			if( stage == 0 ) {
				String pathNew = config.getFirst2StartImage();
				if( pathNew != null && pathNew.length() > 0) {
					//1枚画面対応
					logInfo( "*******新規タイトル画面へ(1枚対応)*******" );
					showFirst2Screen();
					return;
				}
			}
			
			//タイトル画像
			setContentView(R.layout.sgp_title_activity_layout);

			waitScreenShown = false;
			String bgColor = config.getTitleBackgroundColor();
			if( bgColor != null )
				((RelativeLayout) findViewById(R.id.sgpTitleBase)).setBackgroundColor( Color.parseColor(bgColor) );
			
			//背景画像
			ImageView vId = (ImageView)findViewById(R.id.sgpTitleImageView);
			// Only stage 0 shows the background title image; every other stage hides it with GONE.
			if( stage == 0 ) {
				String path = config.getTitleImage();
				if( path != null && path.length() > 0) {
					vId.setImageDrawable( config.loadDrawable(path) );
				}
			} else {
				vId.setVisibility( View.GONE );
			}
			
			// Stage 99 moves the task to the back when its button is pressed, while 98 and 97
			// finish the activity.
			switch( stage ) {
			case 99:
				{
					SgpUtility.showDialog( activity, new SgpUtility.onDialogFinishedListener() {
						public void onButtonClicked(int which) {
							moveTaskToBack(true);
						  }
					}, activity.getString(R.string.SGP_MSG_ERR_UNSUPPORTED) );
				}
				break;
			case 98:
				{
					SgpUtility.showDialog( activity, new SgpUtility.onDialogFinishedListener() {
						public void onButtonClicked(int which) {
							finish();	// アプリを終了する
						  }
					}, activity.getString(R.string.SGP_MSG_ERR_LIMIT_PLAY) );
				}
				break;
			case 97:
				{
					SgpUtility.showDialog( activity, new SgpUtility.onDialogFinishedListener() {
						public void onButtonClicked(int which) {
							finish();	// アプリを終了する
						  }
					}, activity.getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE) );
				}
				break;
				
			default:
				{
					ImageView iv = (ImageView)findViewById(R.id.sgpTitleImageTap);
					String path = config.getTitleTapImage();
					if( path != null && path.length() > 0) {
						Drawable drawable = config.loadDrawable(path);
						if(drawable != null ){
							if( iv != null ) {
								iv.setImageDrawable( drawable );

								float scale = 0.6f;
								// The tap image is scaled to 60% of the screen width with its
								// aspect kept. Example: a 1080 px wide screen and a 400x100
								// drawable give rate 1080*0.6/400 = 1.62, so the view is 648 px
								// wide and 162 px high.
								float rate = ((float)SgpUtility.getScreenWidth(activity))*scale / (float)drawable.getIntrinsicWidth();
								float height = rate * drawable.getIntrinsicHeight(); 

								iv.getLayoutParams().width = (int) ((float)SgpUtility.getScreenWidth(activity)*scale);
								iv.getLayoutParams().height = (int) height;
								
								ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
								// The bottom margin is 8% of the screen height, for example 153 px
								// on a 1920 px screen after the int cast.
								mlp.bottomMargin = (int) ((float)SgpUtility.getScreenHeight(activity)*0.08f);
								iv.setScaleType(ImageView.ScaleType.FIT_XY);
								iv.invalidate();
							}
						}
					}
					
					//徐々に消える点滅
					Animation am = new AlphaAnimation(1, 0);
					// Alpha runs from 1 to 0 over one second and then reverses, with infinite
					// repeats, which gives a steady blink.
					am.setDuration(1000);
					am.setRepeatMode(Animation.REVERSE); 
					am.setRepeatCount(Animation.INFINITE); 
					iv.startAnimation(am); 

					((RelativeLayout) findViewById(R.id.sgpTitleBase)).setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event)
						{	
							// Only ACTION_DOWN with playState 0 acts. Setting playState to 1 first
							// makes later taps do nothing until a failure or continuePlay resets
							// it. Returning true consumes every touch.
							if( event.getAction() == MotionEvent.ACTION_DOWN ) {
								if( playState == 0 ) {
									playState = 1;
									setContentView(R.layout.sgp_wait_activity_layout);  // ***** Wait ↑　[Pre -> Wait]
									waitScreenShown =true;
									ImageView vId = (ImageView)findViewById(R.id.sgpWaitImageView);
									String path = config.getTitleImage();
									if( path != null && path.length() > 0 ) {
										vId.setImageDrawable( config.loadDrawable(path) );
									} else {
										vId.setVisibility( View.GONE );
									}
									vId.invalidate();
									// A fresh start passes no auth code and no extra id; the
									// result arrives at startFinishedListener.
									play.start(startFinishedListener, appBean.getUserId() , null , null);
								}
							}
							return true;
						}
					});
				}
				break;
			}
		}catch( Exception e ){
			// Exceptions are swallowed and only shown as a message in debug builds.
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.viewTitle: error :" + e.getMessage() );
		}
	}

	//先頭画面(1枚対応)
	private void showFirst2Screen() {
		setContentView(R.layout.sgp_first2_activity_layout);
		// Long-press menu access is enabled while this screen is up.
		waitScreenShown =true;
		try{
			//タイトルを表示
			int[] ivId = {
					R.id.sgpFirst2Info ,R.id.sgpFirst2BtnMD,R.id.sgpFirst2BtnFFT
					}; 
			// Parallel to ivId by index: 0 is the info image, 1 the multi-device button and 2 the
			// start button.
			String[] img = {
					config.getTitleImage() ,
					config.getFirst2MultiDeviceImage() ,
					config.getFirst2StartImage()
					};
			

			String bgColor = config.getFirstBackgroundColor();
			if( bgColor != null )
				((RelativeLayout) findViewById(R.id.sgpFirst2Base)).setBackgroundColor( Color.parseColor(bgColor) );

			// The index 1 case sets this value, and index 2 reads it later in the same loop. If
			// image 1 is empty, the value stays 0 when index 2 runs.
			int baseWidth = 0;
			for( int i = 0 ; i < ivId.length ; i++ ) {
				ImageView vId = (ImageView)findViewById(ivId[i]);
								
				// Views with a null or empty path are made INVISIBLE, so they keep their layout
				// space instead of collapsing.
				if( img[i] != null &&  img[i].length() > 0) {
					Drawable drawable = config.loadDrawable(img[i]);
					vId.setImageDrawable( drawable );
					switch( i ) {
					case 2:
						{
						// When the start button is narrower than the title image, it is centred
						// under it: title 600 px and button 400 px give a left margin of
						// (600-400)/2 = 100. When it is wider, screen width is added: a 1080 px
						// screen, title 600 and button 700 give (1080+600-700)/2 = 490.
						if( baseWidth != drawable.getIntrinsicWidth()  ) {
							if( baseWidth > drawable.getIntrinsicWidth() ) {
								ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams)vId.getLayoutParams());
								mlp.leftMargin = (config.loadDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth() ) / 2;
							} else {
								ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams)vId.getLayoutParams());
								mlp.leftMargin = (SgpUtility.getScreenWidth(activity) + config.loadDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth() ) / 2;								
							}
						}
						vId.invalidate();
						}
						break;
					case 1:
						{
						// The title drawable is loaded again just to read its intrinsic width. The
						// same margin rule as index 2 follows.
						baseWidth = config.loadDrawable(config.getTitleImage()).getIntrinsicWidth();
						ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams)vId.getLayoutParams());
						// This button sits at 4% of the screen height from the bottom.
						mlp.bottomMargin = (int) ((float)SgpUtility.getScreenHeight(activity)*0.04f);
						if( baseWidth != drawable.getIntrinsicWidth()  ) {
							if( baseWidth > drawable.getIntrinsicWidth() ) {
								mlp.leftMargin = ( config.loadDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth() ) / 2;
							} else {
								mlp.leftMargin = ( SgpUtility.getScreenWidth(activity) + config.loadDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth() ) / 2;
							}
						}
						vId.invalidate();
						}
						break;
					}
				}else{
					//画像設定無し
					vId.setVisibility( View.INVISIBLE );
					vId.invalidate();
				}
			}
			
			// Reset after the screen is built so the start button accepts its first tap.
			playState = 0;
			
			//マルチデバイス
			ImageButton btn = (ImageButton)findViewById(R.id.sgpFirst2BtnMD);
			btn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							//マルチトップ画面を表示する
							Intent intent = new Intent();
							// Opens the activity named in config inside this package. playState is
							// not checked, so this works in any state.
							intent.setClassName(activity.getApplication().getPackageName() , config.getMultiDeviceActivityName());
							startActivity(intent);
						}
					}
					);

			btn = (ImageButton)findViewById(R.id.sgpFirst2BtnFFT);
			btn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if( playState == 0 ) {
								//新規
								playState = 1;
								setContentView(R.layout.sgp_wait_activity_layout);  // ***** Wait ↑　[Pre -> Wait]
								ImageView vId = (ImageView)activity.findViewById(R.id.sgpWaitImageView);
								String path = config.getTitleImage();
								if( path != null && path.length() > 0 ) {
									vId.setImageDrawable( config.loadDrawable(path) );
								} else {
									vId.setVisibility( View.GONE );
								}
								vId.invalidate();
								waitScreenShown =false;

								// In "portal" select mode, play.start is skipped and
								// onStartFinished is called directly with fixed operator and auth
								// code strings. With playState now 1, that goes through the
								// ad-manager branch and then to continuePlay unless the over-limit
								// count is positive.
								if( config.getSelectMode().compareTo("portal") == 0 ) {
									startFinishedListener.onStartFinished("testTerm", "testAuthCode");										
								} else {
									play.start(startFinishedListener, appBean.getUserId() , null , null);
								}
							}
						}
					}
					);

			
		}catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.playNew: error :" + e.getMessage() );
		}
	}

	
	//先頭画面
	final void showFirstScreen() {
		setContentView(R.layout.sgp_first_activity_layout);
		// Unlike the first2 variant, this screen has four image slots: info, multi-device,
		// transfer and start.
		waitScreenShown =true;
		try{
			//タイトルを表示
			int[] ivId = {
					R.id.sgpFirstInfo ,R.id.sgpFirstBtnMD,R.id.sgpFirstBtnFFTV,R.id.sgpFirstBtnFFT
					}; 
			String[] img = {
					config.getFirstInfoImage() ,
					config.getFirstMultiDeviceImage() ,
					config.getFirstTransferImage() ,
					config.getFirstStartImage()
					};
			

			String bgColor = config.getFirstBackgroundColor();
			if( bgColor != null )
				((RelativeLayout) findViewById(R.id.sgpFirstBase)).setBackgroundColor( Color.parseColor(bgColor) );
			
			for( int i = 0 ; i < ivId.length ; i++ ) {
				ImageView vId = (ImageView)findViewById(ivId[i]);
								
				if( img[i] != null &&  img[i].length() > 0) {
					vId.setImageDrawable( config.loadDrawable(img[i]));
					switch( i ) {
					// Only the multi-device button gets a margin change: a bottom margin of 4% of
					// the screen height.
					case 1:
						{
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)vId.getLayoutParams();
						mlp.bottomMargin = (int) ((float)SgpUtility.getScreenHeight(activity)*0.04f);
						vId.invalidate();
						}
						break;
					}
				}else{
					//画像設定無し
					vId.setVisibility( View.INVISIBLE );
					vId.invalidate();
				}
			}
			
			playState = 0;

			//新規
			ImageButton btn = (ImageButton)findViewById(R.id.sgpFirstBtnFFT);
			btn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// The same guard as the title tap: one start per reset of playState.
							if( playState == 0 ) {
								//新規
								playState=1;
								setContentView(R.layout.sgp_wait_activity_layout);  // ***** Wait ↑　[Pre -> Wait]
								ImageView vId = (ImageView)activity.findViewById(R.id.sgpWaitImageView);
								String path = config.getTitleImage();
								if( path != null && path.length() > 0 ) {
									vId.setImageDrawable( config.loadDrawable(path) );
								} else {
									vId.setVisibility( View.GONE );
								}
								vId.invalidate();
								waitScreenShown =false;
								play.start(startFinishedListener, appBean.getUserId() , null , null );
							}
						}
					}
					);
			
			//引き継ぎ
			btn = (ImageButton)findViewById(R.id.sgpFirstBtnFFTV);
			btn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if( playState == 0 ) {
								// playState 2 marks a transfer, so the ad manager is started when
								// that flow ends in onStartFinished.
								playState=2;
								SgpUtility.startOauthStep2(activity);
							}
						}
					}
					);

			
			//マルチデバイス
			btn = (ImageButton)findViewById(R.id.sgpFirstBtnMD);
			btn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							//マルチトップ画面を表示する
							Intent intent = new Intent();
							intent.setClassName(activity.getApplication().getPackageName() , config.getMultiDeviceActivityName());
							startActivity(intent);
						}
					}
					);

			
		}catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.playNew: error :" + e.getMessage() );
		}
	}

	
    //プレイ開始後
    SgpPlay.OnStartFinishedListener startFinishedListener = new SgpPlay.OnStartFinishedListener() {

    	@Override
    	public void onStartFailed(int status) {
    		// Resetting first re-enables the start buttons. Status 555 goes to continuePlay. Any
    		// other status goes to showErrorDialog with operator "GS" and hasGUID true, which also
    		// clears the stored guid.
    		playState = 0;    		
    		
    		if(status==555)
    			continuePlay();
    		else
    			showErrorDialog("GS",status,true);
		}
    	

    	@Override
    	public void onStartFinished(String operator ,String authCode ) {
    		
    		try{
				// A null or empty auth code returns to the four-button first screen rather than
				// showing an error dialog.
				if( authCode == null || authCode.length() == 0 ) {
					//エラー
					showFirstScreen(); //先頭画面			    		
			    	
				} else {
					
					// Any existing session is cleared before the new play proceeds.
					if(appBean.getSession() != null){
						appBean.getSession().clear();
					}
		
					// A positive over-limit count shows stage 98, whose button finishes the
					// activity; continuePlay is not reached.
					if( appBean.getOverLimitCount() > 0 ) {
						viewTitle( 98 );	//回数制限を超えた
					} else {
						// The ad manager is only started after a new play or a transfer. Starts
						// made while playState is 0 skip it.
						if( playState == 1 || playState == 2 ) {
							//新規、引き継ぎ後
							activity.logInfo( "new Play" );
							
				    		if( appBean.getAdManager() != null ) {
								//広告起動
								activity.logInfo( "call AdManager" );
								appBean.getAdManager().start( (SgpWebviewActivity)activity , authCode );
				    		}
						}
						
						continuePlay();
					}
				}
    		} catch( Exception e ){
    			if( config.isDebug() )
    				showMessage( "SgpWebviewActivity->OnStartFinishedListener.onStart: error :" + e.getMessage() );
    		}
    	}
    };
    
    
    /**
     * Same dialog as showErrorDialog, but without clearing the guid and with retry always allowed
     * for code 0.
     */
    private void showErrorCode( String operator , int resultCode ) {
		showErrorDialog(operator , resultCode , false );
	}
    /**
     * The title layout is rebuilt first, then the resultCode picks the message and two flags. link
     * makes the button start the linking flow; otherwise retry decides between starting again and
     * moving the task to the back.
     */
    final void showErrorDialog( String operator , int resultCode , boolean hasGUID ) {
		String message = null;
		boolean link=false;
		boolean retry=true;
		
		//タイトル画像
		resetTitleView();

		switch( resultCode ) {
		case 0x00:
			//ネットワークエラー
			message = activity.getString( R.string.SGP_MSG_ERR_NETWORK );
			// With resultCode 0, resultCode/256 is 0, so operator "GS" yields the suffix
			// "CODE:GS000".
			message = message + String.format( "\nCODE:%s%03d", operator , resultCode/256);			
			// Retry stays allowed unless a guid was involved and playState is nonzero.
			if( (hasGUID && playState == 0) || !hasGUID ) {
				//リトライ可能
			} else {
				retry=false;
			}
			break;
			
		case 499:
			// Code 499 shows the version dialog and returns before the guid is cleared.
			showVersionDialog();
			return;
			
		case 404:
			message = activity.getString( R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN );
			retry=false;
			break;

		case 432:
			message = activity.getString( R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT );
			retry=false;
			break;

		case 433:
			message = activity.getString( R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID );
			link = true;
			retry=false;
			break;

		case 434:
			message = activity.getString( R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE );
			retry=false;
			break;

		default:
			message = activity.getString( R.string.SGP_MSG_ERR_OTHER );		// 想定外エラー
			// Positive codes are appended as the operator plus at least three digits, for example
			// "AP500". Zero or negative codes get the fixed "SGPWA01".
			if(resultCode>0){
				message = message + String.format( "\nCODE:%s%03d", operator , resultCode );		
			}
			else{
				message = message + String.format( "\nCODE:SGPWA01");		
			}
			break;
		}
		
		if( hasGUID ) {
			// The guid is cleared after the message is chosen and before the dialog shows.
			appBean.clearGuid();	//guidを消す
		}
	
		if( message != null ) {
			// Fallback used when none of the three base layouts is present. It rebuilds the title
			// with the drawable named "top_img" and hides the tap image.
			if( findViewById( R.id.sgpTitleBase ) == null &&
					findViewById( R.id.sgpFirstBase ) == null &&
							findViewById( R.id.sgpWebviewBase ) == null ) {
				// タイトル画面に戻す
				setContentView(R.layout.sgp_title_activity_layout);
				waitScreenShown = false;
				String bgColor = config.getTitleBackgroundColor();
				if( bgColor != null )
					((RelativeLayout) findViewById(R.id.sgpTitleBase)).setBackgroundColor( Color.parseColor(bgColor) );
				//背景画像
				ImageView vId = (ImageView)findViewById(R.id.sgpTitleImageView);
				vId.setImageDrawable( config.loadDrawable("top_img") );
				
				((ImageView) findViewById(R.id.sgpTitleImageTap)).setVisibility( View.GONE );
			}
			
			// Final copies let the anonymous listener below capture the flags.
			final boolean finalRetry = retry;
			final boolean finalHasGUID = hasGUID;
			final boolean finalLink=link;
			
			SgpUtility.showDialog( activity , new SgpUtility.onDialogFinishedListener(){
				public void onButtonClicked(int which) {									
					
					if( finalLink ) {
						try{ //連携ボタン
							setContentView(R.layout.sgp_wait_activity_layout);
							// The wait layout is shown before linking starts, so the error title
							// is not left on screen.
							SgpUtility.startOauthStep4( SgpWebviewActivity.this );
						} catch( Exception e ) {
							if( config.isDebug() )
								showMessage( "SgpWebviewActivit.onClick error :" + e.getMessage() );							
						}
					} else {
						if( finalRetry ) {	//再度接続
							// playState is read when the button is pressed, not when the dialog
							// was built. A guid-bearing failure with playState 0 reruns the whole
							// startPlay; otherwise only play.start is retried.
							if( finalHasGUID && playState == 0 ) {
								startPlay();
							} else {
								play.start(startFinishedListener, appBean.getUserId() , null , null);
							}
						} else {
							//ｱﾌﾟﾘ終了
							moveTaskToBack(true);	
						}
					}
				}

			}, message );
		}
	}

	private void resetTitleView() {
		// Shared by showErrorDialog and showVersionDialog so their dialogs appear over the title
		// screen.
		try{
			//タイトル画像
			setContentView(R.layout.sgp_title_activity_layout);
			waitScreenShown = false;
			String bgColor = config.getTitleBackgroundColor();
			if( bgColor != null )	//背景色
				((RelativeLayout) findViewById(R.id.sgpTitleBase)).setBackgroundColor( Color.parseColor(bgColor) );
			
			ImageView vId = (ImageView)activity.findViewById(R.id.sgpTitleImageView);
			String path = config.getTitleImage();
			if( path != null && path.length() > 0) {
				vId.setImageDrawable( config.loadDrawable( path  ) );
			}
		}catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.viewTitle: error :" + e.getMessage() );			
		}
	}
	
	final void checkNetworkAndStart() {
		// App type "1" skips the network check. Otherwise an offline start shows a retry/cancel
		// dialog: retry calls this method again from the dialog callback, and cancel finishes the
		// activity.
		if( config.getAppType().compareTo( "1" ) == 0 ) {
			startPlay();
		} else {
			if( SgpUtility.isNetworkConnected(this) ) {
				startPlay();
				
			} else {
				String[] buttons = {getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY), getApplicationContext().getResources().getString(android.R.string.cancel)} ;
				SgpUtility.showDialogWithButtons( this, new SgpUtility.onDialogFinishedListener() {
					public void onButtonClicked(int which) {
						if( which == DialogInterface.BUTTON_POSITIVE ) {
							checkNetworkAndStart();
						} else {
							finish();
						}
					}
				}, activity.getString(R.string.SGP_MSG_ERR_NETWORK), null, buttons );
			}
		}
	}
	
	final void startPlay() {
		try{
			// The wait layout goes up before any check, so dialogs raised below appear over it.
			setContentView(R.layout.sgp_wait_activity_layout);  // ***** Wait ↑　[Pre -> Wait]
			waitScreenShown =true;

			if( config.getAppType().compareTo( "1" ) == 0 ) {
				//何もしない
			} else {
			
				ImageView vId = (ImageView)findViewById(R.id.sgpWaitImageView);						
				String path = config.getTitleImage();
				if( path != null && path.length() > 0 ) {
					Drawable drawable = config.loadDrawable(path);
					vId.setImageDrawable( drawable );
				} else {
					vId.setVisibility( View.GONE );
				}
				vId.invalidate();
				
				//ネットワークチェック
				if( !SgpUtility.isNetworkConnected(this) ) {
					String[] buttons = {getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY), getApplicationContext().getResources().getString(android.R.string.cancel)} ;
					SgpUtility.showDialogWithButtons( this, new SgpUtility.onDialogFinishedListener() {
						public void onButtonClicked(int which) {
							if( which == DialogInterface.BUTTON_POSITIVE ) {
								checkNetworkAndStart();
							} else {
								finish();
							}
						}
					}, activity.getString(R.string.SGP_MSG_ERR_NETWORK), null, buttons );
					return;
				}
			}
			
			
			// 外部ストレージが使用できるかチェック
			try {
				// Any exception from the storage check is treated as missing storage and shows
				// stage 97, whose button finishes the activity.
				SgpUtility.checkAllStorage(this);
			} catch( Exception e ) {
				viewTitle(97);		//外部ストレージ無し				
				return;
			}
			
			//パラメータ取得
			Intent intent = getIntent();
			String url=null;
			try{
				// getStringExtra returns null when there is no "url" extra. continuePlay then
				// falls back to the configured top URL.
				url = intent.getStringExtra("url");
			}catch( Exception e ) {
				e.printStackTrace();
			}
			
			appBean.setUrl(url);
			//ユーザーｾﾚｸｼｮﾝ画面表示判別
			if( config.getSelectMode().length() == 0 ) {
				//選択画面無し
				continuePlay();
			} else {
				// A select mode that does not parse as an int, such as "portal", leaves mode at 0,
				// so play continues directly without a selection screen.
				int mode = 0;
				try {
					mode = Integer.parseInt( config.getSelectMode() );
				} catch( Exception e ) {
					
				}
				if( mode == 0 ) {
					//選択画面無し
					continuePlay();
				} else {
					// When no title is due, the play resumes with the stored auth code. The
					// recovery flag is cleared before billing recovery runs, so recovery happens
					// once, and only for app type "2".
					if(appBean.shouldShowTitle()) {
						viewTitle( 0 );
					} else {
						if(appBean.isRecoveryRequired()) {
							//回復
							appBean.clearRecoveryRequired();
							//ビリングリカバリ実施
							if (config.getAppType().compareTo( "2" ) == 0) {
								startBillingRecovery(null);
							}
						}
						play.start(startFinishedListener, appBean.getUserId() , appBean.getAuthCode() , null);
					}
				}
			}
		} catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.onCreate: error :" + e.getMessage() );			
		}
	}
	
	
	
    //　連携メニュー表示では初期化しない
    public void restartPlay() {
    	//データ初期化
		appBean.clearData();
		// appBean data is cleared before the full startup sequence runs again.
		startPlay();
    }

	//継続ボタン利用可能
    final void continuePlay() {
    	try{
    		// playState goes back to 0 first, so a later start button tap or retry sees the idle
    		// state.
    		playState = 0;    		
    		appBean.prepareContinue();

		    // App type "1" hands off to the configured start activity and finishes this one, so no
		    // web view is created.
		    if( config.getAppType().compareTo( "1" ) == 0 ) {    		
				Intent intent = new Intent();
				intent.setClassName(activity.getApplication().getPackageName() , config.getStartActivityName());
				activity.startActivity(intent);
				
				finish();

			} else {
    		
	    		//WEBビュー生成
				String url = appBean.getUrl();
				// An empty stored URL falls back to the top URL. The query string from appBean is
				// appended only when a select mode is configured.
				if( url == null || url.length() == 0 ) {
	    			if( config.getSelectMode().length() == 0 ) {
	    				//選択画面無し
	    				url = config.getTopUrl();
	    			} else {
	    				url = config.getTopUrl() + appBean.getQueryString( "?" );
	    			}
	    		}
				
				appBean.setUrl( url );
				
				// The layout is chosen by orientation; both layouts are expected to hold a view
				// with the sgpWebView id.
				if( isLandscape() ) {
					//横
					setContentView(R.layout.land_webview_activity_layout);
				} else {
					//縦
					setContentView(R.layout.sgp_webview_activity_layout);
				}

				waitScreenShown =false;
	    		webView = (SgpWebView)findViewById(R.id.sgpWebView);
	    		if( webView == null )
	    			handleMissingWebView();
	    		else {
	    			// appBean keeps a reference to the view so code outside this activity can
	    			// reach it.
	    			appBean.setWebView( webView );
	    			
	    			//初期化
	    			webView.setup(this);
	    			// "#00000000" is fully transparent ARGB, so the layout behind shows through
	    			// until the page paints.
	    			webView.setBackgroundColor(Color.parseColor("#00000000"));
	
				    appBean.getAdManager();
				    
					// The current sound setting is applied before the page loads.
					SgpUtility.setSoundMute(this, SgpUtility.isSoundEnabled(this), false);
					
					//load
					webView.load( url ) ;
	    		}
			}

		} catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.playContinue: error :" + e.getMessage() );			
		}
    }

    
    //ビリングリカバリ起動
    public void startBillingRecovery(com.solrodex.sgp.billing.SgpBillingRecovery.BillingRecoveryListener billingRecoveryListener) {
    	// Later calls reuse the same instance and start it again with the new listener, which may
    	// be null.
    	if(this.billingRecovery == null){
    		// 未起動の場合
    		this.billingRecovery = new com.solrodex.sgp.billing.SgpBillingRecovery(this.activity);
    	}

    	if(billingRecovery != null){
			this.billingRecovery.start(billingRecoveryListener);    				
    	}
    }

	@Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
		// Back is handled on key up. It only navigates web history when config enables the back
		// key and the view can go back; otherwise default handling runs.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
			if( config.isBackKeyEnabled() ){
				if( webView != null && webView.canGoBack() ){
					webView.goBack();
					return true;
				}
			}
		}
		
		return super.dispatchKeyEvent( event );
	}
	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		try {
			// Negative result codes, which include Activity.RESULT_OK (-1), end handling here for
			// every request except 1. playState is reset, and for request 0 with a session the
			// current page is reloaded with false.
			if ( resultCode < 0 && requestCode!= 1 ) {			
				playState = 0;
				
				if( requestCode==0 && appBean.getSession() != null ) {
					webView.loadPage( webView.getUrl() , false );
				}
				
				return;
			}
			
			switch( requestCode ) {
			case 1:
				// Result 1 completes the session; any other result reloads the current page with
				// true.
				if( resultCode == 1 ) {
					if(appBean.getSession() != null){
						appBean.getSession().complete();
					}
				} else {
					logInfo( webView.getUrl() );
					webView.loadPage( webView.getUrl() , true );
				}
				break;
			case 2:
				// Both branches read the "googleId" extra. playState 3 continues with the stored
				// auth code, and any other state starts fresh with that id.
				if(playState ==3) { //ﾛｸｲﾝ中
					String gid = data.getStringExtra( "googleId" );
					play.startContinue(startFinishedListener, appBean.getUserId() ,appBean.getAuthCode() , gid , true );
				} else {
					String gid = data.getStringExtra( "googleId" );
					play.start(startFinishedListener, appBean.getUserId(), null, gid);
				}
				break;
			case 3:
				// Data is cleared before continuing without an auth code. The return here ends
				// handling just as a break would.
				appBean.clearData();
				String gid = data.getStringExtra( "googleId" );
				play.startContinue(startFinishedListener, appBean.getUserId(), null, gid , true );
				return;
			case 4:
				// Only results 200 and 201 show the linked-account message, and only when the
				// stored account name is non-blank; it fills the format placeholder.
				switch( resultCode ) {
				case 200:
				case 201:
					String msg = getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED);
					String name = appBean.getLinkedAccountName();
					if( name != null && name.trim().length() > 0 ) {
						SgpUtility.showMessageDialog( activity, String.format(msg,name) );
					}
					break;
				}
				break;
			case 5:
				// Request 5 only reloads the current page with true.
				webView.loadPage( webView.getUrl() , true );
				break;
			}
		} catch( Exception e ){
			if( config.isDebug() )
				showMessage( "SgpWebviewActivity.onActivityResult: error :" + e.getMessage() );
			
			// Any exception, including one from missing intent data, ends in the error dialog as
			// "AP500" through the default branch.
			showErrorCode( "AP" , 500 );			
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
    	//【JS通信機能】常駐処理再開
		if( webView != null && webView.jsInterface != null ) {
			// Background music is resumed here and again in onResume, which follows onRestart.
			webView.jsInterface.resumeBgm();
		}
	}




	@Override
	public void onStart() {
		
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onDestroy() {
    	//【JS通信機能】常駐処理停止
		if( webView != null && webView.jsInterface != null ) {
			webView.jsInterface.release();
		}
    	
	    if( webView != null ) {
			// Loading stops and the clients are detached before destroy. The field is then nulled
			// so the null checks in later callbacks skip the view.
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			unregisterForContextMenu(webView);
			webView.destroy();
			webView = null;
	    }
		
		super.onDestroy();
	}  



	//新バージョン利用の案内
	public void showVersionDialog() {
		// The title is shown first. The dialog's button handler is empty, so dismissing it just
		// leaves the title screen.
		resetTitleView();

		String message = activity.getString( R.string.SGP_MSG_INFO_USE_NEW_VERSION );
		SgpUtility.showDialogWithTitle( activity, new SgpUtility.onDialogFinishedListener() {
			public void onButtonClicked(int which) {
			}
		}, message , config.getVersionDialogTitle() );

	}



}
