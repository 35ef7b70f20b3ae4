/*
 * Maps points between a source coordinate space and the screen by fitting the source, with its
 * aspect ratio kept, into a centered viewport rectangle. setSourceSize and setScreenSize may be
 * called in either order. Each call rebuilds the viewport once both sizes are known, and toScreen
 * and toSource then convert through that shared viewport.
 */
package com.solrodex.smap.scenario.novels.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class CoordTransformation
{
    private RectF sourceSize = null;
    private RectF screenSize = null;
    private Rect viewport = null;
    
    public CoordTransformation()
    {
    }
    
    public void setSourceSize(float w, float h)
    {
        sourceSize = new RectF(0, 0, w, h);
        
        updateViewport();
    }
    
    public void setScreenSize(float w, float h)
    {
        screenSize = new RectF(0, 0, w, h);
        
        updateViewport();
    }
    
    /**
     * Takes the larger of the width and height ratios, so dividing the source by it fits both
     * dimensions inside the screen; for source 800x600 on screen 400x400 the ratios are 2 and 1.5,
     * so 2 is returned.
     */
    public float computeScale()
    {
        float scalex = sourceSize.width() / screenSize.width();
        float scaley = sourceSize.height() / screenSize.height();
    
        if (scalex < scaley)
            return scaley;
        else
            return scalex;
    }
    
    private void updateViewport()
    {
        if (sourceSize == null)
            return;
        if (screenSize == null)
            return;
    
        float scale = computeScale();
        
        float vw = sourceSize.width() / scale;
        float vh = sourceSize.height() / scale;

        // Continuing that example, the viewport is 400x300 with its top-left corner at (0, 50),
        // giving Rect(0, 50, 400, 350); the int casts truncate fractional edges.
        PointF vp_ulcorner = new PointF((screenSize.width() - vw) / 2, (screenSize.height() - vh) / 2);
        
        viewport = new Rect((int)vp_ulcorner.x, (int)vp_ulcorner.y, (int)(vp_ulcorner.x + vw), (int)(vp_ulcorner.y + vh));
    }

    public PointF toScreen(float x, float y)
    {
        PointF p = new PointF(0, 0);
        // Returns (0, 0) while either size is unset, because the viewport has not been built yet.
        if (screenSize == null)
            return p;
        if (sourceSize == null)
            return p;

        // Scales by viewport size over source size, then adds the viewport corner, so source point
        // (400, 300) in the example becomes (200, 150) + (0, 50) = (200, 200).
        x *= viewport.width();
        x /= sourceSize.width();

        y *= viewport.height();
        y /= sourceSize.height();

        
        p.x = (x + viewport.left);
        p.y = (y + viewport.top);
        
        return p;
    }

    public PointF toSource(float x, float y)
    {
        PointF p = new PointF(0, 0);
        if (screenSize == null)
            return p;
        if (sourceSize == null)
            return p;

        // Inverse of toScreen: removes the viewport offset first and then scales back up, so
        // screen point (200, 200) returns to (400, 300).
        x -= viewport.left;
        x *= sourceSize.width();
        x /= viewport.width();
        
        y -= viewport.top;
        y *= sourceSize.height();
        y /= viewport.height();
        
        p.x = x;
        p.y = y;
        
        return p;
    }

    public Rect getViewport()
    {
        return viewport;
    }
}
