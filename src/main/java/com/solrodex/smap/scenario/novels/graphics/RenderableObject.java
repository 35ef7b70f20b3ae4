package com.solrodex.smap.scenario.novels.graphics;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.actions.RenderableAction;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * @class   RenderableObject
 * @brief   レンダラーから呼び出されるオブジェクト
 */
public abstract class   RenderableObject    extends ChainsObject {
    //アクション
    private RenderableAction action;

    /**
     * コンストラクタ
     */
    public RenderableObject() {
        // getAction returns null until setAction is called.
        action = null;
    }

    /**
     * アクション
     * @param i アクション
     */
    public void setAction(RenderableAction i) {
        action = i;
    }

    /**
     * 描画
     * @param sceneArgs キャンバス
     * @param parallax 視差
     */
    abstract public void draw(SceneArgs sceneArgs, PointF parallax);

    /**
     * 更新
     * @param sceneArgs キャンバス
     * @return 真: 更新中, 偽: 更新完了
     */
    abstract public boolean update(SceneArgs sceneArgs);

    /**
     * Default does nothing; subclasses override it to react to an action. This class never calls
     * it with the stored action.
     */
    public void onAction(RenderableAction i) {

    }

    public RenderableAction getAction() {
        return action;
    }
}
