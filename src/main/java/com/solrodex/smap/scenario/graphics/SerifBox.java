/*
 * Message window that draws nothing and whose update always returns false, while release resets
 * its text, index and time fields.
 */
package com.solrodex.smap.scenario.graphics;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.graphics.MessageWindow;

public class SerifBox extends MessageWindow {


	private long time = 0;
	private int index = 0;
	private String text;


	public SerifBox() {
	}

	@Override
	public boolean update(SceneArgs args) {
		return false;
	}

	@Override
	public void release() {
		text = null;
		index = 0;
		time = 0;
	}
	@Override
	public void draw(SceneArgs args, PointF offset) {
	}

}
