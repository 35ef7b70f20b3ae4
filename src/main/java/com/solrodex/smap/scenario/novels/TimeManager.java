/*
 * Interpolates a rectangle linearly from a start rectangle to an end rectangle over a time span.
 * Callers set the endpoints with setSpan, setFromPoints or setFromRects, and the start time and
 * duration with setTiming, before they call getRect, getPoint or getIntX. isDone changes state:
 * each call that finds the span elapsed while delay frames remain uses up one frame and reports
 * not done. getRect calls isDone, so every query also uses up delay.
 */
package com.solrodex.smap.scenario.novels;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * <p>2次元矩形アニメーションのタイマ</p>
 *
 * 描画アプローチ系とは異なる時間計測のための機能
 *
 */
public class TimeManager
{
	public TimeManager(){
	}
	/**
	 * ２次元アニメーションの開始値と終了値を設定する。
	 * @param from 開始値
	 * @param to 終了値
	 */
	public void setSpan(int from, int to) {
		// Stores a one-dimensional span in the right edge. For from=0 and to=480 the rectangles
		// are (0,0,0,0) and (0,0,480,0), and getIntX reads right.
		this.setFromPoints(new PointF(from, 0),	new PointF(to, 0));
	}
	/**
	 * 2次元アニメーションのタイミングを設定する
	 * @param timing 開始時刻
	 * @param duration アニメーションを完了させたい時間(0の場合は即座に完了扱い)
	 */
	public void setTiming(long timing, long duration) {
		this.startTime = timing;
		this.duration = duration;
	}
	public void setFromPoints(PointF point1, PointF point2){
		// スケーリング(単なる始点を矩形の左上端と見なした2点間)
		this.fromRect = new RectF(0, 0, point1.x, point1.y);
		this.toRect = new RectF(0, 0, point2.x, point2.y);
	}
	public void setFromRects(RectF from, RectF to){
		// スケーリング(単なる2点間)
		this.fromRect = new RectF(from);
		this.toRect = new RectF(to);
	}
	public boolean isDone(long micro_time) {
		return hasElapsed(this.startTime, micro_time, this.duration);
	}
	/**
	 * 指定した時刻における2次元矩形アニメーション相当の矩形座標を返します。
	 * @param microTime 現時刻
	 */
	public RectF getRect(long microTime) {

		RectF to = null;
		if (isDone(microTime)) {
			// Once done, a copy of the exact end rectangle is returned rather than an interpolated
			// value.
			to = new RectF(this.toRect);
		}else {
			float l = interpolate(startTime, microTime, duration, fromRect.left, toRect.left);
			float t = interpolate(startTime, microTime, duration, fromRect.top, toRect.top);
			float r = interpolate(startTime, microTime, duration, fromRect.right, toRect.right);
			float b = interpolate(startTime, microTime, duration, fromRect.bottom, toRect.bottom);
			to = new RectF(l,t,r,b);
		}

		return to;
	}
	/**
	 * 指定した時刻における2次元アニメーション相当の右下座標を返します。
	 * @param microTime　現時刻
	 *
	 */
	public PointF getPoint(long microTime) {
		RectF rectf = getRect(microTime);
		return new PointF(rectf.right, rectf.bottom);
	}
	/**
	 * 指定した時刻における1次元アニメーションの右端相当の値を返します。
	 * @param microTime 経過時刻
	 * @return X座標
	 */
	public int getIntX(long microTime) {
		return (int)getRect(microTime).right;
	}

	/**
	 * Each added frame holds off completion for one more isDone call after the span has elapsed.
	 */
	public void addDelay(int frameCountDelay) {
		this.delayFrames += frameCountDelay;
	}
	
	private float interpolate(long startTime, long micro_time, long duration, float from, float to) {
		if (duration != 0 && startTime + duration >= micro_time) {
			// With start 1000, duration 160, time 1080, from 0 and to 480, the result is 0 +
			// 480*80/160 = 240.
			return (float)(from + (to - from) * (micro_time - startTime) / duration);
		}
		return (float)to;
	}

	private boolean hasElapsed(long startTime, long micro_time, long duration) {
		// A duration of 0 counts as elapsed at once, and so does any time later than startTime +
		// duration.
		boolean bHasElapsed = (duration != 0 && startTime + duration >= micro_time) ? false : true;
		// complete only if (delay frame is zero)
		if(bHasElapsed && delayFrames > 0){
			delayFrames--;
			bHasElapsed = false;
		}
		return bHasElapsed;
	}

	public static long framesToMillis(long framesPerSec){
		// Treats the argument as a frame count at 60 frames per second, so 10 gives
		// floor(10000/60) = 166.
		return (long)Math.floor(1000.0F * framesPerSec / FRAMERATE); // actually 1000 / 60
	}
	static private final int  FRAMERATE = 60;
	/* ==========================================================================
	 * Local Variables
	 */
	private long startTime = 0;
	private long duration = 0;
	private int delayFrames = 0;
	private RectF fromRect = null;
	private RectF toRect = null;
}
