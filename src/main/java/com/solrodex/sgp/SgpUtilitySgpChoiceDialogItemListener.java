/*
 * Records a tap in a plain list choice dialog by storing the tapped item's text as choiceValue;
 * positions outside the items array, such as negative button codes, are ignored.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

/**
 * リスト形式ダイアログの項目選択
 */
class SgpUtilitySgpChoiceDialogItemListener implements DialogInterface.OnClickListener {
	SgpUtility.SgpChoiceDialog dialog = null;
	private CharSequence[] items;
	SgpUtilitySgpChoiceDialogItemListener( SgpUtility.SgpChoiceDialog dialog, CharSequence[] items ) {
		this.dialog = dialog;
		this.items = items;
	}
	public void onClick( DialogInterface di, int which ) {
		if( ( which >= 0 ) && ( which < items.length ) ) {
			dialog.choiceValue = items[ which ].toString();
		}
	}
}
