/*
 * Click listener that only calls hidePainPanel on its stored DebugUtils instance.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsCheckTextCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsCheckTextCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
