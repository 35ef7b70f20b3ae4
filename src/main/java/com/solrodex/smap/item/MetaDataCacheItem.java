/*
 * Holds one cached key-value string pair tied to an auth code, plus a nullable serial ID and
 * registration time. Within this class, the serial ID and registration time are read only by
 * toString.
 */
package com.solrodex.smap.item;

public class MetaDataCacheItem {
    /** シリアルID */
    private Long cacheId = null;
    /** 認証コード */
    private String authCode;
    /** 取り出しKey */
    private String key;
    /** 格納する文字列データ */
    private String value;
    /** 登録時間 */
    private Long updatedTime;


    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public String toString()
    {
        // Prints every field under the HttpCacheItem label as written, including the full value
        // string.
        return new StringBuilder().append("HttpCacheItem ").append("[mId=").append(cacheId)
                .append(", mAuthCode=").append(authCode)
                .append(", mKey=").append(key)
                .append(", mValue=").append(value)
                .append(", mUpdatedTime=").append(updatedTime)
                .append("]").toString();
    }

}
