/*
 * Plays one sound at a time through a single MediaPlayer, preferring scenario files and falling
 * back to bundled raw resources. playSound first asks the scenario manager to extract the named
 * file, then opens it from the cache's sound folder. On any failure it looks up a raw resource
 * whose name comes from resolveResourceName, and if that is missing it uses "x_nosound". Before
 * creating a player, playSound and playTheme release the previous one, so only the newest player
 * is held. setVolume records the level in volume, which fadeOut then lowers on a timer thread;
 * release frees both the player and the SoundPool.
 */
package com.solrodex.smap.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 音声再生クラス
 */
public class SoundPlayer implements MediaPlayer.OnCompletionListener {

	private Context context = null;
	private SgpAppBean appBean = null;

	MediaPlayer mediaPlayer = null;

	private String soundName;

	private SoundPool soundPool = null;
	private Map<String, Integer> soundIds = null;

	float volume = 0;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public SoundPlayer(final Context context) {
		this.context = context;
		appBean = SgpAppBean.getInstance(this.context);
		// The pool allows up to 16 simultaneous streams on the music stream.
		this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap<String, Integer>();
	}

	/**
	 * サウンドファイル名からリソースファイルのリソース名へ変換
	 * 
	 * @param soundName
	 * @return
	 */
	private String resolveResourceName(String soundName) {
		String resourceName = "";
		// For example, in CAF mode "01.caf" becomes "01" and then "x01", and a name already
		// starting with 'x' is kept. Outside CAF mode, "bgm.m4a" becomes "bgm".
		if (BaseActivity.isCafSoundMode(context) && soundName.contains(".caf")) {
			resourceName = soundName.replace(".caf", "");
		} else {
			resourceName = soundName.replace(".m4a", "");
		}
		if (BaseActivity.isCafSoundMode(context)) { // 数字の場合はエラーとなるため対策
			if (resourceName.charAt(0) != 'x') {
				resourceName = "x" + resourceName;
			}
		}
		return resourceName;
	}

