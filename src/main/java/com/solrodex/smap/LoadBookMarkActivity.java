/*
 * Lists three bookmark slots, reconciles the locally stored bookmark array with the server copy,
 * and resumes the story from the slot the user taps. onCreate builds the slot labels from local
 * preferences and shows a loading dialog. onResume asks BookmarkApi for the server copy, and its
 * callback picks the winning array, stores it in ScenarioPreferences and rebuilds the labels.
 * Tapping a filled slot either confirms first or calls loadBookmark directly. loadBookmark copies
 * that slot's saved state into GlobalPreferences and starts a scenario download, whose listener
 * launches the scenario. The bookmarkExists array is shared state: buildBookmarkLabel writes it
 * and the click listeners read it.
 */
package com.solrodex.smap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodex.smap.api.BookmarkApi;
import com.solrodex.smap.api.BookmarkApiResult;
import com.solrodex.smap.api.BookmarkRegistApi;
import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.utils.BookmarkUtils;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.JsonParseUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ブックマークから物語を再開するクラス
 */
public class LoadBookMarkActivity extends BaseActivity {

    /**
     * Passed as the last argument of setViewLayout for the 308 by 85 info image;
     * bookmarkLabelPadding plays the same role for each 308 by 88 slot label.
     */
    private static final int[] bookmarkIconSizes = {6, 10, 6, 4};
    private static final int[] bookmarkLabelPadding = {6, 6, 6, 0};

    /**
     * Holds up to three slot entries at indexes 0 to 2, where a JSON null marks an empty slot; it
     * is replaced whenever the server copy wins in onResume.
     */
    JSONArray bookmarkData = null;
    private TextView slot1Text = null;
    private TextView slot2Text = null;
    private TextView slot3Text = null;
    /**
     * Indexed by slot minus one and rewritten every time buildBookmarkLabel runs; the click
     * listeners ignore taps on slots whose entry is false.
     */
    Boolean[] bookmarkExists = {false, false, false};
    ProgressDialog loadingDialog;
    /**
     * Static, so the guard spans every instance of this activity; it is set in loadBookmark and
     * cleared only when a download finishes, so at most one download runs at a time.
     */
    static boolean downloadInProgress = false;

    /**
     * Clears the guard before handing the download's message to startScenarioAndFinish; status and
     * type are not examined.
     */
    ScenarioDownloadApi.OnScenarioDownloadFinishedListener downloadListener = new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
        @Override
        public void onDownloadFinished(int status, String message, String type) {
            downloadInProgress = false;
            startScenarioAndFinish(message);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("bookmark_load_activity_layout"));
        setupHeaderBack("page_title_bookmark", null);

        ImageView bookmarkInfo = (ImageView) this.findViewById(getIdResource("iv_bookmark_info"));
        bookmarkInfo.setImageDrawable(ResourceHelper.getDrawable("x02_02_text"));
        setViewLayout(bookmarkInfo, 308, 85, bookmarkIconSizes);

