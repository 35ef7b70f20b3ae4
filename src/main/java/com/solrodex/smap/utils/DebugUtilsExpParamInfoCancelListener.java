/*
 * Click listener that simply calls hidePainPanel on the stored DebugUtils.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsExpParamInfoCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsExpParamInfoCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
