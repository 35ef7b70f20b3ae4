/*
 * Gesture listener that reports every gesture as handled, except a debug swipe in onScroll, which
 * opens the debug overlay, logs it and returns false.
 */
package com.solrodex.smap;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.utils.DebugUtils;

class BaseActivityDebugSwipeListener implements GestureDetector.OnGestureListener {
    final BaseActivity activity;

    BaseActivityDebugSwipeListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A swipe starting near the left edge and reaching a third of the screen opens the debug tools
        if (e1 != null && this.activity.config.isDebug() && e1.getX() <= ((float) (SgpUtility.getScreenWidth(this.activity) / 10)) && e2.getX() >= ((float) (SgpUtility.getScreenWidth(this.activity) / 3))) {
            // The limits use integer division before the float cast: on a 1080-pixel-wide screen
            // the swipe must start at x 108 or less and reach x 360 or more. The check also needs
            // the debug config and a non-null start event.
            DebugUtils.getInstance(this.activity).showOverlay();
            this.activity.logInfo("start debugUtils");
            return false;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
}
