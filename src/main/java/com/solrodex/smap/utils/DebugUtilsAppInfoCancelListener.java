/*
 * Click listener whose only action is calling hidePainPanel on the DebugUtils instance it was
 * built with.
 */
package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsAppInfoCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsAppInfoCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
