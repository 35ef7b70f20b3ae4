package com.solrodex.smap.scenario.novels.graphics;

/**
 * @class   MessageWindow
 * @brief   ウィンドウ描画クラス
 */
public abstract class   MessageWindow   extends ImageObject {
	
	protected MessageWindow() {
		// Always id 0, so it sorts before any positive id in an ImageObjectManager.
		super(0);
	}
}
