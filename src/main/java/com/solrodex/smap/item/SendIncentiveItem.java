/*
 * Request data for an incentive distribution, combining a request id and auth code with a terminal
 * id, the event type that triggers distribution, and a check time. Callers set each field, and
 * toString prints all five for logging.
 */
package com.solrodex.smap.item;

/**
 * インセンティブ配布送信データクラス
 */
public class SendIncentiveItem {

    /**
     * Starts null and prints as null in toString until setRequestId runs.
     */
    private Long requestId = null;
    private String authCode;
    private String termId; // 端末ID
    private String eventType; // 配布タイミングイベントタイプ
    /**
     * Boxed Long, so getCheckDate returns null until setCheckDate runs; unboxing that null into a
     * primitive long would throw NullPointerException.
     */
    private Long checkDate; // 確認日時

    public String getAuthCode() {
        return authCode;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getTermId() {
        return termId;
    }

    public void setCheckDate(Long checkDate) {
        this.checkDate = checkDate;
    }

    public void setTermId(final String termId) {
        this.termId = termId;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * 配布タイミングイベントタイプを設定します。
     *
     * @param type
     *            配布タイミングイベントタイプ
     */
    public void setEventType(final String type) {
        eventType = type;
    }

    /**
     * 確認日時を取得します。
     *
     * @return 確認日時
     */
    public Long getCheckDate() {
        return checkDate;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("send_incentive [mId=");
        builder.append(requestId);
        builder.append(", mAuthCode=");
        builder.append(authCode);
        builder.append(", mTermId=");
        builder.append(termId);
        builder.append(", mEventType=");
        builder.append(eventType);
        builder.append(", mCheckDate=");
        builder.append(checkDate);
        builder.append("]");

        return builder.toString();
    }
}
