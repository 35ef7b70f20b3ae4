/*
 * Describes one still: its ID, title, image key, URL, update time and size, person count, lines
 * text, acquisition condition, and two int flags. isLocked and isRead give boolean views of those
 * flags. All other values pass through the accessors unchanged.
 */
package com.solrodex.smap.item;

import java.io.Serializable;

@SuppressWarnings("serial")
public final class InvitationBasicStillItem implements Serializable {

    /** スチル(シナリオ)ID */
    private String stillId;

    /** スチル(シナリオ)のタイトル */
    private String stillTitle;

    /** スチル(シナリオ)のキー */
    private String stillKeyName;

    /** スチル(シナリオ)のURL */
    private String stillUrl;

    /** スチル(シナリオ)の更新日 */
    private long stillUpdate;

    /** スチル(シナリオ)のサイズ */
    private long stillSize;

    /** 人数(シナリオ) */
    private int persons;

    /** 台詞 */
    private String lines;

    /** 有効/無効 */
    private int lockFlg;

    /** 既読/未読 */
    private int unReadFlg;

    /** 取得条件 */
    private String acquireCondition;

    public String getStillId() {
        return stillId;
    }

    public void setPersons(int persons) {
        this.persons = persons;
    }

    public void setStillUpdate(long stillUpdate) {
        this.stillUpdate = stillUpdate;
    }

    public void setStillId(String stillId) {
        this.stillId = stillId;
    }

    public String getStillTitle() {
        return stillTitle;
    }

    /**
     * Stores the raw int; isLocked is what interprets it.
     */
    public void setLockFlg(int lockFlg) {
        this.lockFlg = lockFlg;
    }

    public void setStillSize(long stillSize) {
        this.stillSize = stillSize;
    }

    public void setStillTitle(String stillTitle) {
        this.stillTitle = stillTitle;
    }

    public String getStillKeyName() {
        return stillKeyName;
    }

    public void setUnReadFlg(int unReadFlg) {
        this.unReadFlg = unReadFlg;
    }

    public void setStillKeyName(String stillKeyName) {
        this.stillKeyName = stillKeyName;
    }

    public String getStillUrl() {
        return stillUrl;
    }

    public void setStillUrl(String stillUrl) {
        this.stillUrl = stillUrl;
    }

    public long getStillUpdate() {
        return stillUpdate;
    }

    public void setLines(String lines) {
        this.lines = lines;
    }

    public long getStillSize() {
        return stillSize;
    }

    public void setAcquireCondition(String acquireCondition) {
        this.acquireCondition = acquireCondition;
    }

    public String getLines() {
        return lines;
    }

    public int getLockFlg() {
        return lockFlg;
    }

    /**
     * Returns locked only when the flag is exactly 0, so 1 or any other non-zero value reads as
     * unlocked. A flag that was never set defaults to 0, so such an item reads as locked.
     */
    public boolean isLocked() {
        return (lockFlg == 0);
    }

    public int getUnReadFlg() {
        return unReadFlg;
    }

    /**
     * Returns read when unReadFlg is 0, which is also the default, so an item whose flag was never
     * set counts as read. A value of 1 counts as unread.
     */
    public boolean isRead() {
        return (unReadFlg == 0);
    }

    public String getAcquireCondition() {
        return acquireCondition;
    }

    @Override
    public String toString() {
        // Uses the PhotoAlbumStillItem label and field names as written, and leaves out
        // stillKeyName.
        return new StringBuilder().append("PhotoAlbumStillItem ").append("[mStillId=")
                .append(stillId).append(", mStillTitle=").append(stillTitle)
                .append(", mStillUrl=").append(stillUrl).append(", mStillpdate=")
                .append(stillUpdate).append(", mStillSize=").append(stillSize)
                .append(", mPersons=").append(persons).append(", mLines=").append(lines)
                .append(", mLockFlg=").append(lockFlg).append(", mUnReadFlg=").append(unReadFlg)
                .append(", mGetCondition=").append(acquireCondition).append("]").toString();
    }
}
