/*
 * Keeps ImageObjects in a linked chain between the head and the tail, ordered by ascending id, and
 * updates every element once per frame. Each element between head and tail is cast to ImageObject,
 * so any other type linked there would throw ClassCastException.
 */
package com.solrodex.smap.scenario.novels.graphics;

import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.ChainsObjectManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

public class ImageObjectManager extends RenderableObjectManager {
    /**
     * Walks from the head and returns the first element with the given id, or null when none
     * matches.
     */
    public ImageObject findById(int id) {
        ChainsObject curr = getHead().getNext();
        while (curr != null && !isTail(curr)) {
            if (((ImageObject) curr).getId() == id) {
                return (ImageObject) curr;
            }
            curr = curr.getNext();
        }
        return null;
    }

    public void add(int id, ImageObject object) {
        insert(id, object, false);
    }

    /**
     * 要素を追加
     * @param id ID
     * @param newObject 挿入対象
     * @param exact 真: 同じものがあれば置き換え, 偽: ID順の位置に追加
     */
    public void insert(int id, ImageObject newObject, boolean exact) {
        //フラグ
        boolean inserted = false;
        //ID設定
        newObject.setId(id);
        //同じIDを探す
        if (exact == true) {
            ChainsObject curr = getHead().getNext();
            // The walk stops once an id exceeds the target, which relies on the ascending order
            // kept by insert.
            while (curr != null && isTail(curr) == false && ((ImageObject) curr).getId() <= id) {
                if (((ImageObject) curr).getId() == id) {
                    ChainsObjectManager.unlink(curr);
                    // The new object is linked after curr's predecessor, taking the removed
                    // element's place.
                    ChainsObjectManager.linkAfter(curr.getPrev(), newObject);
                    inserted = true;
                    break;
                }
                curr = curr.getNext();
            }
        }
        if (inserted == true) {
        }
        else {
            //正しい位置に移動
            ChainsObject curr = getHead().getNext();
            while (curr != null && isTail(curr) == false) {
                // Insertion goes before the first larger id, so equal ids keep arrival order: with
                // ids 1, 3, 5, adding another 3 places it between the existing 3 and 5.
                if (((ImageObject) curr).getId() > id) {
                    ChainsObjectManager.linkAfter(curr.getPrev(), newObject);
                    inserted = true;
                    break;
                }
                curr = curr.getNext();
            }
            //存在しない場合
            if (inserted == false) {
                // No larger id exists, so the object goes just before the tail.
                ChainsObjectManager.linkAfter(getTail().getPrev(), newObject);
            }
        }
    }

    @Override
    public boolean onFrame(SceneArgs sceneArgs) {
        ChainsObject curr = getHead().getNext();
        while (curr != null && isTail(curr) == false) {
            ((ImageObject) curr).update(sceneArgs);
            curr = curr.getNext();
        }
        return false;
    }
}
