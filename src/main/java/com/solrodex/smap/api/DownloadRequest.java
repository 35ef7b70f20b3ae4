/*
 * Holds the list of CharacterItem objects to download; the constructor stores the given list
 * reference and getItems returns that same reference.
 */
package com.solrodex.smap.api;

import com.solrodex.smap.item.CharacterItem;

import java.util.List;

/**
 * ダウンロードリクエスト情報を保持する不変クラス。
 * DL対象のアイテムをリストを保持する。
 */
public final class DownloadRequest {
	private final List<CharacterItem> items;

	public DownloadRequest(final List<CharacterItem> items) {
        this.items = items;
    }

	public List<CharacterItem> getItems() {
		return items;
	}
}
