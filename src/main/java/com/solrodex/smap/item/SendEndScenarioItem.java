/*
 * Request data naming one scenario, with a request id and auth code alongside the scenario id;
 * callers fill it through setters and toString renders all three for logging.
 */
package com.solrodex.smap.item;

/**
 * シナリオ関連送信データクラス
 */
public class SendEndScenarioItem {

    /**
     * Boxed Long so it can stay null, printed by toString as the text null, until setRequestId
     * stores a value.
     */
    private Long requestId = null;
    private String authCode;
    private String scenarioId; // シナリオID

    public String getAuthCode() {
        return authCode;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(final String scenarioId) {
        this.scenarioId = scenarioId;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("send_scenarios [mId=");
        builder.append(requestId);
        builder.append(", mAuthCode=");
        builder.append(authCode);
        builder.append(", mScenarioId=");
        builder.append(scenarioId);
        builder.append("]");

        return builder.toString();
    }
}
