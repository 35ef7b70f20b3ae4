package com.solrodex.smap.scenario.novels.effect;

import com.solrodex.smap.scenario.novels.graphics.RenderableObject;

/**
 * @class CanvasEffect
 * @brief キャンバスに対して処理を行うエフェクトオブジェクト
 */
public abstract class CanvasEffect extends RenderableObject {
    //継続フレーム数
    private int duration;
    //効果色
    private int color;
    //アルファ値(0～255)
    private int alpha;
    //ループフラグ
    private boolean loop;

    //コンストラクタ
    CanvasEffect(int duration) {
        // Default is opaque black.
        this.color = 0xFF000000;
        // alpha is private and only set here, so getAlpha always returns 255.
        this.alpha = 255;
        this.loop = false;

        // duration is counted in frames and is fixed for the effect's lifetime.
        this.duration = duration;
    }

    /**
     * 色の設定
     *
     * @param color カラーコード 0xAARRGGBB
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * ループの設定
     *
     * @param loop ループフラグ
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * 継続フレーム数の取得
     *
     * @return 継続フレーム数
     */

    public int getDuration() {
        return duration;
    }

    /**
     * 色の取得
     *
     * @return 色
     */
    public int getColor() {
        return this.color;
    }

    /**
     * アルファ値の取得
     *
     * @return アルファ値
     */
    public int getAlpha() {
        return this.alpha;
    }

    /**
     * ループフラグの取得
     *
     * @return ループフラグ
     */
    public boolean isLoop() {
        return this.loop;
    }

}
