/*
 * Parameters for syncing one user data entry: a key and value pair with an auth code, a request id
 * and an update time.
 */
package com.solrodex.smap.item;

/**
 * ユーザデータ同期のパラメータを表すクラス
 */
public class UserDataSyncItem {

    private Long requestId = null;
    private String authCode;
    private String key;
    private String value;
    /**
     * No method here sets it, so a new instance prints null for it.
     */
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
    public String toString() {
        // Built by string concatenation; any null field appears as the text null.
        return "HttpCacheItem [mId=" + requestId + ", mAuthCode=" + authCode + ", mKey=" + key + ", mValue=" + value + ", mUpdatedTime=" + updatedTime + "]";
    }
}
