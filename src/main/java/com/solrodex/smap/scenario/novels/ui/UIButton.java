/*
 * Abstract base for touchable buttons that keeps a copied bounds rectangle, a layer and a
 * visibility flag. The final draw, renderLayer, contains and isHit entry points skip or reject
 * invisible buttons, then delegate to the subclass's state-based draw and the overridable hitTest.
 */
package com.solrodex.smap.scenario.novels.ui;

import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.graphics.RenderableObject;

/**
 * ボタンUI抽象基底クラス
 */
public abstract class UIButton extends RenderableObject {

	/** 領域範囲 */
	private Rect bounds;
	/** 拡大縮小係数 */
	private float scale = 1.0f;
	/** レイヤー */
	private int layer;
	/** 可視 */
	private boolean visible = true;
	
	public UIButton()
	{
	}
	
	public void setLayer( int layer_ ) {
		layer = layer_;
	}
	/**
	 * 領域設定
	 * @param offset_x
	 * @param offset_y
	 * @param w
	 * @param h
	 */
	public void setBounds( int offset_x, int offset_y, int w, int h )
	{
		// Width and height become the right and bottom edges, so setBounds(5, 5, 20, 20) yields
		// Rect(5, 5, 25, 25).
		setBounds( new Rect(offset_x, offset_y, offset_x + w, offset_y + h) );
	}
	/** 状態別描画 */
	abstract protected void draw( int state, SceneArgs e, PointF offset );
	/**
	 * 領域設定
	 * @param bounds 領域定義
	 */
	public void setBounds( Rect bounds )
	{
		// Copying keeps later changes to the caller's Rect from moving this button.
		this.bounds = new Rect( bounds );
	}
	
	/** 描画 */
	@Override
	public final void draw( SceneArgs e, PointF offset ) {
		if ( isVisible() == false ) return;
		// Always passes state 0; a subclass may replace it, as ImageButton does when disabled.
		draw( 0, e, offset );
	}
	
	public final boolean contains( float x, float y ) {
		return hitTest( x, y, new PointF(0, 0) );
	}
	
	/**
	 * タッチ判定
	 * @param x 画面座標計
	 * @param y 画面座標計
	 * @param offset 判定座標から差し引くオフセット
	 * @return タッチ操作に反応
	 */
	protected boolean hitTest( float x, float y, PointF offset )
	{
		if ( isVisible() == false ) return false;
		x -= offset.x;
		y -= offset.y;
		final android.graphics.Rect bounds = getBounds();
		// Edges are inclusive, so with bounds (5, 5, 25, 25) the point (25, 25) still counts as a
		// hit.
		boolean hit = (bounds.left <= x && x <= bounds.right && bounds.top <= y && y <= bounds.bottom);	// 矩形範囲チェック
		return hit;
	}
	
	public final void renderLayer( int layer, SceneArgs e, PointF offset ) {
		if ( isVisible() == false ) return;
		draw( layer, e, offset );
	}
	public final boolean isHit( float x, float y, android.graphics.PointF offset ){
		return hitTest( x, y, offset );
	}
	public boolean isVisible() { return visible; }
	public int getLayer() { return layer; }
	public Rect getBounds() { return bounds; }
}
