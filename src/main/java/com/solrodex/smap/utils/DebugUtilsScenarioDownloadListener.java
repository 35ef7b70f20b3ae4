/*
 * Download callback that shows a message dialog when no scenario data came back. Otherwise it
 * hands the file name to DebugUtils.showScenarioPlay; the code and data are not used further.
 */
package com.solrodex.smap.utils;

import android.annotation.SuppressLint;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.ScenarioDownloadApi;

/**
 * シナリオ取得リスナーセット
 */
class DebugUtilsScenarioDownloadListener implements ScenarioDownloadApi.OnScenarioDownloadFinishedListener {

    final DebugUtils debugUtils;

    DebugUtilsScenarioDownloadListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    @SuppressLint("ShowToast")
    public void onDownloadFinished(int code, String scenarioData, String fileName) {
        // ダウンロードができなかった場合
        if (scenarioData == null) {
            SgpUtility.showMessageDialog(debugUtils.activity, "購入登録の確認をしてください");
            return;
        }
        debugUtils.showScenarioPlay(fileName);
    }

}
