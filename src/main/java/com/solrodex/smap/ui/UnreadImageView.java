package com.solrodex.smap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
	 * 未読マークを表示して点滅させる
	 */
	public void animateIn() {
		setVisibility(View.VISIBLE);
		AlphaAnimation blink = new AlphaAnimation(1.0F, 0.2F);
		blink.setDuration(800L);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		startAnimation(blink);
	}

	/**
	 * 点滅を止めて未読マークを隠す
	 */
	public void stopFade() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
