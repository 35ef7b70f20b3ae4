package com.solrodex.smap.utils;

import android.view.View;

class DebugUtilsClosure8 implements View.OnClickListener {

    final DebugUtils debugUtils;

    DebugUtilsClosure8(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onClick(View v) {
        debugUtils.hidePainPanel();
    }

}
