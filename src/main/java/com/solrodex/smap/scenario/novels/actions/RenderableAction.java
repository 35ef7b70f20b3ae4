/*
 * Base for animations that draw a RenderableObject on each frame. render draws the target at the
 * given point while one is attached. Subclasses change the point and detach when they finish,
 * after which render does nothing. isBlocking defaults to false.
 */
package com.solrodex.smap.scenario.novels.actions;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.graphics.RenderableObject;

public abstract class RenderableAction {
	
	public void render(SceneArgs pSceneArgs, PointF pPoint) {
		if(this.getTarget() != null){
			this.getTarget().draw(pSceneArgs, pPoint);
		}
	}	
	protected void setTarget(RenderableObject pTarget) {
		this.target = pTarget;
	}
	public RenderableAction(RenderableObject pTarget){
		this.setTarget(pTarget);
	}
	
	public boolean isBlocking(){
		return false;
	}
	
	public RenderableObject getTarget() {
		return this.target;
	}
	public void detach() {
		this.setTarget(null);
	}
	/* ===============================================================
	 * Member Variables
	 */
	private	RenderableObject target = null;
	/**
	 * Being private, this constructor forces subclasses to use the one-argument constructor.
	 */
	private RenderableAction(){};
	private	boolean		finished		= false;
}
