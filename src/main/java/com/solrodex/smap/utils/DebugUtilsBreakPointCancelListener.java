/*
 * Click listener that does nothing but call hidePainPanel on the DebugUtils it received.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsBreakPointCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsBreakPointCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
