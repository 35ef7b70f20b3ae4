/*
 * Plays an image sequence: a TimeManager spanning 0 to the last index of effectPaths picks which
 * image to show, and draw loads that image only when the index changes, recycling the previous
 * bitmap. update starts the timer if draw has not, sets finished once the timer is done, and
 * removes the effect when finished and looping; release frees the last loaded bitmap.
 */
package com.solrodex.smap.scenario.novels.effect;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

public class	ShinyEffect	extends CanvasEffect {
	public	static final String[] effectPaths =
	{
			"commons/effect.png",
			"commons/effect2.png",
			"commons/effect3.png",
			"commons/effect4.png",
			"commons/effect5.png",
			"commons/effect6.png",
			"commons/effect7.png",
			"commons/effect8.png",
			"commons/effect9.png",
			"commons/effect10.png",
			"commons/effect11.png"
	};
	private TimeManager timeManager;
	//ビットマップ
	private Bitmap bitmap;
	//フレームインデックス
	private int frameIndex;
	//終了
	private boolean finished;
	
	/**
	 * コンストラクタ
	 */
	public ShinyEffect(int duration) {
		super(duration);

		timeManager = null;
		bitmap = null;
		// -1 matches no index the timer can return, so the first draw always loads a bitmap.
		frameIndex = -1;
		finished = false;
	}
	
	private void initTimer(long timenow){
		timeManager = new TimeManager();
		timeManager.setTiming(timenow, TimeManager.framesToMillis(getDuration()));
		// With eleven paths the span is 0 to 10.
		timeManager.setSpan(0, effectPaths.length - 1);
	}
	
	@Override
	public void draw(SceneArgs sceneArgs, PointF parallax) {
		long timenow = sceneArgs.getTime();
		
		if (timeManager == null) {
			initTimer(timenow);
		}
		int newIndex = timeManager.getIntX(timenow);
		if (newIndex != frameIndex) {
			frameIndex = newIndex;
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
			bitmap = NovelsBitmapFactory.getInstance().loadScaledToCoords(effectPaths[frameIndex]);
		}

		float x = 0+parallax.x;
		// The image sits at a fixed y offset of 160, both coordinates shifted by the parallax and
		// truncated to int when drawn.
		float y = 160+parallax.y;

		sceneArgs.drawBitmapAt(bitmap, (int)x, (int)y, null);
	}

	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public boolean update(SceneArgs sceneArgs) {
		long timenow = sceneArgs.getTime();
		if (timeManager == null) {
			initTimer(timenow);
		}

		if (timeManager.isDone(timenow)) {
			finished = true;
		}

		//アニメーションが終了した場合
		if(isFinished()) {
			if(isLoop() == true) {
				remove();
			}
		}
 
		return false;
	}
	
	/**
	 * 解放処理
	 */
	@Override
	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
