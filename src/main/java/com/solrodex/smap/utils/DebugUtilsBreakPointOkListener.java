/*
 * Click listener that saves the tag field's current text as the debug break point text in
 * GlobalPreferences, then hides the DebugUtils pain panel.
 */
package com.solrodex.smap.utils;

import android.view.View;
import android.widget.EditText;

class DebugUtilsBreakPointOkListener implements View.OnClickListener {

    final DebugUtils debugUtils;
    private final EditText tagEdit;

    DebugUtilsBreakPointOkListener(DebugUtils utils, EditText tEdit) {
        debugUtils = utils;
        tagEdit = tEdit;
    }

    @Override
    public void onClick(View v) {
        String str = tagEdit.getText().toString();
        GlobalPreferences.getInstance().setDebugBreakPointText(str);
        debugUtils.hidePainPanel();
    }

}
