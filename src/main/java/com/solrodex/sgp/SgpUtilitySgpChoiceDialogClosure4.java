package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtilitySgpChoiceDialogClosure4 implements DialogInterface.OnClickListener {
	public void onClick( DialogInterface di, int which ) {
		di.cancel();
	}
}
