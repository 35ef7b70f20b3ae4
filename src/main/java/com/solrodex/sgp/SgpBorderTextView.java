/*
 * Draws a TextView's text with an outline when a nonzero border color is set, and otherwise leaves
 * drawing to TextView. onMeasure stores the width from the measure spec and the first baseline
 * from the font ascent, and onDraw reads both. onDraw breaks the text into lines by the available
 * width and by newline. It draws each line twice at the same spot: first a stroke in the border
 * color, then a fill in the current text color.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 枠付き文字列描画用テキストビュー.
 */
@SuppressLint("Recycle")
public class SgpBorderTextView
	extends			TextView
{
	// 変数の宣言ここから
	/**
	 * 文字枠の色
	 */
	private int			textBorderColor;
	/**
	 * テキストの高さ
	 */
	private int			textBlockHeight;
	/**
	 * fontMetrics
	 */
	private Paint.FontMetrics	fontMetrics;
	/**
	 * 境界線のペイント
	 */
	private Paint		borderPaint;
	/**
	 * テキストのペイント
	 */
	private Paint		textPaint;
	// 変数の宣言ここまで
	
	// メソッドの定義ここから
	/**
	 * 文字枠の色を得る.
	 * @return 文字枠の色情報
	 */
	public int getTextBorderColor() {
		return textBorderColor;
	}
	// メソッドの定義ここまで
	
	// インターフェースの実装ここから
	// インターフェースの実装ここまで
	
	// 仮想メソッドの定義ここから
	// 仮想メソッドの宣言ここまで
	
	// 基本クラスのオーバーライドここから
	protected SgpBorderTextView()
	{
		super(null);
	}

	public SgpBorderTextView(Context context)
	{
		super(context);
	}

	public SgpBorderTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A border color of 0 means no outline, so the normal TextView drawing is used unchanged.
		if(textBorderColor == 0) {
			super.onDraw(canvas);
		} else {
			// 複数行文字列の描画
			textPaint = getPaint();
			textPaint.setColor(getCurrentTextColor());
			// The copy keeps the text paint's size and typeface, so the line breaks measured with
			// it match the filled text.
			borderPaint = new Paint(textPaint);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(textBorderColor);
			fontMetrics = textPaint.getFontMetrics();
			String text = getText().toString();
			int w = measuredWidth - getPaddingLeft() - getPaddingRight();
			int count = Integer.MAX_VALUE;
			int start = 0;
			int y = boundsHeight-textBlockHeight;
			int x = getPaddingLeft();
			
			int gravity = getGravity();
			// This branch runs only when both the horizontal and vertical center bits are set.
			if((gravity & Gravity.CENTER) == Gravity.CENTER) {
				int nWidth = 0;
				while (count != 0) {
					String draw = text.substring(start);
					// breakText returns how many characters fit in w, and 0 at the end of the text
					// ends the loop.
					count = borderPaint.breakText(draw, true, w, null);
					if (count != 0) {
						draw = text.substring(start, start + count);
						int n = draw.indexOf('\n');
						// With "ab\ncd" all fitting, count is 5 and n is 2, so "ab" is drawn and
						// count becomes 3, skipping past the newline.
						if (n >= 0) {
							draw = text.substring(start, start + n);
							count = n + 1;
						}
						int nTmp = (int)Math.ceil(borderPaint.measureText(draw));
						if(nWidth < nTmp) {
							nWidth = nTmp;
						}
					}
					start += count;
				}
				// With a width of 200 and a widest line of 120, the offset is 40.
				int nOffset = (int)Math.ceil((this.measuredWidth - nWidth)/2);
				if(this.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
					x += nOffset;
				}
			}
			count = Integer.MAX_VALUE;
			start = 0;
			while (count != 0) {
				String draw = text.substring(start);
				count = borderPaint.breakText(draw, true, w, null);
				if (count != 0) {
					draw = text.substring(start, start + count);
					int n = draw.indexOf('\n');
					if (n >= 0) {
						draw = text.substring(start, start + n);
						count = n + 1;
					}
					// 2つの描画を行う
					//1,描画
					canvas.drawText(draw, x, y + getPaddingTop(), borderPaint); // 枠線
					//2,描画
					canvas.drawText(draw, x, y + getPaddingTop(), textPaint); // 文字
					// Each line moves down by the font's bottom minus ascent.
					y += fontMetrics.bottom - fontMetrics.ascent;
					start += count;
				}
			}
		}
	}
	
	private int	measuredWidth;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int HeightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, HeightMeasureSpec);
		// This is the spec size, not the view's final measured width.
		measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		boundsHeight = (int)Math.ceil(-getPaint().getFontMetrics().ascent); // 1行目のベースライン
	}
	
	private int boundsHeight;
	
	public void setTextBorderColor(int color) {
		this.textBorderColor = color;
	}
	// 基本クラスのオーバーライドここまで
}
