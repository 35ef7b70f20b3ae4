/*
 * Sends the user's bookmark array and its update time to the server and reports success to a
 * listener as one boolean. registBookmarks fills the identifier, auth code and term id from
 * SgpConfig and SgpAppBean and forwards to postBookmarks. postBookmarks builds the form
 * parameters, appends the set endpoint path to the configured server URL and passes both to
 * SgpHttp.post along with a callback. The callback reports the parsed "result" only when the JSON
 * "status" is 200; every other outcome, including a missing status or a JSON error, is reported as
 * false.
 */
package com.solrodex.smap.api;

import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// *****************************************************************************
/**
 * ブックマーク登録API
 */
// *****************************************************************************
public class BookmarkRegistApi {

	private Context context = null;
	SgpConfig config = null;
	private SgpAppBean appBean = null;
	OnBookmarkFinishedListener listener = null;

	/*********************************************************************************
	 * コンストラクタ
	 *********************************************************************************/
	public BookmarkRegistApi(Context context) {
		super();
		
		// Only the application context is kept; the caller's context is not stored.
		this.context = context.getApplicationContext();
		this.appBean = SgpAppBean.getInstance(this.context);
		this.config = appBean.getConfig();
	}

	/*********************************************************************************
	 * ブックマーク登録
	 * 
	 * @param listener
	 * @param identifier
	 * @param authKey
	 * @param userId
	 * @param bookmarks
	 * @param updatetime
	 *********************************************************************************/
	public void postBookmarks(OnBookmarkFinishedListener listener,
							  String identifier,
							  String authKey,
							  String userId,
							  JSONArray bookmarks,
							  String updatetime) {
		// Stored in a field that the callback reads, so a second call made before the first
		// response arrives sends both responses to the newer listener.
		this.listener = listener;

		// リクエストパラメータ
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("identifier", identifier));
		params.add(new BasicNameValuePair("authCode", authKey));
		// The termId parameter takes the userId argument; registBookmarks passes
		// appBean.getTermId() in that position.
		params.add(new BasicNameValuePair("termId", userId));
		// The whole array is sent as one JSON string; a null array throws here, before any request
		// is made.
		params.add(new BasicNameValuePair("bookmarks", bookmarks.toString()));
		params.add(new BasicNameValuePair("bookmark_date", updatetime));

		// The full URL is built from getServerUrl here, whereas BookmarkApi passes only the
		// relative path to NetworkUtils.post.
		String url = config.getServerUrl() + "r2/bookmark_data/set/";

		SgpHttp httpApi = new SgpHttp(context);
		httpApi.post(new SgpHttp.OnPostFinishedListener() {

			@Override
			public void onPostFinished(final JSONObject result) {
				try {
					// Defaults to 0, so a null result or one without "status" goes to the error
					// branch.
					int status = 0;
					if (result != null && result.has("status")) {
						// A "status" that is not an Integer, such as the string "200", throws
						// ClassCastException; the generic catch below then reports false.
						status = (Integer) result.get("status");
					}
					if (status == 200) {
						// parseBoolean gives true only for "true" in any letter case, so "1" or
						// "yes" gives false; a missing "result" key throws JSONException.
						boolean _result = Boolean.parseBoolean(result.getString("result"));
						config.logDebug("BookmarkRegistApi", "-------registBookmark Response (" + _result + ")");
						if(listener != null) {
							listener.onRegistered(_result);
						}

					} else {
						config.logError("BookmarkRegistApi", "サーバーエラー [status：" + status + "]");
						if(listener != null) {
							listener.onRegistered(false);
						}
					}
				} catch (JSONException ex) {
					config.logError("BookmarkRegistApi", ex.getMessage());
					if(listener != null) {
						listener.onRegistered(false);
					}
				
				} catch (Exception ex) {
					config.logError("BookmarkRegistApi", ex.getMessage());
					if(listener != null) {
						listener.onRegistered(false);
					}
				}
			}
		}, url, params);
	}

	/*********************************************************************************
	 * ブックマーク登録
	 * 
	 * @param listener
	 * @param bookmarks
	 * @param updateTime
	 *********************************************************************************/
	public void registBookmarks(OnBookmarkFinishedListener listener, JSONArray bookmarks, String updateTime) {
		this.postBookmarks(listener, config.getIdentifier(), appBean.getAuthCode(), appBean.getTermId(), bookmarks, updateTime);
	}

	/*********************************************************************************
	 * インターフェース
	 *********************************************************************************/
	// ブックマーク登録完了
	public interface OnBookmarkFinishedListener {
		void onRegistered(boolean result);
	}
	
}
