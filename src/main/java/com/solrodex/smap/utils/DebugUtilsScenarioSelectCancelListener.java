package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsScenarioSelectCancelListener implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsScenarioSelectCancelListener(DebugUtils utils) {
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
