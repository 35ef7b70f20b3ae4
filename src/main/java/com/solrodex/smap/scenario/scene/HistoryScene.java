/*
 * Shows the stored history text as a scrolling list on a dimmed page, with a close button at the
 * top right. initialize splits the history preference into lines, gives each line a fixed content
 * position, and sizes a TouchManager from the total height. draw clips below the top margin and
 * draws each entry against the touch manager's scroll offset. update sets args mode 1 and closes
 * the scene when the button is released.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TouchManager;
import com.solrodex.smap.scenario.novels.actions.CloseAction;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.LinkedList;

public class HistoryScene extends Scene
{
	protected LinkedList<HistoryStringInfo> entries;

	private float scale;
	private int lineSpacing;
	private float rowHeight;

	private UIButtonManager buttonManager;
	private TouchManager touchManager;

	/**
	 * One history line at a fixed content y. It draws only while that y lies strictly between top
	 * and top + height.
	 */
	protected class HistoryStringInfo
	{
		private String text;
		private float position;

		public HistoryStringInfo(float position, String text)
		{
			this.text = text;
			this.position = position;
		}

		public void draw(SceneArgs args, int top, int height, PointF offset)
		{
			if (top < position && position < top + height) {
				// The inset is 16 units on a 640-wide reference, and text wraps to the remaining
				// width. Example: width 1280 gives scale 2 and a 32px inset.
				final int nTextSide = (int)(16.0f * scale);
				final int nTextPosX = nTextSide;
				// Content y is converted to screen y by subtracting the scroll top and adding the
				// page offset, then moved down one row.
				final int nTextPosY = (int)(position - top + offset.y)
						+ (int)rowHeight;
				final int nTextWidth = GlobalPreferences.getInstance().getEndScenarioCount() - nTextSide;
				args.drawTextWithWidth(text, nTextPosX, (int)nTextPosY,
						null, 0, rowHeight, false, (int)nTextWidth);
			}
		}
	}

	public HistoryScene()
	{
		initialize();
	}

	public void initialize()
	{
		final GlobalPreferences pref = GlobalPreferences.getInstance();

		entries = new LinkedList<HistoryStringInfo>();

		if (buttonManager == null) {
			buttonManager = new UIButtonManager();
			// raw maps 640-wide reference units to the current width. The button is sized from the
			// prologue and unlock counts and placed 17 units from the right edge and 14 from the
			// top.
			final float raw = 1.0f * pref.getEndScenarioCount() / 640.0f;
			final int width = (int)(raw * pref.getPrologueCount());
			final int height = (int)(raw * pref.getUnlockCount());
			final int x = pref.getEndScenarioCount() - (int)(17.0f * raw) - width;
			final int y = 0 + (int)(14.0f * raw);
			buttonManager.setButtonId(1, new ImageButton(x, y, width, height));
		}

		rowHeight = 1.0f * pref.getEndScenarioCount() / 27;

		scale = 1.0f * GlobalPreferences.getInstance().getEndScenarioCount() / 640.0f;
		lineSpacing = (int)(13.0f * scale);

		loadButtons();

		// Blank lines are collapsed once before splitting. Example: three newlines become two,
		// which still leaves one empty line.
		final String str = pref.getDefaultString(ScenarioConstants.historyTextKey).replaceAll("\n\n", "\n");
		final String[] lines = str.split("\n");

		// Two blank entries at one and two row heights pad the top. The first text line then also
		// sits at 2 * (rowHeight + lineSpacing).
		for (int i = 0; i <= 1; i++) {
			addEntry((i + 1) * rowHeight, "");
		}
		for (int i = 1; i < lines.length + 1; i++) {
			addEntry((i + 1) * (rowHeight + lineSpacing), lines[i - 1]);
		}

		// Content that ends above the page height minus 108 is pinned to the page height and
		// cannot scroll. Longer content gets 108 extra, and the excess over the page becomes the
		// scroll size.
		float bottom = (entries.size() * (rowHeight + lineSpacing)
				+ (int)(ScenarioConstants.defaultIndex * 0.05));

		if (bottom < ScenarioConstants.defaultIndex - 108) {
			bottom = ScenarioConstants.defaultIndex;
		} else {
			bottom += 108;
		}

		touchManager = new TouchManager();
		touchManager.setSize(0, (int)(bottom - ScenarioConstants.defaultIndex));
		touchManager.setBounds(new Rect(0, 72,
				ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex - 108));
		touchManager.resetTo(new PointF(0, bottom - ScenarioConstants.defaultIndex));
	}

	protected void addEntry(float position, String text)
	{
		entries.add(new HistoryStringInfo(position, text));
	}

	// draw contents of this scene.
	@Override
	public void draw(SceneArgs args, PointF offset)
	{
		final int nOrgX = (int)offset.x;
		final int nOrgY = (int)offset.y;

		final PointF pt = new PointF(offset.x, offset.y);

		Rect page = new Rect(nOrgX, nOrgY,
				nOrgX + ScenarioConstants.defaultPage,
				nOrgY + ScenarioConstants.defaultIndex);

		Paint windowPaint = new Paint();
		windowPaint.setColor(Color.BLACK);
		windowPaint.setAlpha(ALPHA_THREE_QUARTER);
		args.drawRectArea(page, windowPaint);

		final Rect clipRect = new Rect(0,
										nOrgY + 20,
										ScenarioConstants.defaultPage,
										ScenarioConstants.defaultIndex);
		// The clip must be restored before the button draws, or the button would be clipped as
		// well.
		args.clipToRect(clipRect);

		for (int i = 0; i < entries.size(); i++) {
			// The negated touch offset gives the scroll position in content coordinates.
			final float top = -1 * touchManager.getOffset().y;
			HistoryStringInfo info = entries.get(i);
			info.draw(args, (int)top, ScenarioConstants.defaultIndex, pt);
		}
		args.restoreCanvas();

		if (buttonManager != null) {
			buttonManager.draw(args, offset);
		}
	}

	// update button's state.
	@Override
	public boolean update(SceneArgs args)
	{
		if (touchManager != null) {
			touchManager.update(args, null);
		}

		if (buttonManager != null) {
			buttonManager.onFrame(args);
		}
		if (buttonManager.getReleasedId() == 1) {
			args.setMode(1);
			close();
		}
		return false;
	}

	protected void loadButtons()
	{
		NovelsBitmapFactory factory = NovelsBitmapFactory.getInstance();
		ImageButton button = (ImageButton)buttonManager.findButton(1);
		// close button image will be loaded to 0 and 1.
		Bitmap bmp = factory.loadScaled("commons/x00_01_close_android.png", scale);
		button.setImage(0, bmp);
		bmp = factory.loadScaled("commons/x00_01_close_android.png", scale);
		button.setImage(1, bmp);
	}

	public void close()
	{
		setAction(new CloseAction(this));
	}

	@Override
	public void release()
	{
		// update reads buttonManager's released id directly, so it must not run after release.
		if (buttonManager != null) {
			buttonManager.clear();
			buttonManager = null;
		}
		System.gc();
	}

	@Override
	public boolean isChildActive()
	{
		return true;
	}
}
