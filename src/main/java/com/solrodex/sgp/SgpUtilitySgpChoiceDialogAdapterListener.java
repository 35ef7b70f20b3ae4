/*
 * Records the picked row of an adapter-backed choice dialog: the clicked position's item is read
 * from the ListAdapter as a string map, and its "item" value becomes the dialog's choiceValue; a
 * null item leaves the previous value.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import java.util.Map;

/**
 * ListAdapterを使ったダイアログの項目選択
 */
class SgpUtilitySgpChoiceDialogAdapterListener implements DialogInterface.OnClickListener {
	SgpUtility.SgpChoiceDialog dialog = null;
	private ListAdapter adapter;
	SgpUtilitySgpChoiceDialogAdapterListener( SgpUtility.SgpChoiceDialog dialog, ListAdapter adapter ) {
		this.dialog = dialog;
		this.adapter = adapter;
	}
	public void onClick( DialogInterface di, int which ) {
		@SuppressWarnings("unchecked")
		Map<String, String> item = ( Map<String, String> )adapter.getItem( which );
		if( item != null ) {
			dialog.choiceValue = item.get("item");
		}
	}
}
