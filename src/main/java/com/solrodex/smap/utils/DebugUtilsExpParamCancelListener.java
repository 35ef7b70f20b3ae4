/*
 * Click listener that only hides the DebugUtils pain panel it was given.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsExpParamCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsExpParamCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
