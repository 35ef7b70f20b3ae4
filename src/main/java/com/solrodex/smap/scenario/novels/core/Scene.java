/*
 * Base class for the screens that SceneManager chains and draws. A scene can open another scene,
 * which gets an OpenAction and a layer one higher than before, and is linked into the chain either
 * directly after this scene or before it. SceneManager counts the layer down by one each draw pass
 * and draws a scene only at layer 0, so a newly opened scene stays hidden for one pass.
 */
package com.solrodex.smap.scenario.novels.core;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.actions.OpenAction;
import com.solrodex.smap.scenario.novels.graphics.RenderableObject;

public abstract class Scene extends RenderableObject {

	private int layer = 0;
	public void setLayer(int i) {
		// Negative values are clamped to 0 because SceneManager treats 0 as the drawable state.
		layer = (i <0) ? 0 : i;
	}
	public int getLayer() {
		return layer;
	}
	private boolean finished = false;
	public boolean isFinished() {
		return finished;
	}
	/**
	 * ScrollScene uses this height and getWidth2 as the content size when it clamps scrolling.
	 */
	public int getHeight2() {
		return ScenarioConstants.defaultIndex;
	}
	public int getWidth2() {
		return ScenarioConstants.defaultPage;
	}
	public Scene() {
		layer = 0;
	}

	public final void open(Scene scene) {

		openScene(scene, false);

	}

	public final void openScene(Scene scene, boolean child) {

		scene.setAction(new OpenAction(scene));
		scene.setLayer(scene.getLayer()+1);
		if (child) {
			// When child is true the new scene is linked after this scene's predecessor, that is,
			// just before this scene; otherwise it goes directly after it.
			SceneManager.linkAfter(getPrev(), scene);
		}else{
			SceneManager.linkAfter(this, scene);
		}
	}
	public boolean isChildActive() {
		// Reports true only while an action is attached and that action reports itself as
		// blocking.
		return (getAction() != null) ? getAction().isBlocking() : false;
	}
	/**
	 * 処理待ちの要求(要求がある間はメニューを使えない)
	 */
	public Object getRequest() {
		return null;
	}
	/**
	 * メニューバーを隠すか
	 */
	public boolean isMenuHidden() {
		return false;
	}

	public final void remove2() {
		SceneManager.unlink(this);

	}
	/**
	 * Alpha levels for paints, in quarter steps of the full 255.
	 */
	public static int ALPHA_FULL = 255;
	public static int ALPHA_THREE_QUARTER = 192;
	public static int ALPHA_HALF = 128;
	public static int ALPHA_QUARTER = 64;
}
