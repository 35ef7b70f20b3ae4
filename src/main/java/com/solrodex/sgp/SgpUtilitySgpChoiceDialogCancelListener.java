/*
 * Cancel button handler that just cancels the dialog it was clicked in.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtilitySgpChoiceDialogCancelListener implements DialogInterface.OnClickListener {
	public void onClick( DialogInterface di, int which ) {
		di.cancel();
	}
}
