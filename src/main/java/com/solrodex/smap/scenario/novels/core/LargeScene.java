/*
 * Scene base that tracks an anchor point, cleared to null on construction and by reset.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.PointF;

public abstract class LargeScene extends Scene 
{
    private PointF anchor;

    public LargeScene()
    {
        reset();
    }
    
    public void reset()
    {
        anchor = null;
    }
}
