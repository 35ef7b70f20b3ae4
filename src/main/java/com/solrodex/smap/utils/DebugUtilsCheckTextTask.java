/*
 * Scans scenario text in the background and builds a report in CheckText's shared accumulatedText.
 * After each step it posts message 100 so the handler redraws. Prologue files from FileUtils go
 * ahead of the collected scenario paths. For each file, every id under advList gets its name
 * keywords replaced with the player's names and is split into lines by CheckText; each line that
 * exceedsLineLimit is reported. An exception ends the scan and is only printed, after which
 * onPostExecute still redraws and re-enables the button.
 */
package com.solrodex.smap.utils;

import android.os.AsyncTask;

import com.solrodex.smap.scenario.Option;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * テキストチェックの非同期処理
 */
class DebugUtilsCheckTextTask extends AsyncTask<Void, Void, Void> {

    final DebugUtils.CheckText checkText;

    DebugUtilsCheckTextTask(DebugUtils.CheckText text) {
        super();
        checkText = text;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            checkText.accumulatedText = "Start checkText\n";
            checkText.accumulatedText += "---------------------------\n";
            checkText.accumulatedText += "FirstName : " + Option.getInstance().getFirstName() + "\n";
            checkText.accumulatedText += "LastName  : " + Option.getInstance().getLastName() + "\n";
            checkText.accumulatedText += "---------------------------\n";
            // The handler reads accumulatedText when the message arrives, so the drawn text may
            // already include later appends.
            checkText.handler.sendEmptyMessageDelayed(100, 0);

            List<String> scenarioList = checkText.debugUtils.collectScenarioPaths();

            String prologueString = checkText.debugUtils.activity.getFilesDir() + "/prologue/";
            String[] prologueList = FileUtils.getPrologueIds(checkText.debugUtils.activity);
            if (prologueList != null) {
                for (int i = 0; i < prologueList.length; i++) {
                    // Inserting each at index 0 puts the prologues first in reverse order: ids [a,
                    // b] end up as b, a ahead of the other paths.
                    scenarioList.add(0, prologueString + prologueList[i]);
                }
            }
            for (String scenarioPath : scenarioList) {
                checkText.accumulatedText += "===========================\n";
                checkText.accumulatedText += new File(scenarioPath).getName() + "\n";
                checkText.accumulatedText += "===========================\n";
                checkText.handler.sendEmptyMessageDelayed(100, 0);

                Map<String, Object> scenarioData = checkText.loadScenarioData(scenarioPath);
                // A file without advList gets its header in the report but no checks.
                List<String> advList = (List<String>) scenarioData.get("advList");

                if (advList != null) {
                    for (String advId : advList) {
                        checkText.accumulatedText += "check " + advId;
                        checkText.handler.sendEmptyMessageDelayed(100, 0);

                        String scenarioContent = (String) scenarioData.get(advId);
                        // quoteReplacement keeps a "$" or backslash in a player's name from being
                        // read as a group reference.
                        scenarioContent = scenarioContent.replaceAll(
                                "<KEYWORD KEYWORD=\"FIRST_NAME\">", Matcher.quoteReplacement(Option.getInstance().getFirstName()));
                        scenarioContent = scenarioContent.replaceAll(
                                "<KEYWORD KEYWORD=\"LAST_NAME\">", Matcher.quoteReplacement(Option.getInstance().getLastName()));

                        // Ensures the ERROR marker appears once per id, followed by every
                        // over-long line with its label.
                        boolean hasError = false;
                        List<String> scenarioLines = checkText.extractLines(scenarioContent);
                        for (String line : scenarioLines) {
                            if (checkText.exceedsLineLimit(line)) {
                                if (!hasError) {
                                    checkText.accumulatedText += " ERROR. \n";
                                }
                                checkText.accumulatedText += "\n 4行超え:\n" + line + "\n\n";
                                checkText.handler.sendEmptyMessageDelayed(100, 0);
                                hasError = true;
                            }
                        }

                        if (!hasError) {
                            // "check " + id was written without a newline, so OK or ERROR
                            // completes that same line.
                            checkText.accumulatedText += " OK. \n";
                            checkText.handler.sendEmptyMessageDelayed(100, 0);
                        }
                    }
                }
            }

            checkText.accumulatedText += "===========================\n";
            checkText.accumulatedText += "End checkText\n";
            checkText.handler.sendEmptyMessageDelayed(100, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A final redraw ensures the view shows all text, including what was added before an
        // exception.
        checkText.handler.sendEmptyMessageDelayed(100, 0);
        if (checkText.startButton != null) {
            checkText.startButton.setEnabled(true);
        }

    }

}
