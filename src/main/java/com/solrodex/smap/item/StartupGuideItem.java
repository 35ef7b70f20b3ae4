/*
 * Serializable record for one operation guide entry: an id, a title, a file key name, an update
 * time for the entry, and a button image described by key name, URL, update time and size. Fields
 * are filled through setters and read through getters, and toString renders every field for
 * logging.
 */
package com.solrodex.smap.item;

import java.io.Serializable;

/**
 * 操作説明データ
 */
public final class StartupGuideItem implements Serializable {

    private String startupGuideId; // 操作説明ID
    private String title; // タイトル
    private String buttonImageKeyName; // ボタン画像キーネーム
    private String buttonImageUrl; // ボタン画像URL
    /**
     * Starts at 0L, so getButtonImageUpdate returns 0 until a time is set; buttonImageSize below
     * starts the same way.
     */
    private long buttonImageUpdate = 0L; // ボタン画像更新日時
    private long buttonImageSize = 0L; // ボタン画像ファイルサイズ
    /**
     * Key name of the guide file, separate from the button image key name above.
     */
    private String fileKeyName; // ファイルキーネーム
    /**
     * Update time of the guide entry as a whole, separate from buttonImageUpdate; with no
     * initializer it still starts at 0 as a long field.
     */
    private long updated; // 更新日時

    /**
     * 操作説明IDを取得します。
     *
     * @return 　操作説明ID
     */
    public String getStartupGuideId() {
        return startupGuideId;
    }

    /**
     * ボタン画像更新日時を設定します。
     *
     * @param updated
     *            ボタン画像更新日時
     */
    public void setButtonImageUpdate(final long updated) {
        buttonImageUpdate = updated;
    }

    /**
     * 操作説明IDを設定します。
     *
     * @param startupGuideId
     *            操作説明ID
     */
    public void setStartupGuideId(final String startupGuideId) {
        this.startupGuideId = startupGuideId;
    }

    /**
     * ボタン画像キーネームを取得します。
     *
     * @return ボタン画像キーネーム
     */
    public String getButtonImageKeyName() {
        return buttonImageKeyName;
    }

    /**
     * ボタン画像ファイルサイズを設定します。
     *
     * @param size
     *            ボタン画像ファイルサイズ
     */
    public void setButtonImageSize(final long size) {
        buttonImageSize = size;
    }

    /**
     * タイトルを設定します。
     *
     * @param title
     *            タイトル
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * ボタン画像URLを取得します。
     *
     * @return ボタン画像URL
     */
    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    /**
     * 更新日時を設定します。
     *
     * @param updated
     *            更新日時
     */
    public void setUpdated(final long updated) {
        this.updated = updated;
    }

    /**
     * ボタン画像キーネームを設定します。
     *
     * @param key
     *            ボタン画像キーネーム
     */
    public void setButtonImageKeyName(final String key) {
        buttonImageKeyName = key;
    }

    /**
     * ボタン画像更新日時を取得します。
     *
     * @return ボタン画像更新日時
     */
    public long getButtonImageUpdate() {
        return buttonImageUpdate;
    }

    /**
     * ボタン画像URLを設定します。
     *
     * @param url
     *            ボタン画像URL
     */
    public void setButtonImageUrl(final String url) {
        buttonImageUrl = url;
    }

    /**
     * ボタン画像ファイルサイズを取得します。
     *
     * @return ボタン画像ファイルサイズ
     */
    public long getButtonImageSize() {
        return buttonImageSize;
    }

    /**
     * ファイルキーネームを設定します。
     *
     * @param keyName
     *            ファイルキーネーム
     */
    public void setFileKeyName(final String keyName) {
        fileKeyName = keyName;
    }

    /**
     * ファイルキーネームを取得します。
     *
     * @return ファイルキーネーム
     */
    public String getFileKeyName() {
        return fileKeyName;
    }

    /**
     * 更新日時を取得します。
     *
     * @return 更新日時
     */
    public long getUpdated() {
        return updated;
    }

    /**
     * Every field appears; the labels before buttonImageKeyName and fileKeyName end in a space, so
     * those two values print with a leading space.
     */
    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("StartupGuideItem [mStartupGuideId=");
        builder.append(startupGuideId);
        builder.append(", mTitle=");
        builder.append(title);
        builder.append(", mButtonImageKeyName= ");
        builder.append(buttonImageKeyName);
        builder.append(", mButtonImageUrl=");
        builder.append(buttonImageUrl);
        builder.append(", mButtonImageUpdate=");
        builder.append(buttonImageUpdate);
        builder.append(", mButtonImageSize=");
        builder.append(buttonImageSize);
        builder.append(", mFileKeyName= ");
        builder.append(fileKeyName);
        builder.append(", mUpdated=");
        builder.append(updated);
        builder.append("]");

        return builder.toString();
    }
}
