package com.solrodex.smap.scenario.novels;

import android.graphics.PointF;

import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * <p>タッチイベントを受け取る機能の規定</p>
 */
public interface ITouchableManager
{
	/** システムフレーム更新時に呼び出される
	 * @param args タッチイベント情報
	 * @return 処理結果
	 */
	public abstract boolean onFrame(SceneArgs args);
	/** システムフレーム更新時にドラッグオフセット付きで呼び出される
	 * @param args タッチイベント情報
	 * @param offset マネージャ座標系の情報
	 * @return 処理結果
	 */
	public abstract boolean onDrag(SceneArgs args, PointF offset);
	/** タッチが範囲外、またはドラッグ・長押しと判定されたときに呼び出される
	 */
	public abstract void onCancel();
}
