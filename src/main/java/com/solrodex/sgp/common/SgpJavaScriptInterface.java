/*
 * Bridge that a WebView page calls into: the @JavascriptInterface methods let script show
 * account-link dialogs, drive sound, toggle keep-screen-on and check connectivity, while the
 * unannotated methods are for the hosting activity's own Java code. Every sound call goes to the
 * SgpSoundManager fetched from SgpAppBean at construction, and account actions read link state
 * from the same bean. The activity drives the lifecycle: reset drops queued sound plays per page,
 * and release frees the sound manager at the end.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

/**
 * JavaScriptインタフェースクラス
 *
 */
public class SgpJavaScriptInterface {

	/** 呼び出し元activity */
	private SgpBaseActivity activity = null;
	
	/** SgpAppBean */
	private SgpAppBean appBean = null;

	/**
	 * Obtained once from the app bean in the constructor and cleared by release.
	 */
	private SgpSoundManager soundManager = null;
	
	/**
	 * コンストラクタ
	 * @param	activity	呼び出し元activity
	 */
	public SgpJavaScriptInterface(SgpBaseActivity activity) {
		this.activity = activity;
		this.appBean = SgpAppBean.getInstance(this.activity);
		this.soundManager = appBean.getSoundManager(this.activity);
	}
	
	/**
	 * アカウントリンク画面へ遷移
	 */
	final void openAccountLink() {
		SgpUtility.startOauthStep4(this.activity);
	}
	