	/**
	 * メディアプレーヤー解放処理
	 */
	private synchronized void releaseMediaPlayer() {
		// The listener is detached before release so no callback reaches a released player. The
		// field is nulled so that the null checks in other methods skip it.
		if (this.mediaPlayer != null) {
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.stop();
			}
			this.mediaPlayer.setOnCompletionListener(null);
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	/**
	 * サウンドプール解放処理
	 */
	private void releaseSoundPool() {
		this.soundPool.release();
	}

	/**
	 * メディア解放処理
	 */
	public void release() {
		// メディアプレーヤー解放処理
		this.releaseMediaPlayer();

		// サウンドプール解放処理
		this.releaseSoundPool();
	}

	/**
	 * フェードアウト処理
	 * 
	 * @param seconds
	 */
	public void fadeOut(final int seconds, final SoundPlayer mBgmSoundPlayer) {
		// The task runs on the timer's thread and locks mBgmSoundPlayer, which covers this
		// object's synchronized stop and releaseMediaPlayer when both are the same instance. Each
		// run lowers this.volume by 0.2. Once it is at or below zero, the task stops, releases and
		// cancels. The null check before setVolume covers a player released in that same run.
		final TimerTask task = new TimerTask() {

			public void run() {
				synchronized (mBgmSoundPlayer) {
					if (mBgmSoundPlayer.mediaPlayer != null && mBgmSoundPlayer.mediaPlayer.isPlaying()) {
					
						if (volume <= 0.0f) {
							stop();
							release();
							cancel();
						}
					
						volume -= 0.2f;

						if (mBgmSoundPlayer.mediaPlayer != null)
							mBgmSoundPlayer.mediaPlayer.setVolume(volume, volume);
					} else {
						// 停止・解放済みのサウンドはフェードアウトを終える
						cancel();
					}
				}
			}
		};

		final Timer timer = new Timer(true);

		// For example, seconds = 2 and volume 1.0 give the first step to 0.8 after two seconds,
		// then one step each second.
		final long delai = TimeUnit.SECONDS.toMillis(seconds);

		final long periode = TimeUnit.SECONDS.toMillis(1);

		timer.schedule(task, delai, periode);
	}

	/**
	 * SE(1,3,4)、SE2、BGMモード設定時の音声生成及び再生処理
	 * 
	 * @param soundName
	 */
	public void playSound(String soundName) {
		// StringUtils.isNotEmpty treats both null and "" as empty, so both take the "x_nosound"
		// branch.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(soundName)) {

			DatabaseScenarioManager csvMgr = DatabaseScenarioManager.getInstance();
			csvMgr.extractFileData(soundName);

			FileInputStream fis = null;
			try {
				String soundsPath = context.getCacheDir().getAbsolutePath() + "/sound/";
				final String SOUND_FILE = soundsPath + soundName;
				fis = new FileInputStream(SOUND_FILE);
				
				// The old player is released only after the file has opened, so a missing file
				// leaves the release to the catch block.
				releaseMediaPlayer();
				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				appBean.getConfig().log("SoundPlayer★★★", "シナリオからのサウンド再生： "
						+ soundName);
			} catch (Exception e) {
				// Any exception lands here, including one from setDataSource or prepare. A
				// resource id of zero is treated as no such resource.
				int resourceId = this.appBean.getConfig().getResourceId(resolveResourceName(soundName), "raw");
				if (resourceId != 0x00) {
					releaseMediaPlayer();
					mediaPlayer = MediaPlayer.create(context, resourceId);
				} else {
					appBean.getConfig().log("SoundPlayer★★★", "シナリオのサウンド無又は鳴らせない： "
							+ soundName);
					
					// Reassigning soundName makes the log and the stored name show the fallback
					// that was actually loaded.
					soundName = "x_nosound";
					resourceId = this.appBean.getConfig().getResourceId(resolveResourceName(soundName), "raw");
					releaseMediaPlayer();
					mediaPlayer = MediaPlayer.create(context, resourceId);
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				appBean.getConfig().log("SoundPlayer★★★", "リソースからのサウンド再生： "
						+ soundName);
			} finally {
				// MediaPlayerは記述子を複製するので、ここで閉じる
				if (fis != null) {
					try { fis.close(); } catch (IOException e) {
						appBean.getConfig().log("SoundPlayer★★★", e.getMessage());
					}
				}
			}
		} else {
			// リソースからの音声再生
			soundName = "x_nosound";
			int resourceId = this.appBean.getConfig().getResourceId(resolveResourceName(soundName), "raw");
			releaseMediaPlayer();
			mediaPlayer = MediaPlayer.create(context, resourceId);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			appBean.getConfig().log("SoundPlayer★★★", "サウンド名設定無： " + soundName);
		}
		// The stored name is either the requested name or "x_nosound".
		this.soundName = soundName;
	}

	/**
	 * 音声ボリューム設定(SE,APTモード設定時)
	 * 
	 * @param volume
	 */
	public void setVolume(String volume, float default_volume) {
		// For example, "0.5" sets both channels to 0.5, while "abc" or null sets default_volume.
		// The value is kept in volume for fadeOut to start from.
		try {
			float tmp_volume = Float.parseFloat(volume);
			mediaPlayer.setVolume(tmp_volume, tmp_volume);
			this.volume = tmp_volume;
		} catch (Exception e) {
			mediaPlayer.setVolume(default_volume, default_volume);
			this.volume = default_volume;
		}
	}

	/**
	 * 音声再生(SE2、ボイス)
	 * 
	 * @param isLooping
	 */
	public void startLooped(final boolean isLooping) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.setLooping(isLooping);
			// Seeking to zero makes every call restart from the beginning rather than resume.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
	}

	/**
	 * タイトルBGM再生処理
	 */
	public void playTheme() {
		String name = "x00_theme";
		int resourceId = this.appBean.getConfig().getResourceId(resolveResourceName(name), "raw");
		// In CAF mode the name already starts with 'x', so resolveResourceName leaves it
		// unchanged.
		if (resourceId == 0) {
			/* リソースが存在しない場合はx_nosound */
			resourceId = this.appBean.getConfig().getResourceId("x_nosound", "raw");
		}
		releaseMediaPlayer();
		mediaPlayer = MediaPlayer.create(context, resourceId);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		soundName = name;
	}
	
	/**
	 * ループ再生設定
	 * @param isLooping
	 */
	public void setLooping(final boolean isLooping) {
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(isLooping);
		}
	}

	/**
	 * 停止処理
	 */
	public synchronized void stop() {
		// This method is synchronized on the same lock as releaseMediaPlayer, so it cannot stop a
		// player that is being released at the same moment.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * ポーズ処理
	 */
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * レジューム処理
	 */
	public void resume() {
		// A player that is not playing, whether paused or never started, is started from its
		// current position.
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * 再生時間取得
	 * @return
	 */
	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	public String getSoundName() {
		return soundName;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releaseMediaPlayer();
	}
}
