/*
 * Plays background music through a single MediaPlayer and short effects through a 16-stream
 * SoundPool, both looked up by tag as raw resources. BGM changes go through FadeHandler messages:
 * playBgm or stopBgm records the next track, message 2 fades the current one out, then
 * startPendingBgm releases it and creates the new player, which message 1 starts. Effects are
 * loaded once per tag; a play request for a sound still loading is queued in pendingPlays and
 * fired by the load listener. Stream ids of started effects are kept so stopAllSe can halt them.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpAppBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SgpSoundManager implements MediaPlayer.OnCompletionListener {

	/** 呼び出し元Context */
	private Context context = null;
	
	/** SgpAppBean */
	private SgpAppBean appBean = null;

	/** BGM再生エンジン */
	private MediaPlayer bgmPlayer = null;
	
	/** 効果音再生エンジン */
	SoundPool	soundPool = null;
	
	/** 効果音ID管理MAP */
	private Map<String, Integer> soundIds = null;

	/** 再生中の効果音ストリームID */
	private List<Integer> streamIds = new CopyOnWriteArrayList<Integer>();

	/** 読み込み完了時に再生する効果音を登録する。 */
	Map<String, String> pendingPlays = null;
	
	/** 音量 */
	private float volume = 1.0f;
	
	/** 次に再生するBGM情報 */
	private String pendingBgm = null;
	/** 次に再生するBGMのループ指定 */
	private boolean pendingLoop = false;
	
	/**
	 * 音声再生のハンドラクラス
	 * <p/>
	 * フェード処理など、音に関するメッセージを処理する
	 * 
	 */
	private static class FadeHandler extends Handler {
		/** フェード間隔(msec) */
		private final int fadeDelay = 4;
		/** フェード時の減衰値 */
		private final float fadeStep = 0.1f;
		
		private SgpSoundManager manager = null;
		
		public FadeHandler(SgpSoundManager manager) {
			this.manager = manager;
		}
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			
			//BGM再生
			case 1:
				this.manager.volume = 1.0f;
				this.manager.bgmPlayer.setVolume(this.manager.volume, this.manager.volume);
				this.manager.bgmPlayer.seekTo(0);
				this.manager.bgmPlayer.start();
				break;

			//BGM停止(フェードアウト)
			case 2:
				// With no current player there is nothing to fade, so the pending track starts at
				// once.
				if(this.manager.bgmPlayer == null) {
					this.manager.startPendingBgm();
					break;
				}
				if(this.manager.appBean.getConfig().isBgmFadeEnabled()) {
					if(this.manager.bgmPlayer.isPlaying()) {
						// Each step lowers volume by 0.1 and reposts after 4 ms, so a full fade
						// from 1.0 takes about ten steps, roughly 40 ms.
						this.manager.volume -= this.fadeStep;
						if(this.manager.volume > 0.0f) {
							this.manager.fadeHandler.sendEmptyMessageDelayed(2, this.fadeDelay);
							this.manager.bgmPlayer.setVolume(this.manager.volume, this.manager.volume);
						} else {
							this.manager.volume = 0.0f;
							this.manager.bgmPlayer.setVolume(this.manager.volume, this.manager.volume);
							//予約されたBGMがある場合のみ再生
							this.manager.startPendingBgm();
						}
					} else {
						// A paused or finished player is restarted from the beginning at full
						// volume and then faded out by the reposted message.
						this.manager.volume = 1.0f;
						this.manager.bgmPlayer.setVolume(this.manager.volume, this.manager.volume);
						this.manager.bgmPlayer.seekTo(0);
						this.manager.bgmPlayer.start();
						this.manager.fadeHandler.sendEmptyMessageDelayed(2, this.fadeDelay);
					}
				} else {
					// With fading disabled, the old track is silenced and replaced immediately.
					this.manager.volume = 0.0f;
					this.manager.bgmPlayer.setVolume(this.manager.volume, this.manager.volume);
					//予約されたBGMがある場合のみ再生
					this.manager.startPendingBgm();
				}
				break;
			}
			
		}
	};
	/**
	 * Handler created on the thread constructing the manager, so fade messages run on that
	 * thread's looper.
	 */
	private FadeHandler fadeHandler = new FadeHandler(this);
	
	/** 予約再生キューに記録された効果音読み込み完了リスナ */
	private SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// pendingPlays is keyed by the sound id as a string; play returns 0 on failure, and
			// only nonzero stream ids are kept.
			if(SgpSoundManager.this.pendingPlays.containsKey(String.valueOf(sampleId))) {
				//再生要求のみが記録されているだけなので、読み込み完了したら再生する
				try {
					SgpSoundManager.this.pendingPlays.remove(String.valueOf(sampleId));
					int streamId = SgpSoundManager.this.soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
					if(streamId != 0) {
						SgpSoundManager.this.streamIds.add(streamId);
					}
				} catch(Exception e) {
				}
			}
		}
	};
	
	/**
	 * コンストラクタ
	 * @param	context	呼び出し元
	 */
	public SgpSoundManager(Context context) {
		this.context = context;
		this.appBean = SgpAppBean.getInstance(this.context);

		//効果音再生の初期化
        this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        //読み込みリスナ設定
        this.soundPool.setOnLoadCompleteListener(this.loadListener);
        this.soundIds = new HashMap<String, Integer>();
        this.pendingPlays = new HashMap<String, String>();
	}
	
	/**
	 * リソースを解放する。
	 */
	public void release() {
		this.releaseBgm();
		this.releaseSoundPool();
	}
	
	/**
	 * 予約済みのBGMがある場合はそれを再生する。
	 */
	private void startPendingBgm() {
		//二重再生にならないようにする。
		this.releaseBgm();
		//予約されたBGMがある場合のみ再生
		if(this.pendingBgm != null) {
			//指定の音楽ファイルを読み込み
			final int id = this.appBean.getConfig().getIdentifier(this.pendingBgm, "raw");
			//リクエストIDをクリア
			this.pendingBgm = null;
			// A tag with no raw resource resolves to 0 and leaves no BGM playing, since the old
			// player was already released.
			if(id != 0) {
				//create()でid指定で再生開始
				this.bgmPlayer = MediaPlayer.create(this.context, id);
				this.bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Loop flag saved by the most recent playBgm call.
				this.bgmPlayer.setLooping(pendingLoop);
				//再生
				this.fadeHandler.sendEmptyMessageDelayed(1, 0);
			}
		}
	}
	
	/**
	 * BGM再生リソースを解放する。
	 */
	private void releaseBgm() {
		if(this.bgmPlayer != null) {
			try {
				this.bgmPlayer.stop();
			} catch(Exception e) {
			}
			try {
				this.bgmPlayer.setOnCompletionListener(null);
			} catch(Exception e) {
			}
			try {
				this.bgmPlayer.release();
			} catch(Exception e) {
			}
			// Nulling marks BGM as absent, which pause, resume and the fade handler test for.
			this.bgmPlayer = null;
		}
	}
	
	/**
	 * 効果音再生リソースを開放する。
	 */
	private void releaseSoundPool() {
		//SoundPool
		if(this.soundPool != null) {
			try {
				this.soundPool.release();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * 個別の効果音を読み込む。
	 * @param tag		拡張文字列
	 */
	public void preloadSound(String tag) {
		this.loadSound(tag, false);
	}

	/**
	 * BGM を再生する。
	 *
	 * @param tag		拡張文字列
	 * @param loop		ループ再生する場合はtrue
	 */
	public void playBgm(String tag, boolean loop) {
		//予約を設定
		this.pendingBgm = tag;
		this.pendingLoop = loop;
		// Only the request is saved here; the switch happens when message 2 finishes fading the
		// current track.
		this.fadeHandler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * 再生中のBGMがあれば停止し、リソースを開放する。
	 */
	public void stopBgm() {
		//予約をクリア
		this.pendingBgm = null;
		//フェードアウト
		this.fadeHandler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * 効果音を再生する。事前に予約していない場合は、新たに読み込み再生する。
	 * @param	tag	拡張文字列
	 */
	public void playSe(String tag) {
		if(this.soundIds.containsKey(tag)) {
			int soundId = this.soundIds.get(tag);
			// soundIds holds the id returned by load, which may still be loading; only positive
			// ids are played.
			if(soundId > 0) {
				try {
					int streamId = this.soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
					if(streamId != 0) {
						this.streamIds.add(streamId);
					}
				} catch(Exception e) {
				}
			}
		}
		else {
			// An unknown tag is loaded with play-on-load set, so the first playSe of a tag sounds
			// once loading completes.
			this.loadSound(tag, true);
		}
	}

	
	/**
	 * 効果音を事前に読み込む
	 * @param tag	拡張文字列
	 * @param playWhenLoaded	読み込みが完了したら再生する場合はtrue、再生しない場合はfalse
	 */
	public void loadSound(String tag, boolean playWhenLoaded) {
		// Duplicate loads of a tag are ignored; an unresolved tag (id 0) is not recorded, so every
		// later playSe repeats the lookup.
		if(!this.soundIds.containsKey(tag)) {
			//指定の音楽ファイルを読み込み
			final int id = this.appBean.getConfig().getIdentifier(tag, "raw");
			if(id != 0) {
				int soundId = this.soundPool.load(this.context, id, 1);
				this.soundIds.put(tag, soundId);
				if(playWhenLoaded) {
					this.pendingPlays.put(String.valueOf(soundId), tag);
				}
			}
		}
	}

	/**
	 * BGMを一時停止する。
	 */
	public void pauseBgm() {
		if(this.bgmPlayer != null && this.bgmPlayer.isPlaying()) {
			try {
				this.bgmPlayer.pause();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 一時停止したBGMを再開する。
	 */
	public void resumeBgm() {
		if(this.bgmPlayer != null && !this.bgmPlayer.isPlaying()) {
			try {
				this.bgmPlayer.start();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 全ての効果音を停止する。
	 */
	public void stopAllSe() {
		// CopyOnWriteArrayList iterates a snapshot, so the load listener can add ids while this
		// loop runs; the list is cleared after all stops.
		Iterator<Integer> it = this.streamIds.iterator();
		while(it.hasNext()) {
			int streamId = it.next();
			try {
				this.soundPool.stop(streamId);
			} catch(Exception e) {}
		}
		this.streamIds.clear();
	}
	
	/*
	 * 再生終了時（ループの場合は呼ばれない)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion callback; releases the BGM player and clears the reference.
		this.releaseBgm();
	}
	
}