	/**
	 * アカウントリンクを案内するダイアログを表示する。
	 * <p/>
	 * リンク済みになっている場合は、リンクIDを表示する。
	 */
	@JavascriptInterface
	public void showAccountLink() {
		
		// A null or empty linked id means not linked, so the link dialog is offered; otherwise the
		// message is formatted with the id.
		String userId = this.appBean.getLinkedUserId();
		if(userId == null || userId.length() == 0) {
			//未リンクなので、リンクダイアログを表示
			SgpUtility.showAccountLinkDialog(this.activity);
		} else {
			//リンク済みであることをメッセージ表示
			String msg = this.activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED);
			SgpUtility.showMessageDialog(this.activity, String.format(msg, userId));
		}
	}
	
	/**
	 * BGMを再生する。
	 *
	 * @param tag	再生するBGMの拡張文字列
	 */
	@JavascriptInterface
	public void playBgm(String tag) {
		this.soundManager.playBgm(tag, true);
	}

	/**
	 * 指定された効果音を読み込む。(オプション機能）
	 * @param tags		読み込む効果音の拡張文字列の配列
	 */
	public void preloadSounds(String[] tags) {
		// Null or empty arrays do nothing; each tag is loaded without playing, so later playSe
		// calls find it already registered.
		if(tags == null || tags.length <= 0) return;
		for(int i=0; i<tags.length; i++) {
			this.soundManager.preloadSound(tags[i]);
		}
	}
	
	/**
	 * 画面のバックライト消灯を許可または不許可にする。
	 * @param flag		バックライトを点灯し続ける場合はtrue、バックライト消灯をOSに任せる場合はfalse。
	 * @return 実行結果
	 */
	@JavascriptInterface
	public boolean setKeepScreenOn(boolean flag) {
		return(SgpUtility.setKeepScreenOn(this.activity, flag, true));
	}
	
	/**
	 * アカウント連携の確認ダイアログを表示する
	 * 
	 */
	@JavascriptInterface
	public void confirmAccountLink() {
		//呼び出し元のActivityを確認し、SgpWebviewActivityの場合のみアカウント連携処理を実行する
		if(activity.getClass().getName().compareTo(SgpWebviewActivity.class.getName()) == 0){
			//id_token記憶エリアを読み込み
			String idToken = this.appBean.getIdToken();
			// Only an exact SgpWebviewActivity class passes the name check above; for example an
			// id token "abc" with no linked user shows the confirm dialog, and any other
			// combination goes straight to the link screen.
			String userId = this.appBean.getLinkedUserId();
			if((idToken != null && idToken.length() > 0) && (userId == null || userId.length() == 0)){
				//認証情報有り & アカウント連携情報無しの場合はアカウント連携の確認ダイアログを表示
				SgpUtility.showConfirmDialog(activity, new SgpUtility.onDialogFinishedListener() {
					
					@Override
					public void onButtonClicked(int which) {
						// Positive opens the link screen; negative and any other button just close
						// the dialog.
						switch(which) {
						
						//アカウント連携画面へ遷移
						case DialogInterface.BUTTON_POSITIVE: 
							openAccountLink();
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
						
					}
				}, this.activity.getString(R.string.SGP_MSG_CONFIRM_LINK));
			} else {
				//上記以外の場合はそのままアカウント連携処理を実行する
				openAccountLink();
			}
			
		}

	}
	
	/**
	 * 指定したデータを元にサウンドを再生する。(オプション機能)
	 *
	 * @param tag	再生する効果音の拡張文字列。
	 */
	@JavascriptInterface
	public void playSe(String tag) {
		this.soundManager.playSe(tag);
	}

	/**
	 * 利用規約画面を表示する
	 * 
	 */
	@JavascriptInterface
	public void showTerms() {
		SgpUtility.showTerms(activity);
	}
	
	/**
	 * 文字列をクリップボードにコピーする。
	 * @param text	コピー文字列
	 */
	public void copyToClipboard(String text) {
		// Uses the legacy android.text ClipboardManager, which takes plain text through setText.
		ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}
	
	/**
	 * 動画ファイルを再生する。(オプション機能)
	 *
	 * @param tag	指定した拡張文字列のファイルを再生する。
	 */
	public void playMovie(String tag) {
	    Intent activityIntent = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
	    // request_code is always 1; play_file is added only for a non-blank tag, so "  " starts
	    // the movie activity with no file extra.
	    activityIntent.putExtra("request_code", 1);
	    if(tag != null && tag.trim().length() > 0) {
	    	activityIntent.putExtra("play_file", tag);
	    }
		this.activity.startActivity(activityIntent);
	}
	
	/**
	 * ネットワーク接続状態を取得する。
	 * 
	 * @return  true ネットワーク接続中 / false ネットワーク接続無し
	 */
	@JavascriptInterface
	public boolean isOnline() {
		return(SgpUtility.isNetworkConnected(this.activity));
	}
	
	/**
	 * 再生中のBGM音楽が存在する場合はそれを停止し、BGMリソースを解放する。
	 */
	@JavascriptInterface
	public void stopBgm() {
		this.soundManager.stopBgm();
	}

	/**
	 * 全ての効果音を停止する。
	 */
	@JavascriptInterface
	public void stopAllSe() {
		this.soundManager.stopAllSe();
	}
	
	/**
	 * Not exposed to script; pauses only if music is currently playing.
	 */
	public void pauseBgm() {
		this.soundManager.pauseBgm();
	}
	
	public void resumeBgm() {
		this.soundManager.resumeBgm();
	}
	
	/**
	 * ページ毎の状態を戻す。(読み込み完了待ちの効果音は再生しない)
	 */
	public void reset() {
		// Drops play-on-load requests, so sounds still loading for the old page end up loaded but
		// silent.
		this.soundManager.pendingPlays.clear();
	}
	
	/**
	 * リソースを解放する。
	 */
	public void release() {
		//リソースを解放
		this.soundManager.release();
		//呼び出し側も解放
		this.soundManager = null;
	}
	
	/**
	 * 動画再生を停止する。 (オプション機能)
	 */
	public void stopPlayback() {
		// Nothing happens when the app bean holds no movie player.
		if(this.appBean.getMoviePlayer() != null) {
			//動画再生を停止する
			this.appBean.getMoviePlayer().stop();
		}
	}

}
