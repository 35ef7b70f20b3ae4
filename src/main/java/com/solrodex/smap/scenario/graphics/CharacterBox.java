/*
 * Draws one character image with a position, an alpha value and an optional TimeManager-driven
 * move. showAt and showFrom swap in a new bitmap and set its start point. moveTo starts a timed
 * move from the current position, and update advances that move and steps alpha for fading. Both
 * draw methods skip the image when it lies fully left of the screen or starts at or beyond the
 * screen width stored in GlobalPreferences.
 */
package com.solrodex.smap.scenario.graphics;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.graphics.ImageObject;
import com.solrodex.smap.utils.GlobalPreferences;

public class CharacterBox extends ImageObject {

	public enum StartPosition {
		Center, Left, Right, Up, Down
	}

	public enum MovingAction {
		None, ToCenter, ToLeft, ToRight, ToUp, ToDown
	}

	private PointF position = null;
	private int alpha = 255;
	private Rect bounds = null;
	/**
	 * Null means no move has been started, and isFinished then returns true.
	 */
	private TimeManager timer = null;
	private Bitmap bitmap = null;
	private boolean fadingOut = false;
	private int offsetX = 0;
	private int offsetY = 0;

	public PointF getPosition() {
		return position;
	}

	public void setOffsetX(final int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(final int offsetY) {
		this.offsetY = offsetY;
	}

	public CharacterBox(final int id) {
		super(id);
	}

	/**
	 * 通常表示
	 * 
	 * @param pos
	 * @param bitmap
	 * @param bounds
	 */
	private void setImageAt(final SceneArgs args, final Point pos,
			final Bitmap bitmap, final Rect bounds) {
		// The old bitmap is recycled before the new one is stored, so passing the bitmap already
		// held would recycle it first.
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = bitmap;
		this.position = new PointF(pos.x, pos.y);
		this.bounds = bounds;
	}

	/**
	 * スライド表示
	 * 
	 * @param startPosition
	 * @param bitmap
	 * @param bounds
	 */
	private void setImageFrom(final SceneArgs args,
			final StartPosition startPosition, final Bitmap bitmap,
			final Rect bounds) {
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = bitmap;
		this.bounds = bounds;
		// Horizontal starts use y 0 and vertical starts use x 0. For example, with defaultPage 720
		// and bounds width 200, Center gives x 260, Left gives -200 and Right gives 720. Up starts
		// one image height above the top, and Down starts at the screen height.
		switch (startPosition) {
		case Down:
			this.position = new PointF(0, ScenarioConstants.defaultIndex);
			break;
		case Up:
			this.position = new PointF(0, this.bounds.height() * -1);
			break;
		case Left:
			this.position = new PointF(this.bounds.width() * -1, 0);
			break;
		case Right:
			this.position = new PointF(ScenarioConstants.defaultPage, 0);
			break;
		case Center:
			this.position = new PointF(
					(ScenarioConstants.defaultPage - this.bounds.width()) / 2.0F, 0);
			break;
		}
	}

	public void showFrom(final SceneArgs args,
			final StartPosition startPosition, final Bitmap bitmap,
			final Rect bounds) {
		setImageFrom(args, startPosition, bitmap, bounds);
	}

	public boolean isFinished(final long time) {
		if (this.timer == null) {
			return true;
		}
		return this.timer.isDone(time);
	}

	/**
	 * The move runs from the current position, so a show method must have set position first. Its
	 * duration is frameCount frames converted to milliseconds, starting at args.getTime().
	 */
	public void moveTo(final SceneArgs args, final Point pos,
			final int frameCount) {
		timer = new TimeManager();
		timer.setTiming(args.getTime(), TimeManager.framesToMillis(frameCount));
		PointF from = new PointF(position.x, position.y);
		PointF to = new PointF(pos.x, pos.y);
		timer.setFromPoints(from, to);
	}

	public void showAt(final SceneArgs args, final Point pos,
			final Bitmap bitmap, final Rect bounds) {
		setImageAt(args, pos, bitmap, bounds);
	}

	public void fadeOut(final SceneArgs args, final Point pos,
			final Bitmap bitmap) {
		// Restarts at full opacity. update then lowers alpha while fadingOut is set.
		alpha = 255;
		fadingOut = true;
	}

	public void hide(final SceneArgs args, final Point pos, final Bitmap bitmap) {
		// With fadingOut false, update raises alpha again by 30 per call from 0. With fadingOut
		// still true, it stays at 0.
		alpha = 0;
	}

	@Override
	public void draw(SceneArgs args, PointF offset) {
		if (bitmap != null) {
			int x = (int) (position.x + offset.x);
			int y = (int) (position.y + offset.y);
			Paint paint = new Paint();
			paint.setAlpha(alpha);

			// Only horizontal culling is done: x must lie strictly between minus the bitmap width
			// and the stored screen width. Vertical position is never checked.
			if (x > -1 * bitmap.getWidth()) {
				if (GlobalPreferences.getInstance().getEndScenarioCount() >x ){
					args.drawBitmapAt(bitmap, x, y, paint);
				}
			}

		}
	}

	public void drawWithOffset(SceneArgs args) {
		if (bitmap != null) {
			// Unlike draw, the stored offsets are subtracted from the position.
			int x = (int) (position.x - offsetX);
			int y = (int) (position.y - offsetY);
			Paint paint = new Paint();
			paint.setAlpha(alpha);

			if (x > -1 * bitmap.getWidth()) {
				if (GlobalPreferences.getInstance().getEndScenarioCount() > x) {
					args.drawBitmapAt(bitmap, x, y, paint);
				}
			}
		}
	}

	@Override
	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		position = null;
		bounds = null;
		timer = null;
		alpha = 255;
		fadingOut = false;
		System.gc();
	}

	@Override
	public boolean update(SceneArgs args) {
		if (bitmap != null) {
			// While a timer exists, position is recomputed from it on every call.
			this.position = (timer != null) ? timer.getPoint(args.getTime())
					: this.position;

			// Fade-in adds 30 per call, so 0 reaches 255 after nine calls (240, then clamped).
			// Fade-out removes 15 per call down to 150. The next call gives 135, which is below
			// 140, so a second 15 makes it 120. From there it drops 30 per call (90, 60, 30, 0)
			// and is clamped at 0.
			if (alpha < 255 && !fadingOut) {
				alpha += 30;
				if (alpha >= 255) {
					alpha = 255;
				}
			} else if (alpha > 0 && fadingOut) {
				alpha -= 15;
				if (alpha < 140) {
					alpha -= 15;
				}
				if (alpha < 0) {
					alpha = 0;
				}
			}
		}
		// Returns false whether or not a move or fade is running.
		return false;
	}

}
