package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure11 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure11(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
