/*
 * Fills a rectangle from the origin to ScenarioConstants.defaultPage by
 * ScenarioConstants.defaultIndex with the effect's color and alpha on every draw. It starts a
 * TimeManager on whichever of draw or update runs first. update calls remove() once isFinished()
 * reports true.
 */
package com.solrodex.smap.scenario.novels.effect;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * 画面を暗くする
 */
public class BackScreenEffect extends CanvasEffect {
    private TimeManager timeManager;
    //終了
    private boolean finished;

    public BackScreenEffect(int duration) {
        super(duration);
        timeManager = null;

        finished = false;
    }

    /**
     * Starts the timer at the given scene time, with the duration passed through
     * TimeManager.framesToMillis; both callers guard it with a null check, so it runs once.
     */
    private void initTimer(long timenow) {
        timeManager = new TimeManager();
        timeManager.setTiming(timenow, TimeManager.framesToMillis(getDuration()));
    }

    @Override
    public void draw(SceneArgs sceneArgs, PointF parallax) {
        long timenow = sceneArgs.getTime();

        if (timeManager == null) {
            initTimer(timenow);
        }

        //効果を適用
        Paint p = new Paint();
        p.setColor(getColor());
        // Unlike the fade effects, the alpha is not read from the timer; it is the CanvasEffect
        // value, which its constructor sets to 255.
        p.setAlpha(getAlpha());

        Rect screen = new Rect();
        screen.set(0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex);
        sceneArgs.drawRectArea(screen, p);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean update(SceneArgs sceneArgs) {
        long timenow = sceneArgs.getTime();

        if (timeManager == null) {
            initTimer(timenow);
        }

        //アニメーションが終了した場合
        if (isFinished()) {
            remove();
        }

        return false;
    }

    @Override
    public void release() {
    }
}
