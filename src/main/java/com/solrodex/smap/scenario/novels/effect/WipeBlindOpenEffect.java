/*
 * Draws opaque horizontal bands of the effect color, their count read from a TimeManager spanning
 * 80 to 0 and started on the first draw. Mode 0 stacks bands from the top slot down and mode 1
 * from the bottom slot upward; any other mode draws nothing while the timer still runs. finished
 * is set when the timer is done, and update removes the effect when finished and looping.
 */
package com.solrodex.smap.scenario.novels.effect;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

public class WipeBlindOpenEffect	extends CanvasEffect {
	private TimeManager timeManager;
	// ステップ幅
	private int stepSize = ScenarioConstants.defaultIndex / 80;
	//終了?
	private	boolean finished = false;
	private int mode = 0;

	/**
	 * コンストラクタ
	 * @param	duration	アニメーションフレーム数
	 */
	public WipeBlindOpenEffect(int duration, int mode) {
		super(duration);
		this.mode = mode;
	}

	@Override
	public void draw(SceneArgs sceneArgs, PointF parallax) {
		long	timenow = sceneArgs.getTime();

		if (timeManager == null) {
			timeManager = new TimeManager();
			timeManager.setTiming(timenow, TimeManager.framesToMillis(getDuration()));
			// The span runs opposite to WipeBlindCloseEffect's, starting at 80 and ending at 0.
			timeManager.setSpan(80, 0);
		}
		int	stepCount = timeManager.getIntX(timenow);

		if (mode == 0) {
			for (int i = 0; i < stepCount; ++i) {
				Paint p = new Paint();
				p.setColor(getColor());
				p.setAlpha(255);

				//効果を適用
				int top = i;
				top *= stepSize;
				// Band height scales with stepCount: with stepSize 10 and stepCount 20, bands are
				// 10 * 0.25 = 2 pixels tall, after float math truncated to int.
				final int bottom = (int) (top + stepSize * ((float) stepCount / 80));
				Rect rect = new Rect();
				rect.set(0, top, ScenarioConstants.defaultPage, bottom);
				sceneArgs.drawRectArea(rect, p);
			}
		} else
			if (mode == 1) {
				for (int i = 0; i < stepCount; ++i) {
					Paint p = new Paint();
					p.setColor(getColor());
					p.setAlpha(255);

					// Mode 1 starts at slot 79, the lowest, and moves up one slot per band.
					int top = 79 - i;
					top *= stepSize;
					final int bottom = (int) (top + stepSize * ((float) stepCount / 80));

					Rect rect = new Rect();
					rect.set(0, top, ScenarioConstants.defaultPage, bottom);
					sceneArgs.drawRectArea(rect, p);
				}
			}

		//アニメーションが終了した場合
		if (timeManager.isDone(timenow)) {
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean update(SceneArgs sceneArgs) {
		// 終了とループの管理
		if (isFinished()) {
			if(isLoop() == true) {
				remove();
			}
		}
		return false;
	}

	@Override
	public void release() {
	}
}
