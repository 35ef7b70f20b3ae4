/*
 * Slides the target downward from the given point over about 10 frames' worth of time, and then
 * finishes. When the time is up it notifies the target, clears the target's action, removes the
 * target from its list and detaches. The timer starts on the first render, so the animation is
 * timed from the first frame drawn. isBlocking returns true.
 */
package com.solrodex.smap.scenario.novels.actions;

import android.graphics.PointF;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.graphics.RenderableObject;

public class CloseAction extends RenderableAction{

	public CloseAction(RenderableObject pTarget) {
		super(pTarget);
	}
	@Override
	public void render(SceneArgs pSceneArgs, PointF pPoint) {
		long set = pSceneArgs.getTime();
		if(timer == null){
			this.startTimer(set);
		}
		this.timer.getIntX(set);
		// The y offset grows from 0 to ScenarioConstants.defaultIndex, reaching half of it about
		// 83 time units after the start.
		super.render(pSceneArgs, new PointF(pPoint.x, pPoint.y+this.timer.getIntX(set)));
		if(this.timer.isDone(set)){
			// Action Completed
			if(this.getTarget() != null){
				// 通知イベント
				this.getTarget().onAction(this);
				// 参照系解除
				this.getTarget().setAction(null);
				// レンダリングリスト削除
				this.getTarget().remove();
			}
			// After detach, later render calls draw nothing.
			this.detach();
		}
	}
	@Override
	public boolean isBlocking(){
		return true;
	}
	private void startTimer(long curFrame) {
		this.timer = new TimeManager();
		final long DURATION = TimeManager.framesToMillis(10L);
		this.timer.setTiming(curFrame, DURATION);
		this.timer.setSpan(0, ScenarioConstants.defaultIndex);	// 端末のIndex Height
	}
	private TimeManager timer = null;
}
