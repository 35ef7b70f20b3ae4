/*
 * Fetches the user's bookmark data from the server on a background AsyncTask and hands the parsed
 * result to a callback on the UI thread. loadBookmarks reads the identifier from SgpConfig and the
 * auth code from SgpAppBean, then executeLoad stores the listener and starts a BookmarkTask with
 * those two strings. The task posts them as form parameters and turns a 200 response with a
 * non-empty body into a JSONObject. It then wraps the status code and that JSON in a
 * BookmarkApiResult. The listener field is shared by every task of one instance, so a later call
 * replaces the listener that an earlier, still running task will report to.
 */
package com.solrodex.smap.api;

import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ブックマーク取得API呼び出しクラス
 */
public class BookmarkApi {
	private Context context = null;
	private SgpConfig config = null;
	
    /**
     * Read by the task only when it delivers, not captured when it starts, so it always holds the
     * listener from the latest executeLoad call.
     */
    private OnBookmarkLoadFinishedListener listener = null;

    /**********************************************************************
     * コンストラクタ
     **********************************************************************/
    public BookmarkApi(Context context) {
    	super();
    	this.context = context;
		this.config = SgpConfig.getInstance(this.context);
    }

	/**********************************************************************
	 * ブックマーク取得
	 * 
	 * @param listener
	 **********************************************************************/
	public void loadBookmarks(OnBookmarkLoadFinishedListener listener) {
		// Both values are read at call time, so an auth code set after construction is still used.
		executeLoad(listener, config.getIdentifier(), SgpAppBean.getInstance(context).getAuthCode());
	}

	/**********************************************************************
	 * ブックマーク取得
	 * 
	 * @param listener
	 * @param userId
	 * @param authCode
	 **********************************************************************/
	public void executeLoad(OnBookmarkLoadFinishedListener listener, String userId, String authCode) {
		// Set before execute so the listener is already in place when onPostExecute runs on the UI
		// thread.
		this.listener = listener;
		// The order matters: doInBackground reads request[0] as the identifier and request[1] as
		// the auth code.
		new BookmarkTask().execute(userId, authCode);
	}

    /**********************************************************************
     * @memo 非同期ブックマーク取得
     **********************************************************************/
    class BookmarkTask extends AsyncTask<String, Integer, BookmarkApiResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        
        @Override
        protected BookmarkApiResult doInBackground(String... request) {
        	// Stays 0 when the device is offline, because no request is made; res then also stays
        	// null.
        	int statusCode = 0;
        	JSONObject res = null;
        	
            try {
            	NetworkUtils http = new NetworkUtils(context);
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			// リクエストパラメータを定義
    			// ユーザーID
    			params.add(new BasicNameValuePair("identifier", request[0]));
    			// 認証ID
    			params.add(new BasicNameValuePair("authCode", request[1]));

            	if(SgpUtility.isNetworkConnected(context)) {
					String result = http.post("r2/bookmark_data/get/", params);
					statusCode = http.getStatusCode();
					// A non-200 status is kept in statusCode but its body is dropped, so the
					// result carries only default field values.
					if(statusCode == 200 && StringUtils.isNotEmpty(result)) {
						res = new JSONObject(result);
					}
            	}
            	
			} catch (JSONException e) {
				config.logError("BookmarkApi", e.getMessage());
				// A body that is not valid JSON is reported as 424, even though the server itself
				// answered 200.
				statusCode = 424;

			} catch (Exception e) {
				config.logError("BookmarkApi", e.getMessage());
				// Any other exception, such as one thrown inside post, is reported as 900 with a
				// null JSON object.
				statusCode = 900;

			}

            return new BookmarkApiResult(statusCode, res);
        }

        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        
        @Override
        protected void onPostExecute(BookmarkApiResult result) {
        	deliverResult(result);
        }
        
        
        protected void deliverResult(BookmarkApiResult result) {
            super.onPostExecute(result);

            // With no listener the result is dropped silently.
            if(listener != null) {
            	listener.onLoaded(result);
            }
        }


        protected void onProgressUpdate(Integer... values) {
        	reportProgress(values);
        }

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
        }
    }
    

    /**********************************************************************
	 * インターフェース
	 **********************************************************************/
	// 非同期処理コールバック
	public interface OnBookmarkLoadFinishedListener {
		void onLoaded(BookmarkApiResult result);
	}
}
