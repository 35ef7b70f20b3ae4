package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure13 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure13(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
