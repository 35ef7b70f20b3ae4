/*
 * Draws an overlay rectangle whose alpha is read from a TimeManager started on the first draw, and
 * marks itself finished once the timer reports done. update removes the effect only when it is
 * both finished and set to loop.
 */
package com.solrodex.smap.scenario.novels.effect;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * @class	FadeInEffect
 * @brief	フェードイン効果
 */
public class	FadeInEffect	extends CanvasEffect {
	//時間管理
	private	 TimeManager	 timeManager;
	//終了
	private	boolean finished;
	
	FadeInEffect(int duration) {
		super(duration);
		finished = false;
	}
	
	@Override
	public void draw(SceneArgs sceneArgs, PointF parallax) {
		long	 timenow = sceneArgs.getTime();
		
		if (timeManager == null) {
			timeManager = new TimeManager();
			timeManager.setTiming(timenow, TimeManager.framesToMillis(getDuration()));
			// The span starting at 255 and ending at 0 is what separates this class from
			// FadeOutEffect, which uses 0 to 255.
			timeManager.setSpan((int)255, (int)0);
		}
		int	alpha = timeManager.getIntX(timenow);
		
		//効果を適用
		Paint p = new Paint();
		p.setColor(getColor());
		// setAlpha after setColor replaces the alpha byte of the color, so only its RGB part is
		// kept.
		p.setAlpha(alpha);

		sceneArgs.drawRectArea(new Rect(0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex), p);

		//アニメーションが終了した場合
		if(timeManager.isDone(timenow)) {
			setFinished(true);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean update(SceneArgs sceneArgs) {
		//アニメーションが終了した場合
		if(isFinished()) {
			if(isLoop() == true) {
				remove();
			}
		}
		return false;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public void release() {
	}
}
