/*
 * Runs the start-of-play handshake with the server. start and startContinue choose a create or get
 * request from the terminal ID, auth code and Google ID, post it through SgpHttp, and postListener
 * parses the reply. The URL, parameter list and listener are kept in fields so the network-error
 * dialog can resend the same request on retry. A reply with status 200 or 201 stores the returned
 * values in the activity's app bean before reporting success; other statuses, parse errors and a
 * declined retry go to onStartFailed.
 */
package com.solrodex.sgp;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.DialogInterface;

/**
 * SGPを起動し、ターミナルIDや認証IDを取得するクラス
 */
public class SgpPlay {

	/**
	 * 認証完了、認証失敗時のリスナークラス
	 */
	public interface OnStartFinishedListener {
		/**
		 * 認証完了
		 * @param termId ターミナルID
		 * @param authId 認証ID
		 */
		void onStartFinished(String termId, String authId);
		/**
		 * 認証失敗
		 * @param nErr ERRコード(通信の場合はHTTPステータスをそのまま使用)
		 */
		void onStartFailed(int nErr);
	}
	
	/**
	 * バージョンチェック完了時のリスナークラス
	 */
	public interface OnVersionCheckFinishedListener {
		
	}
	
	/**
	 * Source of config, app bean and the context used for HTTP requests and dialogs.
	 */
	SgpBaseActivity activity = null;			// このクラスを生成したアクティビティ
	/**
	 * Set by startPlay and reused unchanged by the retry button, so a retry posts exactly the last
	 * request.
	 */
	String requestUrl = null;					// [リクエストURL]
	ArrayList< NameValuePair > params = null;	// [POSTパラメータ] 
	/**
	 * Read by postListener when the reply arrives, so a later start call changes who receives a
	 * reply.
	 */
	OnStartFinishedListener startListener = null;
	
	/**
	 * コンストラクタ
	 * @param activity このクラスを生成したアクティビティ
	 */
	public SgpPlay( SgpBaseActivity activity ) {
		this.activity = activity;
	}
	
	/**
	 * 認証取得
	 * @param listener 取得完了、失敗時のコールバックリスナー
	 * @param strTermId ターミナルID
	 * @param strAuthCode 認証コード
	 * @param strGoogleId Googleアカウント(未使用=null)
	 */
	public void start( OnStartFinishedListener listener, String strTermId, String strAuthCode, String strGoogleId ) {
		// Continue flag off, so an empty or null auth code means a new play.
		startPlay( listener, strTermId, strAuthCode, strGoogleId, null, false, false );
	}
	
	/**
	 * 続きからプレイを指定できる認証取得
	 * @param listener 取得完了、失敗時のコールバックリスナー
	 * @param strTermId ターミナルID
	 * @param strAuthCode 認証コード
	 * @param strGoogleId Googleアカウント(未使用=null)
	 * @param isContinue trueの場合、認証コードが無くても続きからプレイとして扱う
	 */
	public void startContinue( OnStartFinishedListener listener, String strTermId, String strAuthCode, String strGoogleId , boolean isContinue) {
		startPlay( listener, strTermId, strAuthCode, strGoogleId, null, false, isContinue);
	}
	
	// 起動処理
	private void startPlay( OnStartFinishedListener startListener, String strTermId, String strAuthCode, String strGoogleId, String strInvitationCode, boolean isStartOnly, boolean isContinue) {
		try {
			this.startListener = startListener;
			SgpHttp http = new SgpHttp( activity );
			
			// A fresh list per call; marketType leads every request.
			params = new ArrayList< NameValuePair >();
			params.add( new BasicNameValuePair( "marketType", activity.getConfig().getMarketType() ) );
			
			// [新規プレイ] 認証コードが空で、続きからの指定が無い時
			boolean bNewPlay = ( ( strAuthCode == null ) || ( strAuthCode.length() == 0 ) );
			// Example: authCode "" with isContinue true goes to the get/ branch, which then sends
			// googleId in place of authCode.
			if ( isContinue ) bNewPlay = false;
			if ( bNewPlay ) {
				// 新規プレイの場合
				activity.getConfig().logDebug( "SgpAuthActivity", "新規プレイ" );
				
				// パラメータ設定
				requestUrl = activity.getConfig().getApiBaseUrl() + "create/";
				params.add( new BasicNameValuePair( "termId", strTermId ) );
				
				// Optional values are only sent when non-empty; strInvitationCode is null from
				// both public entry points.
				if( strGoogleId != null && strGoogleId.length() > 0 ) 
					params.add( new BasicNameValuePair( "googleId", strGoogleId ) );

				if( strInvitationCode != null && strInvitationCode.length() > 0 ) 
					params.add( new BasicNameValuePair( "invitationCode", strInvitationCode ) );
			} else {
				// 続きから
				activity.getConfig().logDebug( "SgpAuthActivity", "続きからプレイ" );
				
				// ネットワークの接続が無い時はリクエストせずに完了を通知
				if ( activity.getConfig().getOfflinePlayFlag().compareTo("1") == 0 && ! SgpUtility.isNetworkConnected( activity ) ) {
					// Reached when the offline play flag is "1" and there is no network: success
					// is reported at once with the caller's own IDs and nothing is posted.
					if ( startListener != null ) {
						startListener.onStartFinished( strTermId, strAuthCode );
						return;
					}
				} else {
					// パラメータ設定
					requestUrl = activity.getConfig().getApiBaseUrl() + "get/";
					params.add( new BasicNameValuePair( "termId", strTermId ) );
					// A known auth code identifies the player; without one the Google ID is sent
					// instead, and it may be null here.
					if ( strAuthCode != null && strAuthCode.length() != 0 ) {
						params.add( new BasicNameValuePair( "authCode", strAuthCode ) );
					} else {
						params.add( new BasicNameValuePair( "googleId", strGoogleId ) );
					}
				}
			}
			// Added on both branches, after the branch-specific values.
			params.add( new BasicNameValuePair( "warningDevice", activity.getConfig().getWarningDevice( activity ) ) );
			activity.getConfig().logDebug( "SgpAuthActivity", "startPlay[" + requestUrl + "]" );
			// The reply, or null, arrives in postListener.
			http.post( postListener, requestUrl, params );
		} catch ( Exception e ) {
			// Failures here are only printed; the listener is not told.
			e.printStackTrace();
		}
	}
	
