/*
 * Holds a request id and authentication code filled through setters and exposes them only through
 * toString, which renders both as one labeled, bracketed string.
 */
package com.solrodex.smap.item;

/**
 *  共通プロローグ送信データクラス
 */
public class SendCommonPrologueItem {

    /**
     * Starts as null, so toString prints "mId=null" until setRequestId is called.
     */
    private Long requestId = null;
    private String authCode;

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("send_prologue [mId=");
        builder.append(requestId);
        builder.append(", mAuthCode=");
        builder.append(authCode);
        builder.append("]");

        return builder.toString();
    }
}
