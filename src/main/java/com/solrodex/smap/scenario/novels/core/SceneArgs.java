/*
 * Carries per-frame state into scenes: the canvas, the coordinate transformation, touch, release
 * and drag points, the frame time and optional per-character colour data. Its drawing helpers map
 * source coordinates to screen coordinates through the transformation and then draw on the canvas,
 * so setCanvas and setTransformation must be called before any draw method is used. Text goes
 * through one of two private routines that can shrink the text to fit a width, centre it and
 * offset it by line. Touch and release points are set per event and dropped with clearTouch.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.FontInfoBean;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.List;

public class SceneArgs {

	/**
	 * Dereferenced by every drawing helper, so it must be non-null before drawing.
	 */
	private CoordTransformation transformation = null;
	private Canvas canvas = null;
	/**
	 * A non-null touch or release point means that event happened this frame; clearTouch resets
	 * both, but the drag point stays.
	 */
	private PointF touchPoint = null;
	private PointF releasePoint = null;
	private PointF dragPoint = null;
	private long time = 0;

	/**
	 * Indexed as [line][character]; drawColoredText uses each entry's getFontSize value as the
	 * paint colour.
	 */
	private List<List<FontInfoBean>> fontInfo = null;
	private boolean touching = false;
	private long lastTime = 0;

	private int mode = 0;

	private boolean flag = false;


	public Canvas getCanvas() {
		return canvas;
	}

	public void setTouchPoint(float x, float y) {
		touchPoint = new PointF(x, y);
	}

	
	public void setMode(int m) {
		mode = m;
	}
	public void setTime(long tm) {
		time = tm;
	}
	public void drawBitmapAt(Bitmap b, int x, int y, Paint paint) {
		if (b != null) {
			Paint _paint = (paint != null) ? paint: new Paint();
			// Only the top-left corner is mapped, so the bitmap is drawn at its own pixel size.
			PointF p = getTransformation().toScreen(x, y);
			canvas.drawBitmap(b, (int)(p.x), (int)(p.y),  _paint);
		}
	}

	public void drawBitmapScaled(Bitmap b, Rect src, int x, int y,  Paint paint) {
		if (b != null) {
			Paint _paint = (paint != null) ? paint: new Paint();
			PointF p = transformation.toScreen(x, y);
			// The screen size is the source size divided by the scale, e.g. a 200-wide source at
			// scale 2 is drawn 100 pixels wide.
			int w = (int)(p.x + (src.width() / transformation.computeScale()));
			int h = (int)(p.y + (src.height() / transformation.computeScale()));
			Rect sc = new Rect((int)(p.x), (int)(p.y), w, h);
			canvas.drawBitmap(b, src, sc, _paint);

		}
	}
	public void drawBitmapRegion(Bitmap b, Rect src, Rect dst, Paint paint) {
        if (b != null) {
            Paint _paint = (paint != null) ? paint : new Paint();
            // This changes the caller's paint, not a copy, when one is passed.
            _paint.setFilterBitmap(true);

            PointF p0 = getTransformation().toScreen(dst.left, dst.top);
            PointF p1 = getTransformation().toScreen(dst.right, dst.bottom);

            // Both corners are mapped, so the destination stretches with the transformation.
            Rect dst2 = new Rect((int) p0.x, (int) p0.y, (int) p1.x, (int) p1.y);

            canvas.drawBitmap(b, src, dst2, _paint);
        }
	}
	public void setCanvas(Canvas c) {
		canvas = c;
	}
	public void clipToRect(Rect r) {
		// Saves the canvas before clipping; every call needs a matching restoreCanvas, or the clip
		// stays on for later drawing.
		canvas.save();
		PointF p0 = transformation.toScreen(r.left, r.top);
		PointF p1 = transformation.toScreen(r.right, r.bottom);
		canvas.clipRect(new RectF(p0.x, p0.y, p1.x, p1.y));


	}
	public void drawRectArea(Rect r, Paint paint) {

		Paint _paint = paint == null ? new Paint() : paint;
		_paint.setFilterBitmap(false);

		PointF p0 = transformation.toScreen(r.left, r.top);
		PointF p1 = transformation.toScreen(r.right, r.bottom);

		canvas.drawRect((int) p0.x, (int) p0.y, (int) p1.x, (int) p1.y, _paint);



	}
	public void setTransformation(CoordTransformation trans) {
		transformation = trans;
	}

	/**
	 * Sentinel width that turns off shrink-to-fit.
	 */
	public static int NO_WIDTH = -1;

	private float drawStyledText(String text, int x, int y, Paint paint, int line, float size, boolean centering, int width, boolean debug) {
		float y2 = 0;
		if (!debug) {
			// Font size is scaled by page width over 480, e.g. a page width of 720 turns 18 into
			// 27; debug mode skips this.
			size *= ScenarioConstants.defaultPage / 480.0f;
		}

		y2 = (float) ((LINE_SPACING) * size * line);

		if (paint == null) {
			Paint p = new Paint();
			// With no paint given, the colour comes from the stored getChapterIndex value.
			p.setColor(GlobalPreferences.getInstance().getChapterIndex());
			p.setAntiAlias(true);
			p.setTextSize(size);
			paint = p;
		}else {
			paint.setTextSize(size);
		}
		paint.setTypeface(Typeface.SERIF);


		if (width != NO_WIDTH) {
			// shrink the text until it fits into the given width
			float w = debug ? width : width / transformation.computeScale();
			// Drops the size one unit at a time until the text is strictly narrower than w, which
			// is in screen units unless debug is set.
			while (paint.measureText(text) >= w) {
				paint.setTextSize(paint.getTextSize() - 1);
			}
		}

		float cx = 0;
		if (centering) {
			// Shifting left by half the measured width makes x the centre of the text.
			cx = paint.measureText(text)/2.0f;
		}
		// Debug mode only measures and returns the fitted size; nothing is drawn.
		if (!debug) {
			PointF p = transformation.toScreen(x, y);


			canvas.drawText(text, p.x - cx, p.y + y2, paint);
		}
		// Returns the final size after any shrinking, so callers can reuse the fitted size.
		return paint.getTextSize();
	}

	private float drawColoredText(String text, int x, int y, Paint paint, int line, float size, boolean centering, int width, boolean debug) {

		float y2 = 0;

		// Fixed spacing of 1.4 and no page scaling, unlike drawStyledText.
		y2 = (float) ((1.4f) * size * line);

		if (paint == null) {
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setAntiAlias(true);
			p.setTextSize(size);
			paint = p;
		}else {
			paint.setTextSize(size);
		}
		paint.setTypeface(Typeface.SERIF);


		if (width != NO_WIDTH) {
			// shrink the text until it fits into the given width
			float w = debug ? width : width / transformation.computeScale();
			while (paint.measureText(text) >= w) {
				paint.setTextSize(paint.getTextSize() - 1);
			}
		}

		float cx = 0;
		if (centering) {
			cx = paint.measureText(text)/2.0f;
		}
		if (!debug) {
			PointF p = transformation.toScreen(x, y);
			if (null != fontInfo && !fontInfo.isEmpty()) {
				// draw character by character, each in its own color
				for (int j = 0; j < text.length(); j++) {
						// Needs a fontInfo row for this line with an entry for each character;
						// otherwise get throws IndexOutOfBoundsException.
						paint.setColor(fontInfo.get(line).get(j).getFontSize());
					if (j == 0) {
						canvas.drawText(String.valueOf(text.charAt(j)), p.x - cx, p.y + y2, paint);
					} else {
						// Each character's x is advanced by the measured width of the text before
						// it, so the characters land where the whole string would put them.
						canvas.drawText(String.valueOf(text.charAt(j)), p.x - cx + paint.measureText(text.substring(0, j)), p.y + y2, paint);
					}
				}
			} else {
				canvas.drawText(text, p.x - cx, p.y + y2, paint);
			}

		}
		return paint.getTextSize();
	}


	public void drawText(String text, int x, int y, Paint paint) {
		drawColoredText(text, x, y, paint, 0, DEFAULT_FONT_SIZE, false, NO_WIDTH, false);
	}

	public void drawTextSized(String text, int x, int y, Paint paint, int line, float size) {
		drawColoredText(text, x, y, paint, line,  size, false, NO_WIDTH, false);
	}

	public void drawTextWithWidth(String text, int x, int y, Paint paint, int line,  float size, boolean centering, int width) {
		drawColoredText(text, x, y, paint, line, size, centering, width, false);
	}

	public void setFontInfo(List<List<FontInfoBean>> info) {
		fontInfo = info;
	}
	public void setTouching(boolean touch) {
		touching = touch;
	}
	/**
	 * Bounds are inclusive and use the raw touch point, e.g. minx 10 with w 20 accepts x from 10
	 * to 30.
	 */
	public boolean isTouchInside(float minx, float miny, float w, float h) {
		return hasTouchPoint() &&
		(minx <= touchPoint.x && touchPoint.x <= (minx + w)
		 && miny <= touchPoint.y && touchPoint.y <= (miny + h));
	}

	public CoordTransformation getTransformation() {
		return transformation;
	}

	public void setReleasePoint(float x, float y) {
		releasePoint = new PointF(x, y);
	}
	public void setLastTime(long tm) {
		lastTime = tm;
	}
	public static int DEFAULT_FONT_SIZE = 18;
	public static float LINE_SPACING = 0.6f;

	public void drawTextCentered(String text, int x, int y, Paint paint) {
		// Passes centering false, so x is the left edge; this uses drawStyledText's page-scaled
		// size and stored colour.
		drawStyledText(text, x, y, paint, 0, DEFAULT_FONT_SIZE, false, NO_WIDTH, false);
	}

	public void drawTextCenteredSized(String text, int x, int y, Paint paint, int line, float size) {
		// The only wrapper that centres, and it goes through drawColoredText.
		drawColoredText(text, x, y, paint, line, size, true, NO_WIDTH, false);
	}
	public void setFlag(boolean fl) {
		flag = fl;
	}

	public void setDragPoint(float x, float y) {
		dragPoint = new PointF(x, y);
	}

	public boolean hasTouchPoint() {
		return touchPoint != null;
	}
	public boolean hasReleasePoint() {
		return releasePoint != null;
	}

	public void clearTouch() {
		touchPoint = releasePoint = null;
	}

	public PointF getTouchPoint() {
		return touchPoint;
	}

	public PointF getReleasePoint() {
		return releasePoint;
	}

	public PointF getDragPoint() {
		return dragPoint;
	}

	public long getTime() {
		return time;
	}

	public void restoreCanvas() {
		canvas.restore();
	}

	public List<List<FontInfoBean>> getFontInfo() {
		return fontInfo;
	}

	public boolean isTouching() {
		return touching;
	}

	public int getMode() {
		return mode;
	}

	public boolean isFlag() {
		return flag;
	}
}
