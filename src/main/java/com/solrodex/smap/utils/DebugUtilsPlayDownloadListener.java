/*
 * Download callback that acts only when scenario data arrived. It saves DebugUtils' scenarioName
 * as the current ADV file name and sets the play flag in GlobalPreferences. It then starts the
 * scenario on the activity, clears scenarioName and closes DebugUtils.
 */
package com.solrodex.smap.utils;

import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.constants.ScenarioConstants;

/**
 * 再生フラグセット
 */
class DebugUtilsPlayDownloadListener implements ScenarioDownloadApi.OnScenarioDownloadFinishedListener {

    final DebugUtils debugUtils;

    DebugUtilsPlayDownloadListener(DebugUtils utils) {
        debugUtils = utils;
    }

    @Override
    public void onDownloadFinished(int code, String scenarioData, String fileName) {
        if (scenarioData != null) {
            GlobalPreferences gp = GlobalPreferences.getInstance();
            gp.putDefaultString(ScenarioConstants.nowAdvFileNameKey, debugUtils.scenarioName);
            gp.putDefaultString(ScenarioConstants.PLAY_FLAG, "true");
            debugUtils.activity.startScenarioFile(scenarioData);
            debugUtils.scenarioName = null;
            debugUtils.close();
        }

    }

}
