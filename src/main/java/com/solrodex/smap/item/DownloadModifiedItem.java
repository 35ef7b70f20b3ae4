/*
 * Holds a product's download record: a nullable serial ID, a product ID, a last-modified time and
 * a nullable update time. Within this class, these fields are read only by toString.
 */
package com.solrodex.smap.item;

public class DownloadModifiedItem
{
    /** シリアルID */
    private Long mId = null;
    /** 商品ID */
    private String mProductId;
    /** 最終更新時刻(ダウンロード対象の最終更新時刻) */
    private long mLastModified;
    /** 更新時刻 */
    private Long mUpdatedTime;

    @Override
    public String toString()
    {
        return new StringBuilder().append("HttpCacheItem ").append("[mId=").append(mId)
                .append(", mProductId=").append(mProductId).append(", mLastModified=")
                .append(mLastModified).append(", mUpdatedTime=").append(mUpdatedTime)
                .append("]").toString();
    }

}
