/*
 * Reconciles a BookmarkScene's local bookmark array with the copy returned by a server bookmark
 * load. If no local slot holds data and the server copy has data, the server array, term id and
 * date are stored in ScenarioPreferences and set on the scene. If local slots hold data and the
 * server copy is empty, the local array is uploaded through scene.saveBookmarks. If both hold data
 * and the stored term id differs, or the stored date is older than the server's, the server copy
 * is kept on the scene and a conflict dialog lists its three slots.
 */
package com.solrodex.smap.scenario.scene;

import com.solrodex.smap.api.BookmarkApi;
import com.solrodex.smap.api.BookmarkApiResult;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.utils.BookmarkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the scene's package-private bookmarks, savedBookmarks, savedResult and self
 * fields, and calls its isEmptyArray check.
 */
class BookmarkLoadListener implements BookmarkApi.OnBookmarkLoadFinishedListener {

    final BookmarkScene scene;

    BookmarkLoadListener(BookmarkScene scene) {
        this.scene = scene;
    }

    @Override
    public void onLoaded(BookmarkApiResult result) {
        // no local bookmarks: adopt the server copy if it has any
        if (scene.bookmarks == null || scene.bookmarks.length() == 0 || scene.isEmptyArray(scene.bookmarks)) {
            if (!(result.getBookmarks() == null || result.getBookmarks().length() == 0
                    || scene.isEmptyArray(result.getBookmarks()))) {
                if ((scene.bookmarks == null || scene.bookmarks.length() == 0 || scene.isEmptyArray(scene.bookmarks))
                        && (result.getBookmarks() != null && result.getBookmarks().length() != 0
                        && !scene.isEmptyArray(result.getBookmarks()))) {
                    // The term id and date are stored with the array so that the conflict test on
                    // a later load has values to compare against.
                    ScenarioPreferences.getInstance().setBookmarkArray(result.getBookmarks());
                    ScenarioPreferences.getInstance().setBookmarkTermId(result.getTermId());
                    ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(result.getBookmarkDate()));
                    scene.bookmarks = result.getBookmarks();
                }
            }
        } else {
            // local bookmarks exist: upload them, or ask when the server copy differs
            if ((result.getBookmarks() == null || result.getBookmarks().length() == 0
                    || scene.isEmptyArray(result.getBookmarks()))
                    && (scene.bookmarks != null && scene.bookmarks.length() != 0
                    && !scene.isEmptyArray(scene.bookmarks))) {
                // Only the local side has data, so it is uploaded. saveBookmarks stamps it with
                // the current time and stores that date, but it leaves the stored term id
                // unchanged.
                scene.saveBookmarks(scene.bookmarks);
            } else if (scene.bookmarks != null && scene.bookmarks.length() != 0
                    && !scene.isEmptyArray(scene.bookmarks)
                    && result.getBookmarks() != null
                    && result.getBookmarks().length() != 0
                    && !scene.isEmptyArray(result.getBookmarks())) {
                // Example: a stored date of "1000" and a server date of 2000 raise the dialog, as
                // does any term id mismatch. Long.parseLong throws NumberFormatException if the
                // stored date is not numeric.
                if (!ScenarioPreferences.getInstance().getBookmarkTermId().equals(result.getTermId())
                        || Long.parseLong(ScenarioPreferences.getInstance().getBookmarkDate())
                        < result.getBookmarkDate()) {
                    final JSONArray serverBookmarks = result.getBookmarks();
                    // These are held so that restoreSavedBookmarks can later copy the server
                    // array, term id and date into the scene and preferences.
                    scene.savedBookmarks = serverBookmarks;
                    scene.savedResult = result;

                    JSONObject bookmarkSlot1 = null;
                    JSONObject bookmarkSlot2 = null;
                    JSONObject bookmarkSlot3 = null;

                    String message = null;
                    // fill JSON Object by server bookmark data
                    try {
                        // JSONArray.isNull is true for a JSON null and for an index past the end,
                        // so a short or sparse server array leaves those slots null for
                        // describeBookmark.
                        if (!serverBookmarks.isNull(0))
                            bookmarkSlot1 = serverBookmarks.getJSONObject(0);
                        if (!serverBookmarks.isNull(1))
                            bookmarkSlot2 = serverBookmarks.getJSONObject(1);
                        if (!serverBookmarks.isNull(2))
                            bookmarkSlot3 = serverBookmarks.getJSONObject(2);

                        message = BookmarkUtils.describeBookmark(bookmarkSlot1, "1");
                        message += "\n";
                        message += BookmarkUtils.describeBookmark(bookmarkSlot2, "2");
                        message += "\n";
                        message += BookmarkUtils.describeBookmark(bookmarkSlot3, "3");
                        message += "\n";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    StartActivity activity = (StartActivity) StartActivity.setupHeader();
                    activity.showSaveConflictDialog(scene.self, message);
                }
            }
        }
    }
}
