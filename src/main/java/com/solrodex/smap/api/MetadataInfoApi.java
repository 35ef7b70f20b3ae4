/*
 * Fetches the app's metadata JSON in the background and hands the parsed result to a listener on
 * the UI thread. load stores the listener and progress flag in fields, then starts a
 * MetadataInfoTask with the identifier and auth code. onPreExecute may show a spinner, and
 * doInBackground posts to the meta_data endpoint or falls back to the copy DatabaseManager holds
 * under the auth code. deliverResult dismisses the spinner and calls onLoadFinished for status
 * 200, or onLoadFailed with the code otherwise.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.CharaHomeItem;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.StartupGuideItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataInfoApi {
	private Context context = null;
	private SgpConfig config = null;
	private boolean showProgress = false;
	/**
	 * Created by onPreExecute only while the field is still null, and dismissed in deliverResult.
	 */
	private ProgressDialog progressDialog;
	private OnMetadataLoadFinishedListener listener = null;
	

	public interface OnMetadataLoadFinishedListener{
		
		public void onLoadFinished(List<CharacterItem> characterList, InvitationBasicItem invitationBasicItem, 
				List<NewsItem> newsList, List<StartupGuideItem> startupGuideList, List<FrequentlyAskedQuestionsItem> faqList,
				String appId, String version, List<String> scenarioIdList, String rawJson, String authCode, 
				List<String> lastNameList, List<String> firstNameList, List<CharaHomeItem> charaHomeList);
		
		public void onLoadFailed(int code);
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public MetadataInfoApi(Context context) {
		super();
		
		this.context = context;
		this.config = SgpConfig.getInstance(this.context);
	}
	
	public void load(OnMetadataLoadFinishedListener listener, String identifier, String authCode, boolean showProgress) {
		// The task reads listener and showProgress from these shared fields when it runs, so a
		// later load call replaces the listener that a still-running earlier task will report to.
		this.listener = listener;
		this.showProgress = showProgress;
		new MetadataInfoTask().execute(identifier, authCode);
	}
	
	public void load(OnMetadataLoadFinishedListener listener, boolean showProgress) {
		// Takes the identifier from SgpConfig and the auth code held by SgpAppBean.
		this.load(listener, this.config.getIdentifier(), SgpAppBean.getInstance(this.context).getAuthCode(), showProgress);
	}
		
	class MetadataInfoTask extends AsyncTask<String, Integer, MetadataInfoApiResult> {
		
		@Override
		protected MetadataInfoApiResult doInBackground(String ... params) {
			
			// Holds the HTTP status or a substitute code: 200 when a stored copy is used, 424 when
			// the JSON cannot be parsed, and 900 for any other exception.
			int iResult = 0;
			JSONObject json = null;
            String strJson = null;

			try {
				NetworkUtils network = new NetworkUtils(context);
				
				// パラメータの準備
				// <key, value>の形式
				ArrayList<NameValuePair> arParams = new ArrayList<NameValuePair>();
				
				// 認証コード
				arParams.add(new BasicNameValuePair("identifier", params[0]));
				arParams.add(new BasicNameValuePair("authCode", params[1]));
				
				if (SgpUtility.isNetworkConnected(context) == true) {
					strJson = network.post(
							"r2/meta_data/get/", arParams);
					
					iResult = network.getStatusCode();
					// A 200 with an empty body leaves json null, so the listener still gets
					// onLoadFinished, but with empty lists and a null appId and version.
					if (iResult == HttpURLConnection.HTTP_OK) {
	        			if (StringUtils.isNotEmpty(strJson)) {
	        				json = new JSONObject(strJson);
	        			}
					} else {
						// 取得に失敗した場合は保存済みのデータを使う
						strJson = DatabaseManager.getInstance().getMetadataValue(params[1], "r2/meta_data/get/");
	        			// When no stored copy exists, the server's status stays in iResult; for
	        			// example, a 500 reaches onLoadFailed(500).
	        			if (strJson != null) {
	        				json = new JSONObject(strJson);
	        				iResult = HttpURLConnection.HTTP_OK;
	        			}
					}
				} else {
					strJson = DatabaseManager.getInstance().getMetadataValue(params[1], "r2/meta_data/get/");
        			if (strJson != null) {
        				json = new JSONObject(strJson);
            			iResult = HttpURLConnection.HTTP_OK;
        			}
				}
            } catch (JSONException e) {
                config.logError("MetaDataInfoApi", e.getMessage());
                iResult = 424;
            } catch (Exception e) {
                config.logError("MetaDataInfoApi", e.getMessage());
				iResult = 900;
			}
			// params[1], the auth code, travels into the result so the listener receives it back
			// along with the data.
			return new MetadataInfoApiResult(iResult, json, strJson, params[1]);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null && context != null && showProgress == true) {
				progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getString("dialog_msg_character"), false);
				progressDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(MetadataInfoApiResult result) {
			deliverResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		protected void deliverResult(MetadataInfoApiResult result) {
			super.onPostExecute(result);
			DialogHelper.dismissSafely(progressDialog);
			int code = result.getStatusCode();
			
			// Any code other than 200, including 424 and 900, goes to onLoadFailed; with no
			// listener set, the result is dropped.
			if (code == HttpURLConnection.HTTP_OK) {
				if (listener != null) {
					listener.onLoadFinished(result.getCharacters(), result.getInvitation(), 
							result.getNews(), result.getStartupGuides(), result.getFaqs(), 
							result.getAppId(), result.getVersion(), result.getScenarioIds(),
							result.getRawJson(), result.getAuthCode(), result.getLastNames(),
							result.getFirstNames(), result.getCharaHomes());
				} 
			} else {
				if (listener != null) {
					listener.onLoadFailed(code);
				}
			}
		}
	}
}
