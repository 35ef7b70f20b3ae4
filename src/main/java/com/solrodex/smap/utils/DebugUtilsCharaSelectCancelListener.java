/*
 * Click listener whose single action is hidePainPanel on the DebugUtils it holds.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsCharaSelectCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsCharaSelectCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
