/*
 * Builds a one-line label for a saved bookmark and keeps tag lists in GlobalPreferences: one
 * global list under "tagList", and one list per scenario under "tagList_" plus the scenario name.
 * addTagToScenario first passes the tag to addTag, then adds it to the scenario's list. Each add
 * loads the stored string, splits it, skips the tag if it is already present, and otherwise writes
 * the whole list back. Loading drops blank entries and saving puts a comma after every tag, so the
 * tags "a" and "b" are stored as "a,b,".
 */
package com.solrodex.smap.utils;

import android.content.Context;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.constants.ScenarioConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栞用ユーティリティ
 */
public class BookmarkUtils {

    /**
     * @param bookmark 栞データ
     * @param idx 栞番号
     * @return 説明用文字列
     */
    public static String describeBookmark(JSONObject bookmark, String idx) {
        // Every return path starts with this prefix, so the label names the index even when it
        // reports no bookmark.
        String word = "BookMark " + idx + " : ";
        String fix = "";
        Context context = GlobalPreferences.getInstance().getContext();
        // Without a context the flags and the format string can't be read, so the label falls back
        // to "No Bookmark".
        if (context == null) {
            return word + "No Bookmark";
        }
        try {
            if (bookmark == null) {
                return word + "No Bookmark";
            }
            String nowchara = bookmark.getString("NOW_ADV_CHARACTER");
            String text = "";
            if (BaseActivity.isMcwEnabled(context)) {
                // With the MCW flag on, the character name and a following space are removed from
                // the title, so the character "Alice" and the title "Alice Chapter" give
                // "Chapter".
                text = bookmark.getString(ScenarioConstants.chapterTitleKey).replace(nowchara + " ", "");
            } else {
                text = bookmark.getString(ScenarioConstants.chapterTitleKey);
            }

            // A chapter number of "0" leaves fix empty and leads to the branch below; any other
            // number is inserted into the configured text_format_bookmark_chapter format.
            if (!bookmark.getString(ScenarioConstants.chapterNoKey).equals("0")) {
                fix = String.format(SgpConfig.getInstance(context).getString("text_format_bookmark_chapter"),
                                    bookmark.getString(ScenarioConstants.chapterNoKey));
            }

            // Without a chapter suffix the character name is shown only when the prologue flag is
            // on; with a suffix it always comes before the title.
            if (fix.equals("")) {
                if (BaseActivity.isPrologueCharaDisplayEnabled(context)) {
                    word += nowchara + " " + text;
                } else {
                    word += text;
                }
            } else {
                word += nowchara + " " + text + " " + fix;
            }

        } catch (JSONException e) {
            // A missing key makes getString throw, so the whole label falls back to "No Bookmark"
            // rather than showing part of it.
            return word + "No Bookmark";
        }

        return word;
    }

    /**
     * タグのリストを取得
     * @return タグリスト
     */
    private static ArrayList<String> loadTagList() {
        String dt = GlobalPreferences.getInstance().getDefaultString("tagList");
        // split discards trailing empty strings, so the trailing comma adds no entry;
        // whitespace-only entries are skipped, and other entries are kept untrimmed.
        String[] ts = dt.split(",");
        ArrayList<String> tl = new ArrayList<String>();

        for (int i = 0; i < ts.length; i++) {
            if(!"".equals(ts[i].trim())) {
                tl.add(ts[i]);
            }
        }

        return tl;
    }

    /**
     * 指定されたタグをグローバル設定用のタグリストに登録する
     * @param tag タグ
     */
    public static void addTag(String tag) {
        ArrayList<String> tl = loadTagList();
        boolean f = false;

        // すでに同じタグがあるかチェック
        for (int i = 0; i < tl.size(); i++) {
            // The comparison is exact and case-sensitive, so "Tag" and "tag" are stored as
            // separate entries.
            if (tag.equals(tl.get(i))) {
                f = true;
                break;
            }
        }

        if (f) { // 同じものがあるので何もしない
            return;
        } else { // なかった場合はタグを追加
            tl.add(tag);
            saveTagList(tl);
        }
    }

    /**
     * シナリオ別用の情報へも同じタグの登録をする
     * @param scenarioName シナリオ名
     * @param tag タグ
     */
    public static void addTagToScenario(String scenarioName, String tag) {
        // The tag goes into the global list first, even when the scenario already has it.
        addTag(tag);

        ArrayList<String> tl = loadScenarioTags(scenarioName);
        boolean f = false;

        // すでに同じタグがあるかチェック
        for (int i = 0; i < tl.size(); i++) {
            if (tag.equals(tl.get(i))) {
                f = true;
                break;
            }
        }

        if (f) { // 同じものがあるので何もしない
            return;
        } else { // なかった場合はタグを追加
            tl.add(tag);
            saveScenarioTags(scenarioName, tl);
        }
    }

    /**
     * 指定されたシナリオ用のタグをグローバル設定に保存する
     * @param scenario シナリオ名
     * @param tags タグのリスト
     */
    private static void saveScenarioTags(String scenario, ArrayList<String> tags) {
        GlobalPreferences gp = GlobalPreferences.getInstance();
        String tl = "";

        for (int i = 0; i < tags.size(); i++) {
            // Each tag is followed by the comma that loadScenarioTags splits on; an empty list is
            // saved as an empty string.
            tl += tags.get(i) + ",";
        }

        gp.putDefaultString(String.format("tagList_%s", scenario), tl);
    }

    /**
     * グローバル設定上のタグのリストを保存する
     * @param tags タグのリスト
     */
    private static void saveTagList(ArrayList<String> tags) {
        GlobalPreferences gp = GlobalPreferences.getInstance();
        String tl = "";

        for (int i = 0; i < tags.size(); i++) {
            tl += tags.get(i) + ",";
        }

        gp.putDefaultString("tagList", tl);
    }

    /**
     * グローバル設定上の指定シナリオのタグリストを返す
     * @param scenario シナリオ名
     */
    private static ArrayList<String> loadScenarioTags(String scenario) {
        // This key is built the same way as in saveScenarioTags, so loading reads back what was
        // saved for that scenario.
        String dt = GlobalPreferences.getInstance().getDefaultString(String.format("tagList_%s", scenario));
        String[] ts = dt.split(",");
        ArrayList<String> tl = new ArrayList<String>();

        for (int i = 0; i < ts.length; i++) {
            if(!"".equals(ts[i].trim())) {
                tl.add(ts[i]);
            }
        }

        return tl;
    }
}
