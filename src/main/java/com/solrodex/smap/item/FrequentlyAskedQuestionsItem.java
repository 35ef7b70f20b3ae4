/*
 * Holds one FAQ entry: its ID and question text, a button image given by key, URL, update time and
 * size, and the key and update time of the body file. Fields are set and read through plain
 * accessors with no checks. Serializable lets the whole entry be passed or stored at once.
 */
package com.solrodex.smap.item;

import java.io.Serializable;

/**
 * よくある質問項目
 */
@SuppressWarnings("serial")
public final class FrequentlyAskedQuestionsItem implements Serializable {

    /**
     * よくある質問ID
     */
    private String faqId;

    /**
     * 質問文
     */
    private String question;

    /**
     * キー情報(ボタン)
     */
    private String buttonImageKeyName;

    /**
     * 公開URL(ボタン)
     */
    private String buttonImageUrl;

    /**
     * 更新時間(ボタン)
     */
    private long buttonImageUpdate;

    /**
     * サイズ(ボタン)
     */
    private long buttonImageSize;

    /**
     * キー情報(本文)
     */
    private String fileKeyName;

    /**
     * 更新時間(本文)
     */
    private long updated;

    /**
     * Returns the ID as stored; it is null until setFaqId runs.
     */
    public String getFaqId() {
        return faqId;
    }

    public void setButtonImageUpdate(long buttonImageUpdate) {
        this.buttonImageUpdate = buttonImageUpdate;
    }

    public void setFaqId(String faqId) {
        this.faqId = faqId;
    }

    public String getButtonImageKeyName() {
        return buttonImageKeyName;
    }

    public void setButtonImageSize(long buttonImageSize) {
        this.buttonImageSize = buttonImageSize;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setButtonImageKeyName(String buttonImageKeyName) {
        this.buttonImageKeyName = buttonImageKeyName;
    }

    /**
     * The button-image update time and size are longs, so they read 0 when never set.
     */
    public long getButtonImageUpdate() {
        return buttonImageUpdate;
    }

    public void setButtonImageUrl(String buttonImageUrl) {
        this.buttonImageUrl = buttonImageUrl;
    }

    public long getButtonImageSize() {
        return buttonImageSize;
    }

    public void setFileKeyName(String fileKeyName) {
        this.fileKeyName = fileKeyName;
    }

    public String getFileKeyName() {
        return fileKeyName;
    }

    /**
     * This update time belongs to the body file and is kept separate from buttonImageUpdate, so
     * each can change on its own.
     */
    public long getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        // Lists all eight fields under the FaqItem label with m-prefixed names; an unset entry
        // shows mUpdated=0.
        return new StringBuilder().append("FaqItem ").append("[mFaqId=").append(faqId)
                .append(", mQuestion=").append(question).append(", mButtonImageKeyName=")
                .append(buttonImageKeyName).append(", mButtonImageUrl=").append(buttonImageUrl)
                .append(", mButtonImageUpdate=").append(buttonImageUpdate)
                .append(", mButtonImageSize=").append(buttonImageSize).append(", mFileKeyName=")
                .append(fileKeyName).append(", mUpdated=").append(updated).append("]").toString();
    }
}
