/*
 * Plays the bundled raw video op and decides where to go when it ends or is tapped. Playback
 * starts from the prepared listener once setVideoURI has loaded the resource. Both completion and
 * touch route to setupMypageButton. That method finishes for request_code 1, stays put when the
 * app is not in startup and the common prologue was already shown, and otherwise opens
 * SgpWebviewActivity and finishes. setupHeader sizes the video view against a 720 by 1280
 * reference.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.smap.common.LoadDataManager;

/**
 * オープニングムービーアクティビティ
 */
public class OpeningMovieActivity extends BaseActivity {

	VideoView videoView = null;

	private void setupHeader() {
		// 画面サイズの取得
		int screenHeight = SgpUtility.getScreenHeight(this);
		int screenWidth = SgpUtility.getScreenWidth(this);

		// 基準画面解像度
		float stdHeight = 1280f;
		float stdWidth = 720f;

		// 画面比率を設定（画面比率が違うためアスペクト比が変に崩れるのを防ぐ）
		float scaleHeight = screenHeight * 1.0f / stdHeight;
		float scaleWidth = screenWidth * 1.0f / stdWidth;
		// orgWidth is the reference width scaled by the height ratio. On a 1080x1920 screen,
		// scaleHeight and scaleWidth are both 1.5 and orgWidth is 1080. Since 1920 > 1080 the
		// first branch runs, giving params 1280*1.5 = 1920 wide by 1920 high.
		int orgWidth = (int) (scaleHeight * stdWidth);

		// 画面上に隙間が出来る場合は画面サイズに合わせる
		LinearLayout.LayoutParams params;
		if (screenHeight > orgWidth) {
			params = new LinearLayout.LayoutParams((int) (stdHeight * scaleWidth), screenHeight);
		} else {
			params = new LinearLayout.LayoutParams(orgWidth, screenWidth);
		}
		// Needs videoView to be assigned, which onCreate does before calling this method.
		videoView.setLayoutParams(params);
	}

	/**
	 * 再生終了後の処理
	 */
	final void setupMypageButton() {
		// A missing request_code extra defaults to 0, which falls through to the later branches.
		int requestCode = getIntent().getIntExtra("request_code", 0);
		if (requestCode == 1) {
			// 起動元からの再生(再生後遷移しない)
			finish();
		} else if (!appBean.isStartup() && isCommonPrologueShown()) {
			// 遷移しない
		} else {
			Intent intent = new Intent(getApplication(), SgpWebviewActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not in startup, the prologue was shown and data is not loaded,
		// startMypage is called first. onCreate still goes on to set up the video.
		if ((!appBean.isStartup() && isCommonPrologueShown()) && !LoadDataManager.getInstance().isDataLoaded()) {
			startMypage(null);
		}
		setContentView(d.getLayoutId("opening_movie_activity_layout"));
		

		videoView = (VideoView) findViewById(d.getIdentifier("videoView", "id"));
		videoView.setPadding(0, 0, 0, 0);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		// 動画再生後、その場で完了時の処理
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setupMypageButton();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			// 画面が押された時のリスナー
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 再生中の動画を破棄
				videoView.stopPlayback();
				// A touch skips the movie: playback stops and the same end handling as on
				// completion runs.
				setupMypageButton();
				return false;
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// 動画が再生出来ない場合（ファイル不備など）のリスナー
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// エラー時は何もしない
				return false;
			}
		});
		// Resolves the raw resource named op in this package. Preparing it leads to onPrepared,
		// which starts playback.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + "op"));
		setupHeader();

	}

	/**
	 * 終了
	 */
	@Override
	protected final void onDestroy() {
		if (videoView != null) {
			// Stops the player before the field is cleared, so playback does not continue past the
			// activity's destruction.
			videoView.stopPlayback();
			videoView = null;
		}
		super.onDestroy();
	}

}
