/*
 * Scenario-related request data holding only a request id, which starts null.
 */
package com.solrodex.smap.item;

/**
 * シナリオ関連送信データクラス
 */
public class SendScenarioMailItem {

    private Long requestId = null;
}
