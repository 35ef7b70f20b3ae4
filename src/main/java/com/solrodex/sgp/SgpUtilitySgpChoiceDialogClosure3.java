package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtilitySgpChoiceDialogClosure3 implements DialogInterface.OnClickListener {
	private SgpUtility.onChoiceDialogFinishedListener listener;
	SgpUtility.SgpChoiceDialog dialog = null;
	public void onClick( DialogInterface di, int which ) {
		if( listener != null ) {
			listener.onChoiceSelected( dialog.choiceValue );
		}
		di.cancel();
	}
}