        // getJSONObject can throw here; if it does, the slots after the failing one are left
        // without text or listeners, while the loading dialog below still appears because it sits
        // outside the try.
        try {
             bookmarkData = ScenarioPreferences.getInstance().getBookmarkArray();

            slot1Text = (TextView) this.findViewById(getIdResource("tv_bookmark1"));
            setViewLayout(slot1Text, 308, 88, bookmarkLabelPadding);
            // A null array, a JSON null entry, or an index past the end all yield null data,
            // because JSONArray.isNull is true for out-of-range indexes; for example, a two-entry
            // array shows slot 3 as empty.
            slot1Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(0)? bookmarkData.getJSONObject(0) : null, 1));
            slot1Text.setTextColor(getColorResource("bookmark_color"));
            slot1Text.setBackgroundResource(getDrawableResource("x02_02_btn_bookmark"));
            slot1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
            slot1Text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An empty slot ignores the tap; when setupHeader reports true, the load waits
                    // for the user to confirm in confirmOverwrite.
                    if(bookmarkExists[0]) {
                        if(setupHeader()) {
                            confirmOverwrite(0);
                            return;
                        }
                        loadBookmark(0);
                    }
                }
            });

            slot2Text = (TextView) this.findViewById(getIdResource("tv_bookmark2"));
            setViewLayout(slot2Text, 308, 88, bookmarkLabelPadding);
            slot2Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(1) ? bookmarkData.getJSONObject(1) : null, 2));
            slot2Text.setTextColor(getColorResource("bookmark_color"));
            slot2Text.setBackgroundResource(getDrawableResource("x02_02_btn_bookmark"));
            slot2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
            slot2Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bookmarkExists[1]) {
                        if(setupHeader()) {
                            confirmOverwrite(1);
                           return;
                        }
                        loadBookmark(1);
                    }
                }
            });

            slot3Text = (TextView) this.findViewById(getIdResource("tv_bookmark3"));
            setViewLayout(slot3Text, 308, 88, bookmarkLabelPadding);
            slot3Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(2) ? bookmarkData.getJSONObject(2) : null, 3));
            slot3Text.setTextColor(getColorResource("bookmark_color"));
            slot3Text.setBackgroundResource(getDrawableResource("x02_02_btn_bookmark"));
            slot3Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
            slot3Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bookmarkExists[2]) {
                        if(setupHeader()) {
                            confirmOverwrite(2);
                            return;
                        }
                        loadBookmark(2);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Not cancelable, so it stays up until onPause or the bookmark callback in onResume
        // dismisses it; both null the field so the other path skips it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(ResourceHelper.getString("loading_message"));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-read so the comparison below uses the array currently stored in preferences rather
        // than the one read in onCreate.
        bookmarkData = ScenarioPreferences.getInstance().getBookmarkArray();
        
        BookmarkApi bookmarkApi = new BookmarkApi(this);
        bookmarkApi.loadBookmarks(new BookmarkApi.OnBookmarkLoadFinishedListener() {
            @Override
            public void onLoaded(BookmarkApiResult result) {
            
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                final ScenarioPreferences sharedPrefs = ScenarioPreferences.getInstance();

                // Local copy counts as empty when it is null, has zero length, or holds only JSON
                // nulls; if the server copy is empty too, nothing changes, otherwise the server
                // array, term id and date are adopted and the labels are rebuilt.
                if(bookmarkData == null || bookmarkData.length() == 0 || isEmptyBookmarkArray(bookmarkData)) {
                    if(result == null || result.getBookmarks() == null || result.getBookmarks().length() == 0 || isEmptyBookmarkArray(result.getBookmarks())) {
                        return;
                    } else {
                        sharedPrefs.setBookmarkArray(result.getBookmarks());
                        sharedPrefs.setBookmarkTermId(result.getTermId());
                        sharedPrefs.setBookmarkDate(String.valueOf(result.getBookmarkDate()));
                        bookmarkData = result.getBookmarks();
                        setupMypageButton();
                        return;
                    }
                } else if(result == null || result.getBookmarks() == null || result.getBookmarks().length() == 0 || isEmptyBookmarkArray(result.getBookmarks())) {
                    long registTime = System.currentTimeMillis();
                    new BookmarkRegistApi(LoadBookMarkActivity.this).registBookmarks(null, bookmarkData, String.valueOf(registTime));
                    sharedPrefs.setBookmarkTermId(appBean.getTermId());
                    sharedPrefs.setBookmarkArray(bookmarkData);
                    sharedPrefs.setBookmarkDate(String.valueOf(registTime));
                    setupMypageButton();
                    return;
                } else if(!sharedPrefs.getBookmarkTermId().equals(result.getTermId()) || Long.parseLong(sharedPrefs.getBookmarkDate()) < result.getBookmarkDate()) {

                    String message = null;
                    try {
                        // Each server slot becomes one line from BookmarkUtils.describeBookmark,
                        // labelled "1" to "3", with a null entry passed as null; on a
                        // JSONException the message is left null or partly built.
                        JSONObject clientSlot1Data = result.getBookmarks().isNull(0) ? null : result.getBookmarks().getJSONObject(0);
                        JSONObject clientSlot2Data = result.getBookmarks().isNull(1) ? null : result.getBookmarks().getJSONObject(1);
                        JSONObject clientSlot3Data = result.getBookmarks().isNull(2) ? null : result.getBookmarks().getJSONObject(2);
                        message = BookmarkUtils.describeBookmark(clientSlot1Data, "1");
                        message += "\n";
                        message += BookmarkUtils.describeBookmark(clientSlot2Data, "2");
                        message += "\n";
                        message += BookmarkUtils.describeBookmark(clientSlot3Data, "3");
                        message += "\n";

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                
                
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadBookMarkActivity.this);
                    builder.setTitle("Another Device's Save Detected");
                    builder.setMessage("Server Saved Bookmarks are Following.\n\n");
                    builder.setMessage(message);
                    // Keeping local data repeats the upload path above: register the local array
                    // with the current time and store that time and this device's term id.
                    builder.setPositiveButton("LOCAL DATA", new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            long registTime = System.currentTimeMillis();
                            // The time passed to registBookmarks is reused as the local date just
                            // below, so a later resume on this device finds the two dates equal.
                            new BookmarkRegistApi(LoadBookMarkActivity.this).registBookmarks(null, bookmarkData, String.valueOf(registTime));
                            ScenarioPreferences.getInstance().setBookmarkTermId(appBean.getTermId());
                            ScenarioPreferences.getInstance().setBookmarkArray(bookmarkData);
                            ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(registTime));
                            setupMypageButton();
                            return;
                        }
                    });
                    // Taking server data repeats the adoption path above: the server array, term
                    // id and date replace the local values before the labels are rebuilt.
                    builder.setNegativeButton("SERVER DATA", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bookmarkData = result.getBookmarks();
                            sharedPrefs.setBookmarkArray(bookmarkData);
                            sharedPrefs.setBookmarkTermId(result.getTermId());
                            sharedPrefs.setBookmarkDate(String.valueOf(result.getBookmarkDate()));
                            setupMypageButton();
                            return;
                        }
                    });

                    builder.show();
                } else {
                    setupMypageButton();
                    return;
                }
            }
        });
    }

    /**
     * Returns the resume-story flag, which loadBookmark sets to true; the click listeners use it
     * to choose between a confirmation dialog and a direct load.
     */
    final boolean setupHeader() {
        return Option.getInstance().isResumeStory();
    }

    /**
     * Rebuilds all three labels from the current bookmarkData, which also refreshes bookmarkExists
     * for each slot; a JSONException stops the labels that follow it from updating.
     */
    final void setupMypageButton() {
        try {
            slot1Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(0) ? bookmarkData.getJSONObject(0) : null, 1));
            slot2Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(1) ? bookmarkData.getJSONObject(1) : null, 2));
            slot3Text.setText(buildBookmarkLabel(bookmarkData != null && !bookmarkData.isNull(2) ? bookmarkData.getJSONObject(2) : null, 3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the format resource with four values: slot number, character name, chapter title and
     * chapter-number text. With null data, the name and chapter text stay empty and the "no
     * bookmark" string takes the title's place.
     */
    private String buildBookmarkLabel(JSONObject data, int slot) {
        String format = ResourceHelper.getString("text_format_bookmark_label");
        String characterName = "";
        String chapterName = "";
        String characterIcon = "";
        if(data != null) {
            characterName = data.optString("NOW_ADV_CHARACTER");
            if(isMcwTypeSet()) {
                // Strips the character name and one space from the title; for example, character
                // "Ren" and title "Ren Night" give "Night".
                chapterName = data.optString(ScenarioConstants.chapterTitleKey).replace(characterName + " ", "");
            } else {
                chapterName = data.optString(ScenarioConstants.chapterTitleKey);
            }

            // Chapter number "0" gets no chapter text; a missing key gives "", which is not "0",
            // so the format is filled with an empty number.
            if(!data.optString(ScenarioConstants.chapterNoKey).equals("0")) {
                characterIcon = String.format(ResourceHelper.getString("text_format_bookmark_chapter"), data.optString(ScenarioConstants.chapterNoKey));
            }
            bookmarkExists[slot-1] = true;
        } else {
            chapterName = ResourceHelper.getString("text_label_bookmark_no_bookmark");
            bookmarkExists[slot-1] = false;

        }

        // A filled slot without chapter text also drops the character name unless
        // isPrologueCharaDisplay is true.
        if(data != null && "".equals(characterIcon) && !isPrologueCharaDisplay()) {
            return String.format(format, slot, "", chapterName, characterIcon);
        } else {
            return String.format(format, slot, characterName, chapterName, characterIcon);
        }

    }

    /**
     * True when every entry is a JSON null, and also for a zero-length array, since the loop never
     * runs.
     */
    private boolean isEmptyBookmarkArray(JSONArray bookmarks) {
        boolean allSlotsUnused = true;
        for(int slotIndex = 0; slotIndex < bookmarks.length(); slotIndex++) {
            if(!bookmarks.isNull(slotIndex)) {
                allSlotsUnused = false;
                break;
            }
        }
        return allSlotsUnused;
    }

    /**
     * Marking the slot false first makes further taps on it do nothing until a label rebuild sets
     * it again. The array is re-read from preferences rather than taken from the field.
     */
    private void loadBookmark(int slot) {
        bookmarkExists[slot] = false;

        final GlobalPreferences defaultPrefs = GlobalPreferences.getInstance();
        final ScenarioPreferences advPrefs = ScenarioPreferences.getInstance();
        bookmarkData = advPrefs.getBookmarkArray();
        if(bookmarkData != null) {
            // This local shadows the field; from here on, bookmarkData means the chosen slot's
            // object and this.bookmarkData the whole array.
            JSONObject bookmarkData = JsonParseUtils.optJsonObjectAt(this.bookmarkData, slot);
            String[] chapterDataKeys = {
                "NOW_ADV_CHARACTER", ScenarioConstants.chapterTitleKey, ScenarioConstants.chapterNoKey
            };
            for(int index = 0; index < chapterDataKeys.length; index++) {
                // Each value is stored in GlobalPreferences under the same key it had in the
                // bookmark object.
                defaultPrefs.putDefaultString(chapterDataKeys[index], JsonParseUtils.optString(bookmarkData, chapterDataKeys[index]));
            }

            String[] scenarioFileKeys = {
                    ScenarioConstants.nowDbFileNameKey, ScenarioConstants.nowDbFilePathKey, ScenarioConstants.nowAdvFileNameKey,
                    ScenarioConstants.nowAdvReadLineKey, ScenarioConstants.colorBackgroundKey, ScenarioConstants.winVisibleKey,
                    ScenarioConstants.winNameKey, ScenarioConstants.winTypeKey, ScenarioConstants.isSelectFlagKey,
                    ScenarioConstants.selectEndLineKey, ScenarioConstants.winTextKey, ScenarioConstants.historyTextKey
                };
            for(int index = 0; index < scenarioFileKeys.length; index++) {
                defaultPrefs.putDefaultString(scenarioFileKeys[index], JsonParseUtils.optString(bookmarkData, scenarioFileKeys[index]));
            }

            String[] mailPrefsKeys = {
                "pref_key_mail_acquisition_screen", "pref_key_mail_auth_code",
                "pref_key_mail_id", "pref_key_mail_character_id",
                "pref_key_mail_scenairo_id", "pref_key_mail_adv_name",
                "pref_key_mail_title", "pref_key_mail_recive_time",
                "pref_key_mail_send_name"
            };
            for(int index = 0; index < mailPrefsKeys.length; index++) {
                defaultPrefs.putDefaultString(mailPrefsKeys[index], JsonParseUtils.optString(bookmarkData, mailPrefsKeys[index]));
            }

            // The layer_count resource must hold an integer, or parseInt throws. The four key
            // lists are built for that count and read in parallel, with the source list's size
            // bounding the loop.
            int layerCount = Integer.parseInt(ResourceHelper.getString("layer_count"));
            List<String> layerSrcKeys = ScenarioConstants.buildSrcKeys(layerCount);
            List<String> layerFlipKeys = ScenarioConstants.buildFlipKeys(layerCount);
            List<String> layerXKeys = ScenarioConstants.buildXKeys(layerCount);
            List<String> layerYKeys = ScenarioConstants.buildYKeys(layerCount);
            for(int index = 0; index < layerSrcKeys.size(); index++) {
                defaultPrefs.putDefaultString(layerSrcKeys.get(index), JsonParseUtils.optString(bookmarkData, layerSrcKeys.get(index)));
                defaultPrefs.putDefaultString(layerXKeys.get(index), JsonParseUtils.optString(bookmarkData, layerXKeys.get(index)));
                defaultPrefs.putDefaultString(layerYKeys.get(index), JsonParseUtils.optString(bookmarkData, layerYKeys.get(index)));
                defaultPrefs.putDefaultString(layerFlipKeys.get(index), JsonParseUtils.optString(bookmarkData, layerFlipKeys.get(index)));
            }

            // Sound state is restored only when sound is on; the five key arrays are indexed in
            // parallel up to the length of soundSrcKeys.
            if(isSoundTypeOn()) {
                for(int index = 0; index < ScenarioConstants.soundSrcKeys.length; index++) {
                    defaultPrefs.putDefaultString(ScenarioConstants.soundSrcKeys[index], JsonParseUtils.optString(bookmarkData, ScenarioConstants.soundSrcKeys[index]));
                    defaultPrefs.putDefaultString(ScenarioConstants.soundVolumeKeys[index], JsonParseUtils.optString(bookmarkData, ScenarioConstants.soundVolumeKeys[index]));
                    defaultPrefs.putDefaultString(ScenarioConstants.soundLoopKeys[index], JsonParseUtils.optString(bookmarkData, ScenarioConstants.soundLoopKeys[index]));
                    defaultPrefs.putDefaultString(ScenarioConstants.soundWaitKeys[index], JsonParseUtils.optString(bookmarkData, ScenarioConstants.soundWaitKeys[index]));
                    defaultPrefs.putDefaultString(ScenarioConstants.soundChannelKeys[index], JsonParseUtils.optString(bookmarkData, ScenarioConstants.soundChannelKeys[index]));
                }
            }

            try {
                // The nested object is stored as JSON text; when it is missing or not an object,
                // an empty string is written so a value from an earlier load is replaced.
                JSONObject expParams = bookmarkData.getJSONObject("exp_params");
                defaultPrefs.putDefaultString("exp_params",expParams.toString());

            } catch (JSONException e) {
                defaultPrefs.putDefaultString("exp_params","");
            }

            try {
                // Same handling as exp_params: stored as JSON text, or as an empty string when
                // absent.
                JSONObject autoSave = bookmarkData.getJSONObject("pref_key_auto_save");
                defaultPrefs.putDefaultString("pref_key_auto_save", autoSave.toString());
            } catch (JSONException e) {
                defaultPrefs.putDefaultString("pref_key_auto_save", "");
            }
            // Set before the download, so that after this load, taps on filled slots go through
            // confirmOverwrite.
            Option.getInstance().setResumeStory(true);

            // When a download is already running, the preferences above are still overwritten but
            // no second download starts.
            if(!downloadInProgress) {
                downloadInProgress = true;
                // The download uses the database file name that was just copied from the bookmark
                // into GlobalPreferences.
                new ScenarioDownloadApi(this, downloadListener).download(defaultPrefs.getDefaultString(ScenarioConstants.nowDbFileNameKey));
            }
            return;
        }
    }

    /**
     * Cancel does nothing; OK runs loadBookmark with the captured slot index, which is 0-based
     * like the click listeners' indexes.
     */
    private void confirmOverwrite(int slot) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle(ResourceHelper.getString("dialog_msg_bookmark_comfirm"));
        confirmDialog.setMessage(ResourceHelper.getString("dialog_msg_bookmark_dispose"));
        confirmDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int chapterIndex) {
            }
        });
        confirmDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                loadBookmark(slot);
            }
        });
        confirmDialog.create().show();
    }
}