	// サーバにPOSTリクエストした結果を解析するリスナー
	SgpHttp.OnPostFinishedListener postListener = new SgpHttp.OnPostFinishedListener() {

		@Override
		public void onPostFinished( JSONObject JSONData ) {
			try {
				// [サーバから返された結果解析]
				// "status"…ステータス(200,201=プレイ可能,その他=プレイ不能)
				// "entry"…エントリーデータ
				int nStatus = 0;
				if ( JSONData != null ) {
					// A status that is not an Integer throws here and ends as error 900.
					nStatus = (Integer)JSONData.get("status");
				}
				switch ( nStatus ) {
				case 200: // プレイ可
				case 201: // プレイ可
					// エントリーデータを取得
					JSONObject entry = (JSONObject)JSONData.get("entry");
					// termId
					String strTermId = (String)entry.get("termId");
					// JSONObject.get throws for a missing key, and a blank value is turned into
					// the same JSONException, so both give 424.
					if( strTermId == null || strTermId.trim().length() == 0) {
						throw new JSONException("termId is null");
					}
					// authCode
					String strAuthCode = (String)entry.get("authCode");
					if( strAuthCode == null || strAuthCode.trim().length() == 0) {
						throw new JSONException("authCode is null");
					}
					
					// googleId
					String strGoogleId = null;
					// Missing optional fields leave googleId and invitationCode null and status 0.
					if( entry.has("googleId") ) {
						strGoogleId = (String)entry.get("googleId");
					}
					
					// invitationCode
					String strInvitationCode = null;
					if( entry.has("invitationCode") ) {
						strInvitationCode = (String)entry.get("invitationCode");
					}
					int status = 0;
					if( entry.has("status") ){
						// The entry status arrives as a string, e.g. "2" becomes 2; a non-numeric
						// value ends as 900.
						status = Integer.parseInt( (String)entry.get("status") );
					}
					
					// The bean is filled before the listener runs, so the listener sees the new
					// values.
					activity.getAppBean().setTermId( strTermId );
					activity.getAppBean().setAuthCode( strAuthCode, strGoogleId );
					activity.getAppBean().setInvitationCode( strInvitationCode );
					activity.getAppBean().setStatus( status );
					if( startListener != null ) {
						startListener.onStartFinished( strTermId, strAuthCode );
					}
					break;
				// Status 0 also covers a null reply, since nStatus starts at 0.
				case 0: // ネットワーク接続が不可な場合に発生
					{
						String[] btn = { activity.getApplicationContext().getString( R.string.SGP_CAPTION_RERTY ), activity.getApplicationContext().getResources().getString(android.R.string.cancel) };
						String strAppCode = activity.getString( R.string.SGP_MSG_ERR_NETWORK);
						SgpUtility.showDialogWithButtons( activity, new SgpUtility.onDialogFinishedListener() {
							@Override
							public void onButtonClicked(int result) {
								// Retry resends the stored URL and parameters with this same
								// listener, so the dialog can repeat until success or cancel; any
								// other button reports 0.
								if( result == DialogInterface.BUTTON_POSITIVE ) {
									SgpHttp http = new SgpHttp( activity );
									http.post( postListener, requestUrl, params );
								}
								else if( startListener != null ) {
									startListener.onStartFailed( 0 );
								}
							}}, strAppCode, null, btn );
					}
					break;
				// The server status is passed through, e.g. 403 becomes onStartFailed(403).
				default: // プレイ不可
					if( startListener != null ) {
						startListener.onStartFailed( nStatus );
					}
					break;
				}
			} catch ( JSONException e ) {
				activity.getConfig().logError( "SgpAuthActivity", e.getMessage() );
				if( startListener != null ) {
					// Missing or blank required entry values end here.
					startListener.onStartFailed( 424 );
				}
			} catch ( Exception e ) {
			    //something wrong
				activity.getConfig().logError( "SgpAuthActivity", e.getMessage() );
				// Bad casts, bad numbers and other runtime errors all collapse to 900.
				if( startListener != null ) {
					startListener.onStartFailed( 900 );
				}
			}
		}};
}
