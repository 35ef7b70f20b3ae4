/*
 * Spinner selection listener that opens a parameter dialog for any entry except position 0. The
 * dialog has a key field and a numeric value field, prefilled from GlobalPreferences.getExpParam
 * for the selected name. OK stores the pair with putExpParam, logs it, adds the key as a tag to
 * the scenario named by the nowDbFileNameKey default, and hides the pain panel. Cancel closes the
 * dialog and sets the spinner back to position 0.
 */
package com.solrodex.smap.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrodex.smap.constants.ScenarioConstants;

/**
 * パラメータ設定 スピナー
 */
class DebugUtilsExpParamSpinnerListener implements AdapterView.OnItemSelectedListener {

    final DebugUtils debugUtils;
    private final Spinner spinner;

    DebugUtilsExpParamSpinnerListener(DebugUtils utils, Spinner spnr) {
        debugUtils = utils;
        spinner = spnr;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is skipped, so the reset to 0 done by Cancel does not reopen the dialog.
        if (position != 0) {

            // The child views use the application context, but the builder gets the activity
            // because a dialog needs an activity window.
            Context context = debugUtils.activity.getApplicationContext();
            String name = ((Spinner) parent).getSelectedItem().toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(debugUtils.activity);
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);

            TextView keys = new TextView(context);
            keys.setText("変数名");
            ll.addView(keys, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                           LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText key = new EditText(context);
            if (name != "新規追加") {
                key.setText(name);
                key.setEnabled(false);
            }
            key.setInputType(InputType.TYPE_CLASS_TEXT);
            ll.addView(key, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                          LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView values = new TextView(context);
            values.setText("値");
            ll.addView(values, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText value = new EditText(context);
            value.setText(GlobalPreferences.getInstance().getExpParam(name));
            // Numeric input limits the soft keyboard to digits, though the value is still stored
            // as a string.
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
            ll.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));

            builder.setView(ll);

            builder.setTitle("パラメータ設定");
            // パラメータ設定 スピナー・OK
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String keyStr = key.getText().toString();
                    String valueStr = value.getText().toString();

                    debugUtils.activity.logInfo("*****key : " + keyStr + " | value : " + valueStr);

                    GlobalPreferences.getInstance().putExpParam(keyStr, valueStr);

                    // The scenario name is read from the nowDbFileNameKey default when OK is
                    // pressed, not when the dialog opened.
                    BookmarkUtils.addTagToScenario(
                            GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowDbFileNameKey),
                            keyStr);
                    dialog.dismiss();
                    // Unlike Cancel, OK leaves the spinner on the chosen entry.
                    debugUtils.hidePainPanel();
                }
            });
            // パラメータ設定 スピナー・キャンセル
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Returning to 0 lets the same entry be picked again, since reselecting the
                    // current item does not fire onItemSelected.
                    spinner.setSelection(0);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
