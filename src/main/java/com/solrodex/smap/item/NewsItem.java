/*
 * Holds one news entry: ID, title, body file key, update time and an unread flag. isRead gives the
 * flag's boolean view, and Serializable lets the entry be passed as a whole.
 */
package com.solrodex.smap.item;

import java.io.Serializable;

@SuppressWarnings("serial")
public final class NewsItem implements Serializable
{

    /** ニュースID */
    private String newsId;
    /** 件名 */
    private String title;
    /** キー情報(本文) */
    private String fileKeyName;
    /** 更新時間 */
    private long updated;
    /** 既読有無 */
    private int unReadFlg;

    public String getNewsId() {
        return newsId;
    }

    public void setUnReadFlg(int unReadFlg) {
        this.unReadFlg = unReadFlg;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileKeyName() {
        return fileKeyName;
    }

    public void setFileKeyName(String fileKeyName) {
        this.fileKeyName = fileKeyName;
    }

    public long getUpdated() {
        return updated;
    }

    public int getUnReadFlg() {
        return unReadFlg;
    }

    /**
     * Returns true only for flag 0, which is also the unset default. A new item therefore counts
     * as read until setUnReadFlg stores a non-zero value such as 1.
     */
    public boolean isRead() {
        return (unReadFlg == 0);
    }

    @Override
    public String toString() {
        // Prints the raw unread flag rather than the isRead result.
        return new StringBuilder().append("NewsItem ").append("[mNewsId=").append(newsId)
                .append(", mTitle=").append(title).append(", mFileKeyName=").append(fileKeyName)
                .append(", mUpdated=").append(updated).append(", mUnReadFlg=").append(unReadFlg)
                .append("]").toString();
    }
}
