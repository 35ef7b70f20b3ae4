/*
 * Serializable record for one still image inside a scenario, carrying its product and still
 * identifiers, chapter and still titles, commentary text and int flags for lock, unread state and
 * status. The image file name is held in encoded form and decoded only when getDecodedImageName is
 * called. isLocked and isRead turn the lock and unread flags into booleans by testing for zero,
 * and toString renders the fields for logging.
 */
package com.solrodex.smap.item;

import com.solrodex.smap.utils.StringUtils;

import java.io.Serializable;

/**
 * シナリオ内の静止画情報
 */
public final class ScenarioStillItem implements Serializable {

    private String scenarioProductId; // シナリオ課金商品ID
    /**
     * Set through setCharacterName; toString leaves it out.
     */
    private String characterName; // キャラクター名
    private String stillId; // 静止画ID
    private String chapterTitle; // 章タイトル
    private String stillTitle; // 静止画タイトル
    /**
     * setImageName stores its argument unchanged, so callers must pass the name already encoded.
     */
    private String imageName; // Base64エンコード済み静止画ファイル名
    private String lines; // 解説本文
    private String title; // シナリオタイトル
    /**
     * isLocked treats 0 as locked and any other value, for example 1, as released.
     */
    private int lockFlg; // 解放フラグ
    /**
     * isRead treats 0 as read and any other value as unread.
     */
    private int unReadFlg; // 未読フラグ
    private int status; // ステータス

    /**
     * シナリオ課金商品IDを取得します。
     *
     * @return シナリオ課金商品ID
     */
    public String getScenarioProductId() {
        return scenarioProductId;
    }

    /**
     * 解放フラグを設定します。
     *
     * @param lockFlg
     *            解放フラグ
     */
    public void setLockFlg(final int lockFlg) {
        this.lockFlg = lockFlg;
    }

    /**
     * シナリオ課金商品IDを設定します。
     *
     * @param scenarioProductId
     *            シナリオ課金商品ID
     */
    public void setScenarioProductId(final String scenarioProductId) {
        this.scenarioProductId = scenarioProductId;
    }

    /**
     * 静止画IDを取得します。
     *
     * @return 静止画ID
     */
    public String getStillId() {
        return stillId;
    }

    /**
     * 未読フラグを設定します。
     *
     * @param unReadFlg
     *            未読フラグ
     */
    public void setUnReadFlg(final int unReadFlg) {
        this.unReadFlg = unReadFlg;
    }

    /**
     * シナリオタイトルを設定します。
     *
     * @param title
     *            シナリオタイトル
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * 章タイトルを取得します。
     *
     * @return 章タイトル
     */
    public String getChapterTitle() {
        return chapterTitle;
    }

    /**
     * ステータスを設定します。
     *
     * @param status
     *            ステータス
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * 静止画IDを設定します。
     *
     * @param stillId
     *            静止画ID
     */
    public void setStillId(final String stillId) {
        this.stillId = stillId;
    }

    /**
     * 静止画タイトルを取得します。
     *
     * @return stillTitle
     */
    public String getStillTitle() {
        return stillTitle;
    }

    /**
     * 章タイトルを設定します。
     *
     * @param chapterTitle
     *            章タイトル
     */
    public void setChapterTitle(final String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    /**
     * 解説本文を取得します。
     *
     * @return 解説本文
     */
    public String getLines() {
        return lines;
    }

    /**
     * 静止画タイトルを設定します。
     *
     * @param stillTitle
     *            stillTitle
     */
    public void setStillTitle(final String stillTitle) {
        this.stillTitle = stillTitle;
    }

    /**
     * Base64エンコード済み静止画ファイル名をデコードし、静止画ファイル名を取得します。
     *
     * @return 静止画ファイル名
     */
    public String getDecodedImageName() {
        // Decodes through StringUtils.base64Decode on every call and stores nothing, so imageName
        // keeps its encoded value.
        return StringUtils.base64Decode(imageName);
    }

    /**
     * 解説本文を設定します。
     *
     * @param lines
     *            解説本文
     */
    public void setLines(final String lines) {
        this.lines = lines;
    }

    /**
     * 解放フラグを取得します。
     *
     * @return 解放フラグ
     */
    public int getLockFlg() {
        return lockFlg;
    }

    /**
     * 静止画ファイル名を設定します。
     *
     * @param imageName
     *            静止画ファイル名
     */
    public void setImageName(final String imageName) {
        this.imageName = imageName;
    }

    /**
     * 静止画が未解放か否かを返します。
     *
     * @return true:未解放の場合
     *         false:解放済みの場合
     */
    public boolean isLocked() {
        // A new instance holds lockFlg 0 and so reports locked until setLockFlg stores a non-zero
        // value.
        return lockFlg == 0;
    }

    /**
     * 未読フラグを取得します。
     *
     * @return 未読フラグ
     */
    public int getUnReadFlg() {
        return unReadFlg;
    }

    /**
     * 静止画が既読か否かを返します。
     *
     * @return true:既読の場合
     *         false:未読の場合
     */
    public boolean isRead() {
        // A new instance holds unReadFlg 0, so it reports read before any setter runs.
        return unReadFlg == 0;
    }

    /**
     * ステータスを取得します。
     *
     * @return ステータス
     */
    public int getStatus() {
        return status;
    }

    /**
     * Prints imageName in its encoded form and leaves out characterName; null fields appear as the
     * text null.
     */
    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("ScenarioStillItem [mScenarioProductId=");
        builder.append(scenarioProductId);
        builder.append(", mTitle=");
        builder.append(title);
        builder.append(", mStillId=");
        builder.append(stillId);
        builder.append(", mChapterTitle=");
        builder.append(chapterTitle);
        builder.append(", mStillTitle=");
        builder.append(stillTitle);
        builder.append(", mLines=");
        builder.append(lines);
        builder.append(", mImageName=");
        builder.append(imageName);
        builder.append(", mLockFlg=");
        builder.append(lockFlg);
        builder.append(", mUnReadFlg=");
        builder.append(unReadFlg);
        builder.append(", mStatus=");
        builder.append(status);
        builder.append("]");

        return builder.toString();
    }

    /**
     * キャラクター名を設定します。
     *
     * @param characterName
     *            キャラクター名
     */
    public void setCharacterName(final String characterName) {
        this.characterName = characterName;
    }
}
