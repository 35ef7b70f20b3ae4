/*
 * Runs the chain of scenes held by RenderableObjectManager, looking only at the nodes strictly
 * between head and tail. Each frame, onFrame updates from the topmost scene downward, and draw
 * paints from the bottom up. A scene is painted only when it is the top one or the scene above it
 * has an active child, and only once its layer countdown reaches 0. Lookup by simple class name
 * finds scenes for callers.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.graphics.RenderableObject;
import com.solrodex.smap.scenario.novels.graphics.RenderableObjectManager;

public class SceneManager extends RenderableObjectManager {

	@Override
	public boolean onFrame(SceneArgs args) {
		if (getTail() != null) {
			// update from the topmost scene down until a scene has an action or stops propagation
			for (ChainsObject p = getTail().getPrev(); p != null && p != getHead(); p = p.getPrev()) {
				if (((Scene)p).getAction() != null) break;
				if (!((RenderableObject)p).update(args)) break;
			}
		}
		return false;
	}


	public ChainsObject findSceneOfClass(String classname) {
		if (getHead() != null) {
			for (ChainsObject p = getHead().getNext(); p != null && p != getTail(); p = p.getNext()) {
				// Matches the simple class name only and returns the first match from the bottom
				// of the chain.
				if (classname.equals(p.getClass().getSimpleName())) {
					return p;
				}
			}
		}
		return null;
	}

	public boolean hasSceneOfClass(String classname) {
		if (getHead() != null) {
			for (ChainsObject p = getHead().getNext(); p != null && p != getTail(); p = p.getNext()) {
				if (classname.equals(p.getClass().getSimpleName())) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public void draw(SceneArgs args, PointF offset) {
		if (getHead() != null) {
			for (ChainsObject p = getHead().getNext(); p != null && p != getTail(); p = p.getNext()) {
				// A scene is skipped unless it is the last one or the scene above it reports an
				// active child; for A, B, C with no actions, only C is drawn.
				if (p.getNext() != null && p.getNext() != getTail()) {
					if (!((Scene)p.getNext()).isChildActive()) continue;
				}
				int layer = ((Scene)p).getLayer();
				// A raised layer hides the scene for one pass per unit, e.g. layer 1 after
				// openScene is counted down to 0 here and drawn on the next pass.
				if (layer == 0) {
					// While an action is attached, the action renders in place of the scene's own
					// draw.
					if (((Scene)p).getAction() == null) {
						((RenderableObject)p).draw(args, offset);
					}
					else {
						((Scene)p).getAction().render(args, offset);
					}
				}
				else {
					((Scene)p).setLayer(layer-1);
				}
			}
		}
	}

}
