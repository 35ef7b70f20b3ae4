/*
 * Tracks taps on a chain of UIButtons, using each button's layer as its id. A touch records the id
 * of the button under the drag point. A release over that same button publishes it through
 * getReleasedId for that frame only, and a release anywhere else drops the press. draw shows the
 * pressed look only while the drag point is still over the pressed button.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.ITouchableManager;
import com.solrodex.smap.scenario.novels.graphics.RenderableObjectManager;
import com.solrodex.smap.scenario.novels.ui.UIButton;

public class UIButtonManager extends RenderableObjectManager implements ITouchableManager {

	/**
	 * -1 means no button is pressed or released.
	 */
	private int pressedId = -1;
	private int releasedId = -1;


	public UIButton findButton(int layer) {

		UIButton b = null;

		// Returns the first button in the chain with this id, so a duplicate id shadows later
		// buttons.
		for (ChainsObject p = getHead().getNext(); p != null && !isTail(p); p = p.getNext()) {
			b = (UIButton)p;
			if (b.getLayer() == layer) {
				return b;
			}
		}

		return null;

	}


	public void setButtonId(int id, UIButton b) {
		// The id is stored as the button's layer before the button is appended.
		b.setLayer(id);
		append(b);
	}

	@Override
	public boolean onFrame(SceneArgs args) {
		return onDrag(args, new PointF(0, 0));
	}

	@Override
	public boolean onDrag(SceneArgs args, PointF offset) {
		// Cleared on every call, so a released id is visible only until the next frame.
		releasedId = -1;

		// Moves the drag point into the buttons' coordinate space.
		PointF ll = new PointF(args.getDragPoint().x - offset.x, args.getDragPoint().y - offset.y);
		if (args.hasTouchPoint()) {
			for (ChainsObject p = getHead().getNext(); p != null && !isTail(p); p = p.getNext()) {
				UIButton b = (UIButton) p;
				// The loop does not break, so when buttons overlap the last one in the chain wins.
				if (b.contains(ll.x, ll.y)) {
					pressedId = b.getLayer();
				}
			}
		}

		if (args.hasReleasePoint()) {

			if (pressedId != -1) {
				UIButton b = findButton(pressedId);

				// The release counts only if it is still inside the pressed button; otherwise the
				// press is dropped.
				if (b != null && b.contains(ll.x, ll.y)) {
					releasedId = pressedId;

				}
				pressedId = -1;
			}
		}

		return false;
	}


	@Override
	public void onCancel() {
		releasedId = -1;
		pressedId = -1;
	}

	@Override
	public void draw(SceneArgs args, PointF offset) {

		for (ChainsObject p = getHead().getNext(); p != null && !isTail(p); p = p.getNext()) {
			UIButton b = (UIButton) p;

			// Layer 1 is the pressed look, used only while the drag point still hits the pressed
			// button.
			if (b.getLayer() == pressedId && b.isHit(args.getDragPoint().x, args.getDragPoint().y, offset)) {
				b.renderLayer(1, args, offset);
			}else {
				b.draw(args, offset);
			}

		}

	}

	public int getReleasedId() {
		return releasedId;
	}

	public boolean hasPressedButton() {
		return pressedId != -1;
	}

}
