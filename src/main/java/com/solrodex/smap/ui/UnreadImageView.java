package com.solrodex.smap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * 未読マーク(点滅表示する画像)
 */
public class UnreadImageView extends ImageView {

	public UnreadImageView(Context context) {
		super(context);
	}

	public UnreadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 未読マークをフェードインで表示する
	 */
	public void animateIn() {
		setVisibility(View.VISIBLE);
		// The fade goes from alpha 0 to 1 over 500 ms and plays once, without repeating.
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setDuration(500L);
		startAnimation(fadeIn);
	}

	/**
	 * フェードを止めて未読マークを隠す
	 */
	public void stopFade() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
