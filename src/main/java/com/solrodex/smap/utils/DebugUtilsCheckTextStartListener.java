/*
 * Click listener that disables the pressed button and starts a new DebugUtils.CheckText run. The
 * run is bound to the given text and scroll views and also gets the button.
 */
package com.solrodex.smap.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * シナリオチェックハンドラセット
 */
class DebugUtilsCheckTextStartListener implements View.OnClickListener {

    final DebugUtils debugUtils;
    private final TextView textView;
    private final ScrollView scrollView;

    DebugUtilsCheckTextStartListener(DebugUtils utils, TextView tView, ScrollView sView) {
        debugUtils = utils;
        textView = tView;
        scrollView = sView;
    }

    @Override
    public void onClick(View v) {
        // Disabled first so a second tap cannot start an overlapping run; the check task's
        // onPostExecute re-enables startButton.
        v.setEnabled(false);
        DebugUtils.CheckText check = debugUtils.new CheckText(textView, scrollView, (Button) v);
        check.start();
    }

}
