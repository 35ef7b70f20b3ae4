/*
 * Draws a rectangular button from a per-state bitmap, or, when no bitmap is available, from a
 * colored rectangle with a text label. The state field holds 0 for normal or 2 for disabled, set
 * through setActive. While disabled, draw forces state 2 and hitTest reports no hit. Bitmaps are
 * supplied per state with setImage and dropped again by release.
 */
package com.solrodex.smap.scenario.novels.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * 画像ボタン＜br /＞
 * 画像・文字列によってボタンの表示を行う。＜br /＞
 * ＜br /＞
 * 状態（state）＜br /＞
 * <ul><li>通常 … setActive(true)で当状態に。</li>
 * <li>押下 … 押下時の画像・表示に対応する状態。</li>
 * <li>不可 … setActive(false)で当状態に。</li></ul>
 */
public class ImageButton extends UIButton {

	/**
	 * Only 0 or 2 are ever stored here, via setActive; state 1 exists only as an index into images
	 * and labels.
	 */
	private int state = 0;
	
	private Bitmap[] images;
	private String[] labels;
	
	
	public ImageButton()
	{
		setBounds(0, 0, 20, 20);
		initialize();
	}
	public ImageButton( int offset_x, int offset_y, int w, int h )
	{
		setBounds(offset_x, offset_y, w, h);
		initialize();
	}
	
	/** 状態別の画像配列と表示ラベルの初期化 */
	public void initialize()
	{
		images = new Bitmap[3];
		labels = new String[] {"通常", "押下", "不可"};
	}
	
	public void setImage( int state, Bitmap image )
	{
		switch( state ) {
		case 0:
		case 1:
		case 2:
			// Clearing the old slot before the collection request lets the previous bitmap be
			// collected; any state outside 0 to 2 falls through the switch and is ignored.
			if (images[state] != null) {
				images[state] = null; 
				System.gc();
			}
			images[state] = image;
			break;
		}
	}
	
	@Override
	protected void draw( int state_, SceneArgs e, PointF offset )
	{
		final float offset_x = ((offset == null) ? 0 : offset.x);
		final float offset_y = ((offset == null) ? 0 : offset.y);
		if ( isEnabled() == false ) {
			state_ = 2;	// 不可判定
		}
		int imageState = state_;
		{	// stateにイメージが無い場合は通常状態のイメージに置き換える
			// Example: state 1 with no pressed bitmap draws the normal bitmap at index 0 instead;
			// if index 0 is empty too, the colored rectangle for state 1 is drawn.
			if ( images[state_] == null )
				imageState = 0;
		}
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		final Rect bounds = getBounds();
		// Screen edges are the bounds shifted by the offset and floored, so left 20 with offset x
		// 10.5 gives 30.
		int left    = (int)Math.floor(bounds.left + offset_x);
		int top     = (int)Math.floor(bounds.top + offset_y);
		int right   = (int)Math.floor(bounds.right + offset_x);
		int bottom  = (int)Math.floor(bounds.bottom + offset_y);
		if ( images[imageState] != null ) {
			e.drawBitmapAt( images[imageState], left, top, null );
		}
		else {
			switch( state_ ) {
			case 0: paint.setColor( Color.BLUE );  break;
			case 1: paint.setColor( Color.RED  );  break;
			default: paint.setColor( Color.GRAY ); break;
			}
			e.drawRectArea( new Rect(left, top, right, bottom), paint);
			paint.setColor( Color.WHITE );
			e.drawText( labels[state], left, top + 20, paint );
		}
	}
	
	public void setActive( boolean enabled )
	{
		state = enabled ? 0 : 2;
	}
	
	@Override
	protected boolean hitTest( float x, float y, PointF offset )
	{
		if ( isEnabled() == false ) return false;
		return super.hitTest(x, y, offset);
	}
	
	@Override
	public boolean update(SceneArgs e) { return false; }
	
	/**
	 * @return 不可状態でなければtrue
	 */
	public boolean isEnabled()
	{
		return (state != 2);	// 不可じゃなければ 有効
	}
	
	/**
	 * 画像参照の解放
	 */
	@Override
	public void release() {
		for ( int i = 0; i < 3; i++ ) {
			images[i] = null;
		}
	}
}
