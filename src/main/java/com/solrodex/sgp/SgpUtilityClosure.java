/*
 * Adapts a dialog button click to SgpUtility.onDialogFinishedListener by forwarding the button
 * code, such as BUTTON_POSITIVE; with a null listener clicks do nothing.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

/**
 * OnClickListnerの簡略化
 */
class SgpUtilityClosure implements DialogInterface.OnClickListener {
	private final SgpUtility.onDialogFinishedListener listener;
	SgpUtilityClosure( SgpUtility.onDialogFinishedListener listener) {
		this.listener = listener;
	}
	public void onClick( DialogInterface dialog, int which ) {
		if( listener != null ) {
			listener.onButtonClicked( which );
		}
	}
}
