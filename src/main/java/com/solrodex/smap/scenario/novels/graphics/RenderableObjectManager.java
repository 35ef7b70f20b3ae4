/*
 * Drives a chain of RenderableObjects: draw visits every element after the head up to the tail in
 * list order, and onFrame updates only the element just before the tail.
 */
package com.solrodex.smap.scenario.novels.graphics;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.ChainsObjectManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

public class RenderableObjectManager extends ChainsObjectManager {

    /**
     * コンストラクタ
     */
    public RenderableObjectManager() {
        super();
    }

    public boolean onFrame(SceneArgs sceneArgs) {
        if (getTail() != null) {
            ChainsObject curr = getTail().getPrev();
            // 更新中の間、同じ要素を更新し続ける
            while (curr != null && curr != getHead()) {
                boolean updating = ((RenderableObject) curr).update(sceneArgs);
                if (updating == false) {
                    break;
                }
            }
        }
        // Returns false whatever the updates reported.
        return false;
    }

    public void draw(SceneArgs sceneArgs, PointF parallax) {
        if (getHead() != null) {
            ChainsObject curr = getHead().getNext();
            //すべてを描画
            while (curr != null && curr != getTail()) {
                RenderableObject renderable = (RenderableObject) curr;
                renderable.draw(sceneArgs, parallax);
                curr = curr.getNext();
            }
        }
    }
}
