/*
 * Plays a raw-resource video named by the "play_file" extra, or by the OPENING_MOVIE config value
 * when that extra is blank. Completion, a touch or a missing file all lead to showVersionDialog.
 * There, request code 1 finishes at once; otherwise, during startup, FinishHandler opens
 * SgpWebviewActivity after one second and finishes. Otherwise the activity stays open. onPause
 * rewinds to the start and onResume starts playback again.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;

/**
 * Moviesプレイ Activity
 */
public class SgpMovieActivity extends SgpBaseActivity {
	VideoView videoView=null;

	final void showVersionDialog(){
		Intent intent=getIntent();
		int requestCode=intent.getIntExtra("request_code",0);
		if(requestCode==1){
			finish();
		}else{
			if(appBean.isStartup()){
				// Outside startup with a request code other than 1, nothing is scheduled and the
				// activity remains on screen.
				new Handler().postDelayed(new FinishHandler(),1000L);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Intent intent=getIntent();
		String playFile=intent.getStringExtra("play_file");

		View contentView=getWindow().getDecorView();
		contentView.setBackgroundColor(Color.BLACK);
		contentView.setBackgroundDrawable(null);

		setContentView(R.layout.sgp_movie_activity_layout);
		videoView=(VideoView)findViewById(R.id.SgpVideoView);
		videoView.setPadding(0,0,0,0);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mediaPlayer){
				mediaPlayer.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mediaPlayer){
				showVersionDialog();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v,MotionEvent event){
				// Touching skips the movie; returning false leaves the touch unconsumed.
				videoView.stopPlayback();
				showVersionDialog();
				return false;
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp,int what,int extra){
				// Returning false lets the player call the completion listener, so a playback
				// error also moves on through showVersionDialog.
				return false; // falseの時、onCompletionが呼ばれる
			}
		});

		if(playFile==null || playFile.trim().length()==0){
			playFile=config.getValue("OPENING_MOVIE");
		}
		if(playFile!=null && playFile.trim().length()>0){
			// Builds an android.resource URI from the package name and the raw resource id looked
			// up for the configured name.
			String uriString="android.resource://"+getPackageName()+"/"+config.getResourceId(playFile,"raw");
			videoView.setVideoPath(uriString);
		}else{
			showVersionDialog();
		}
	}

	class FinishHandler implements Runnable{
		@Override
		public void run(){
			Intent intent=new Intent(getApplication(),SgpWebviewActivity.class);
			// Clears activities above the webview one and allows starting from the application
			// context.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected final void onDestroy() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView=null;
		}
		super.onDestroy();
	}

	@Override
	public final void onPause(){
		if(videoView!=null){
			allowScreenOff();

			videoView.pause();
			// Rewinds to the beginning, so returning to the activity replays the movie from the
			// start; screen-off is allowed again while paused.
			videoView.seekTo(0);
		}
		super.onPause();
	}

	@Override
	public final void onResume(){
		super.onResume();
		if(videoView!=null){
			keepScreenOn();

			// Starts playback when stopped; otherwise it resumes. The screen is kept on while the
			// movie is showing.
			if(videoView.isPlaying()==false){
				videoView.start();
			}else{
				videoView.resume();
			}
		}
	}
}
