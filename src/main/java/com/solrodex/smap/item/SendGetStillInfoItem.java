/*
 * Request data for still image information, carrying a request id, auth code and photo id that
 * callers fill through setters and toString renders together.
 */
package com.solrodex.smap.item;

/**
 * 静止画関連送信データクラス
 */
public final class SendGetStillInfoItem {

	private Long requestId = null;
    private String authCode;
    /**
     * Kept as a String exactly as set, with no format check, and printed under the label mPhotoId.
     */
    private String photoId; // 写真No

    public String getAuthCode() {
        return authCode;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(final String photoId) {
        this.photoId = photoId;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("send_stills [mId=");
        builder.append(requestId);
        builder.append(", mAuthCode=");
        builder.append(authCode);
        builder.append(", mPhotoId=");
        builder.append(photoId);
        builder.append("]");

        return builder.toString();
    }
}
