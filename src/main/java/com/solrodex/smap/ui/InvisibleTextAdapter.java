/*
 * ArrayAdapter of strings that hides the closed spinner's item view but shows the drop-down rows.
 * The spinner then shows only its background while the list shows text.
 */
package com.solrodex.smap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * スピナー用アダプタ
 * スピナー本体は背景画像のみを見せて文字を隠し、ドロップダウンには文字を表示する。
 */
public class InvisibleTextAdapter extends ArrayAdapter<String> {

	public InvisibleTextAdapter(Context context, int layoutId, int textViewId, List<String> items) {
		super(context, layoutId, textViewId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// INVISIBLE rather than GONE keeps the view's space, so the spinner keeps its size.
		view.setVisibility(View.INVISIBLE);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		view.setVisibility(View.VISIBLE);
		return view;
	}
}
