/*
 * Confirm button handler: gives the dialog's current choiceValue, as set by the item or adapter
 * click handlers, to the listener if one exists, then cancels the dialog either way.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtilitySgpChoiceDialogConfirmListener implements DialogInterface.OnClickListener {
	private SgpUtility.onChoiceDialogFinishedListener listener;
	SgpUtility.SgpChoiceDialog dialog = null;
	SgpUtilitySgpChoiceDialogConfirmListener( SgpUtility.SgpChoiceDialog dialog, SgpUtility.onChoiceDialogFinishedListener listener ) {
		this.dialog = dialog;
		this.listener = listener;
	}
	public void onClick( DialogInterface di, int which ) {
		if( listener != null ) {
			listener.onChoiceSelected( dialog.choiceValue );
		}
		di.cancel();
	}
}
