/*
 * Shows a content scene through a rectangular viewport and scrolls it by dragging. Each frame the
 * content draws into an offscreen bitmap, and the viewport-sized top-left region of that bitmap is
 * copied to the viewport's position. update decides whether pointer movement is a tap or a drag.
 * Drags move the scroll offsets, which are clamped to the content's bounds, while taps and
 * releases are passed to the content in viewport-local coordinates.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;

public class ScrollScene extends Scene {

	private Bitmap buffer;
	private Canvas bufferCanvas;

	private Scene content;
	private Rect viewport;

	private boolean dragging;
	private PointF dragStart;

	/**
	 * Scroll position committed when a drag ends; scrollOffset holds the live value during a drag.
	 */
	private PointF offset;
	private PointF scrollOffset;

	private long dragStartTime;

	public ScrollScene() {
		reset();

	}

	public void reset() {
		content = null;

		viewport = null;

		dragging = false;
		offset = new PointF(0, 0);
		scrollOffset = new PointF(0, 0);

		dragStartTime = 0;
		dragStart = null;

		buffer = Bitmap.createBitmap(ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
	}

	public void setContent(Scene content, Rect viewport) {
		this.content = content;
		this.viewport = viewport;
	}

	@Override
	public void draw(SceneArgs args, PointF offset) {

		if (content != null) {
			SceneArgs next = new SceneArgs();
			next.setCanvas(bufferCanvas);
			next.setTime(args.getTime());

			// Maps the outer drag point into content coordinates by removing the viewport origin
			// and adding the scroll offset.
			next.setDragPoint(args.getDragPoint().x -viewport.left + scrollOffset.x, args.getDragPoint().y - viewport.top + scrollOffset.y);

			Rect r = args.getTransformation().getViewport();
			CoordTransformation wctr = new CoordTransformation();
			wctr.setSourceSize(ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex);
			wctr.setScreenSize(r.width(), r.height());

			next.setTransformation(wctr);

			// Horizontal scroll is zeroed before the content draws, so only the vertical part
			// reaches it.
			scrollOffset.x = 0;
			content.draw(next, scrollOffset);

			// Here offset is the method parameter, not the field.
			int x = (int)(viewport.left + offset.x);
			int y = (int)(viewport.top + offset.y);

			args.drawBitmapScaled(buffer, new Rect(0, 0, viewport.width(), viewport.height()), x, y, null);
		}
	}


	/**
	 * Bounds are inclusive after truncating the point: with r spanning x 10 to 110, x 110.7 counts
	 * as inside.
	 */
	public boolean containsPoint(Rect r, PointF p, int dx, int dy) {
		return r.left + dx <= (int)p.x && r.right + dx >= (int)p.x && r.top + dy <= (int)p.y && r.bottom + dy >= (int)p.y;
	}

	@Override
	public boolean update(SceneArgs args) {

		long time = args.getTime();
		PointF ll = args.getDragPoint();

		boolean sendTouch = false;
		boolean sendRls = false;
		// A touch arms a drag only when the drag point lies inside the viewport.
		if (args.hasTouchPoint()) {
			if (containsPoint(viewport, ll, 0, 0)) {
				dragStartTime = args.getTime();
				dragStart = args.getTouchPoint();
			}
		}
		if (dragStart != null && isNear(dragStart, ll)) {sendTouch = true;}
		// Moving more than 10 px from the start turns the gesture into a drag and stops the touch
		// from being forwarded.
		if (dragStart != null && !isNear(dragStart, ll)) {
			dragging = true;

			scrollOffset.x = offset.x;
			scrollOffset.y = offset.y;

			sendTouch = false;
		}

		// Example: offset.y -100, start y 300, pointer at 250 gives scrollOffset.y -150, which
		// release then commits.
		if (dragging && dragStart != null) {
			scrollOffset.x = offset.x + (ll.x - dragStart.x);
			scrollOffset.y = offset.y + (ll.y - dragStart.y);
		}

		// A release ends any gesture and reaches the content only if no drag happened.
		if (args.hasReleasePoint()) {
			if (dragging) {
				if (dragStart != null) {

					offset.x += ll.x - dragStart.x;
					offset.y += ll.y - dragStart.y;
				}

			}else {
				sendRls = true;
			}
			dragStart = null;
			dragStartTime = 0;
			dragging = false;
		}

		if (content != null) {

			int w = content.getWidth2();
			int h = content.getHeight2();
			int vw = viewport.width();
			int vh = viewport.height();


			// Example: content 1000 high in a 400 high viewport keeps the y offsets within -600 to
			// 0.
			scrollOffset.x = (scrollOffset.x < -w + vw) ? -w + vw : scrollOffset.x;
			scrollOffset.y = (scrollOffset.y < -h + vh) ? -h + vh : scrollOffset.y;
			scrollOffset.x = (scrollOffset.x > 0) ? 0 : scrollOffset.x;
			scrollOffset.y = (scrollOffset.y > 0) ? 0 : scrollOffset.y;

			offset.x = (offset.x < -w + vw) ? -w + vw : offset.x;
			offset.y = (offset.y < -h + vh) ? -h + vh : offset.y;
			offset.x = (offset.x > 0) ? 0 : offset.x;
			offset.y = (offset.y > 0) ? 0 : offset.y;

		}

		if (content != null) {
			SceneArgs next = new SceneArgs();
			next.setCanvas(bufferCanvas);
			next.setTime(time);

			float dx = ll.x - viewport.left;
			// After clamping, scrollOffset.y is zero or negative, so its absolute value is how far
			// down the content is scrolled.
			float dy = ll.y - viewport.top + Math.abs(scrollOffset.y);

			next.setDragPoint(dx, dy);

			if (sendRls) {next.setReleasePoint(dx, dy);}
			if (sendTouch) {next.setTouchPoint(dx, dy);}
			next.setTransformation(args.getTransformation());
			content.update(next);
		}
		return false;
	}

	private boolean isNear(PointF p0, PointF p1) {

		return PointF.length(p0.x - p1.x, p0.y - p1.y) <= 10.0f;

	}

	@Override
	public void release() {

	}


}
