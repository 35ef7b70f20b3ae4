/*
 * Item click listener that hands the clicked row's full text to DebugUtils.playScenario; the cast
 * requires each row view to be a TextView.
 */
package com.solrodex.smap.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * シナリオ選択リスナーセット
 */
class DebugUtilsPlayScenarioClickListener implements AdapterView.OnItemClickListener {

    final DebugUtils debugUtils;

    DebugUtilsPlayScenarioClickListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView tv = (TextView) view;
        String text = tv.getText().toString();
        debugUtils.playScenario(text);
    }

}
