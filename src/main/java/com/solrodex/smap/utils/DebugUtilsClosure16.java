package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure16 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure16(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
