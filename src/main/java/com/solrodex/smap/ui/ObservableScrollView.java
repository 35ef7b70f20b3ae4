/*
 * ScrollView that calls its listener on each scroll change that leaves the viewport's bottom edge
 * at or past the height of the first child.
 */
package com.solrodex.smap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 一番下までスクロールしたことを通知するScrollView
 */
public class ObservableScrollView extends ScrollView {

	/**
	 * スクロールのリスナー
	 */
	public interface OnScrollChangedListener {
		/** 一番下までスクロールした */
		void onScrolledToBottom();
	}

	private OnScrollChangedListener listener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Example: a child height of 1000 and a view height of 400 fire once t reaches 600. The
		// check runs on every scroll change, so the listener can fire repeatedly while at the
		// bottom.
		if (listener != null && getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
			listener.onScrolledToBottom();
		}
	}
}
