package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure10 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure10(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
