/*
 * Forwards each dialog click's button code to an onDialogFinishedListener, ignoring clicks when no
 * listener was given.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtilityClosure2 implements DialogInterface.OnClickListener {
	private final SgpUtility.onDialogFinishedListener listener;
	SgpUtilityClosure2( SgpUtility.onDialogFinishedListener listener) {
		this.listener = listener;
	}
	public void onClick( DialogInterface dialog, int which ) {
		if( listener != null ) {
			listener.onButtonClicked( which);
		}
	}
}
