package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure7 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure7(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
