package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsScenarioPlayCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsScenarioPlayCancelListener(DebugUtils utils) {
        debugUtils = utils;
    }

    /**
     * Closes the panel through the shared DebugUtils; the clicked view is not read.
     */
    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
