/*
 * Process-wide holder for a looping title theme player and one scenario player per sound channel.
 * init creates the theme player once. onPause cancels any pending pause, then resumes or pauses
 * the theme according to the BGM option. startPauseHandler schedules the pause 500 ms later when
 * BGM is on, or with no delay when off, so a next screen that calls onPause within that window
 * keeps the music playing. resetInstance releases every player and clears the singleton.
 */
package com.solrodex.smap.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.Option;

/**
 * サウンド管理クラス
 * タイトルBGMと、シナリオのチャンネル毎のサウンドを保持します。
 */
public final class SoundManagerUtils {

	/** 画面遷移中にBGMを止めないための一時停止の猶予(ミリ秒) */
	private static final long PAUSE_DELAY = 500L;

	private static SoundManagerUtils instance = null;

	/** タイトルBGM */
	private SoundPlayer themePlayer = null;

	/** シナリオのサウンド(チャンネル毎) */
	private SoundPlayer[] players = new SoundPlayer[ScenarioConstants.soundChannelKeys.length];

	/**
	 * Bound to the main looper, so the delayed pause runs on the main thread whatever thread
	 * schedules it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable pauseTask = new Runnable() {
		public void run() {
			if (themePlayer != null) {
				themePlayer.pause();
			}
		}
	};

	private SoundManagerUtils() {
	}

	public static synchronized SoundManagerUtils getInstance() {
		if (instance == null) {
			instance = new SoundManagerUtils();
		}
		return instance;
	}

	/**
	 * タイトルBGMを用意する(初回のみ)
	 * @param context コンテキスト
	 */
	public void init(Context context) {
		if (themePlayer == null) {
			themePlayer = new SoundPlayer(context.getApplicationContext());
			themePlayer.playTheme();
			themePlayer.setLooping(true);
		}
	}

	/**
	 * 画面の再開時・BGMオン時に、保留中の一時停止を取り消してタイトルBGMを再生(再開)する
	 * @param context コンテキスト
	 */
	public void onPause(Context context) {
		handler.removeCallbacks(pauseTask);
		// Ensures themePlayer exists before resume or pause is called on it.
		init(context);
		if (isEnabled()) {
			themePlayer.resume();
		} else {
			themePlayer.pause();
		}
	}

	/**
	 * 画面の中断時・BGMオフ時に、タイトルBGMを一時停止する
	 * 次の画面がすぐに再開した場合はそのまま再生を続ける。
	 * @param context コンテキスト
	 */
	public void startPauseHandler(Context context) {
		handler.removeCallbacks(pauseTask);
		handler.postDelayed(pauseTask, isEnabled() ? PAUSE_DELAY : 0L);
	}

	/**
	 * シナリオの全チャンネルのサウンドを停止・解放する
	 */
	public void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].stop();
				players[i].release();
				// Clearing the slot makes a later stopAll skip this channel.
				players[i] = null;
			}
		}
	}

	/**
	 * 全てのサウンドを解放し、インスタンスを破棄する
	 */
	public void resetInstance() {
		handler.removeCallbacks(pauseTask);
		stopAll();
		if (themePlayer != null) {
			themePlayer.stop();
			themePlayer.release();
			themePlayer = null;
		}
		// The next getInstance builds a fresh manager, while any caller still holding this object
		// keeps one whose players are released.
		instance = null;
	}

	public SoundPlayer[] getPlayers() {
		return players;
	}

	public void setPlayers(SoundPlayer[] players) {
		this.players = players;
	}

	/**
	 * サウンドが有効(オプションのBGMがオン)か
	 */
	public boolean isEnabled() {
		return Option.getInstance().getBgm() == Option.Bgm.On;
	}
}
