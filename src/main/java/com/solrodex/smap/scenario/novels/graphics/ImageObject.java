package com.solrodex.smap.scenario.novels.graphics;

/**
 * @class   ImageObject
 * @brief   画像表示対象として生成されたオブジェクト
 * @description RenderableObjectの派生クラス
 */
public abstract class   ImageObject     extends RenderableObject {
    //画像ID
    private	int 		id;

    /**
     * 引数なしのコンストラクタは呼び出し禁止
     */
    private ImageObject() {
    }

    /**
     * コンストラクタ
     * @param id ID
     */
    public	ImageObject(int id) {
        // Every subclass must pass an id, since the no-argument constructor is private.
        this.id = id;
    }

    /**
     * 画像IDを取得
     * @return ID
     */
    public int getId() {
        return id;
    }

    /**
     * 画像IDを設定
     * @param id ID
     */
    public void setId(int id) {
        // ImageObjectManager.insert overwrites this with the id it is given.
        this.id = id;
    }

}
