package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure12 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure12(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
