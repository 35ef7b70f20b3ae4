/*
 * Serializable holder for one still image in a photo album, filled through setters and read back
 * through getters. The title is kept twice: stillTitle as given, and encodedTitle, which is
 * decoded only on demand by getDecodedTitle. The unread flag is an int, and isRead turns it into a
 * boolean by testing for zero. toString renders identifiers, flags and text fields for logging.
 */
package com.solrodex.smap.item;

import com.solrodex.smap.utils.StringUtils;

import java.io.Serializable;

/**
 * フォトアルバム内の静止画情報
 */
public final class PhotoAlbumStillItem implements Serializable {

    private String albumProductId; // フォトアルバム商品ID
    private String characterId; // キャラクターID
    private String stillId; // 静止画ID
    private String photoNo; // 写真No.
    private String stillTitle; // 静止画タイトル
    private String encodedTitle; // Base64エンコード済み静止画タイトル
    private String lines; // 解説本文
    private String title; // シナリオタイトル
    /**
     * isRead treats exactly 0 as read; any other value, such as 1 or -1, counts as unread.
     */
    private int unreadFlg; // 未読フラグ
    /**
     * Public or hidden status per its setter's doc; stored and returned as given, with no range
     * check.
     */
    private int status;

    /**
     * フォトアルバム商品IDを取得します。
     *
     * @return フォトアルバム商品ID
     */
    public String getAlbumProductId() {
        return albumProductId;
    }

    /**
     * 未読フラグを設定します。
     *
     * @param unreadFlg
     *            未読フラグ
     */
    public void setUnreadFlg(final int unreadFlg) {
        this.unreadFlg = unreadFlg;
    }

    /**
     * フォトアルバム商品IDを設定します。
     *
     * @param productId
     *            フォトアルバム商品ID
     */
    public void setAlbumProductId(final String productId) {
        albumProductId = productId;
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
     * 公開・非公開ステータスを設定します。
     *
     * @param status
     *            公開・非公開ステータス
     */
    public void setStatus(final int status) {
        this.status = status;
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
     * 写真Noを取得します。
     *
     * @return 写真No
     */
    public String getPhotoNo() {
        return photoNo;
    }

    /**
     * 静止画IDを設定します。
     *
     * @param photoId
     *            静止画ID
     */
    public void setStillId(final String photoId) {
        stillId = photoId;
    }

    /**
     * 静止画タイトルを取得します。
     *
     * @return 静止画タイトル
     */
    public String getStillTitle() {
        return stillTitle;
    }

    /**
     * 写真Noを設定します。
     *
     * @param photoNo
     *            写真No
     */
    public void setPhotoNo(final String photoNo) {
        this.photoNo = photoNo;
    }

    /**
     * Base64エンコード済み静止画タイトルをデコードし、静止画タイトルを取得します。
     *
     * @return 静止画タイトル
     */
    public String getDecodedTitle() {
        // Runs StringUtils.base64Decode on every call and stores nothing, so stillTitle is not
        // updated and getStillTitle can return a different string from this method.
        return StringUtils.base64Decode(encodedTitle);
    }

    /**
     * 静止画タイトルを設定します。
     *
     * @param title
     *            静止画タイトル
     */
    public void setStillTitle(final String title) {
        stillTitle = title;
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
     * Base64エンコード済み静止画タイトルを設定します。
     *
     * @param encodedTitle
     *            Base64エンコード済み静止画タイトル
     */
    public void setEncodedTitle(final String encodedTitle) {
        this.encodedTitle = encodedTitle;
    }

    /**
     * 未読フラグを取得します。
     *
     * @return 未読フラグ
     */
    public int getUnreadFlg() {
        return unreadFlg;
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
     * 静止画が既読か否かを返します。
     *
     * @return true:既読の場合
     *         false:未読の場合
     */
    public boolean isRead() {
        // Only a flag of exactly 0 gives true. A new instance holds 0 and so reports read until
        // setUnreadFlg stores a non-zero value such as 1.
        return unreadFlg == 0;
    }

    /**
     * 公開・非公開ステータスを返します。
     *
     * @return 公開・非公開ステータス
     */
    public int getStatus() {
        return status;
    }

    /**
     * Prints albumProductId, title, stillId, photoNo, stillTitle, lines, unreadFlg and status in
     * that order; characterId and encodedTitle are left out, and a null field prints as the text
     * null.
     */
    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("PhotoAlbumStillItem [mAlbumProductId=");
        builder.append(albumProductId);
        builder.append(", mTitle=");
        builder.append(title);
        builder.append(", mStillId=");
        builder.append(stillId);
        builder.append(", mPhotoNo=");
        builder.append(photoNo);
        builder.append(", mStillTitle=");
        builder.append(stillTitle);
        builder.append(", mLines=");
        builder.append(lines);
        builder.append(", mUnReadFlg=");
        builder.append(unreadFlg);
        builder.append(", mStatus=");
        builder.append(status);
        builder.append("]");

        return builder.toString();
    }

    /**
     * キャラクターIDを設定します。
     *
     * @param characterId キャラクターID
     */
    public void setCharacterId(final String characterId) {
        // Kept with the object through serialization; toString does not include it.
        this.characterId = characterId;
    }
}
