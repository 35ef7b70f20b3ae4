/*
 * Carries one file entry from a CharaHome API result: its key name, public URL, update time and
 * size. Values go in through setters and come back through getters unchanged. Serializable lets
 * the entry be passed or stored as a whole.
 */
package com.solrodex.smap.item;

import java.io.Serializable;

/**
 * CharaHomeAPI結果
 */
@SuppressWarnings("serial")
public final class CharaHomeItem implements Serializable {

    /**
     * キー情報(ファイル)
     */
    private String fileKeyName;

    /**
     * 公開URL(ファイル)
     */
    private String fileUrl;

    /**
     * 更新時間(ファイル)
     */
    private long fileUpdated;

    /**
     * サイズ(ファイル)
     */
    private long fileSize;

    public String getFileKeyName() {
        return fileKeyName;
    }

    public void setFileUpdated(long fileUpdated) {
        this.fileUpdated = fileUpdated;
    }

    public void setFileKeyName(String fileKeyName) {
        this.fileKeyName = fileKeyName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getFileUpdated() {
        return fileUpdated;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        // Prints all four fields in bracket form, using the label and m-prefixed names as written.
        // For example, it shows mFileSize=0 when the size was never set.
        return new StringBuilder().append("CharaHomeImte [mFileKeyName=").append(fileKeyName)
                .append(", mFileUrl=").append(fileUrl).append(", mFileUpdated=").append(fileUpdated)
                .append(", mFileSize=").append(fileSize).append("]").toString();
    }
}
