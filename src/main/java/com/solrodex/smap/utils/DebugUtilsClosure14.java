package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure14 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure14(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
