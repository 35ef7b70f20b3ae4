/*
 * Holds the outcome of one bookmark fetch: the status code, plus the term id, last update time and
 * bookmark array read from the response JSON by JsonParseUtils.
 */
package com.solrodex.smap.api;

import com.solrodex.smap.utils.JsonParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookmarkApiResult {
	private final int statusCode;
	private String termId;							//	ターム情報
	private long bookmarkDate;						//	ブックマーク最終更新日時
	private JSONArray bookmarks;					//	ブックマーク編集データ


	/**********************************************************************
	 * コンストラクタ
	 **********************************************************************/
	public BookmarkApiResult(final int statusCode, final JSONObject bookmarkResult) {
		this.statusCode = statusCode;
		// Starts as an empty array, so getBookmarks returns a non-null array when no JSON was
		// received; parse then replaces it with whatever optJsonArray returns.
		bookmarks = new JSONArray();

		parse(bookmarkResult);
	}

	/**********************************************************************
	 * @memo ブックマークへの変換
	 * 
	 * @param bookmarkResult
	 **********************************************************************/
	private void parse(final JSONObject bookmarkResult) {
		// A null response (offline, non-200 or bad JSON) leaves termId null and bookmarkDate 0.
		if (bookmarkResult == null) {
			return;
		}

		//	ターム情報
		termId = JsonParseUtils.optString(bookmarkResult, "termId");
		//	ブックマーク最終更新日時
		bookmarkDate = JsonParseUtils.optLong(bookmarkResult, "bookmark_date");
		//	ブックマーク編集データ
		bookmarks = JsonParseUtils.optJsonArray(bookmarkResult, "bookmarks");
	}

	public String getTermId() {
		return termId;
	}

	public long getBookmarkDate() {
		return bookmarkDate;
	}

	public JSONArray getBookmarks() {
		return bookmarks;
	}

}
