/*
 * Purchase results flow from onIabSuccess2 to registListener and then into downloadScenario, whose
 * downloadListener plays the file. The static scenarioDownloading flag is set before each download
 * and cleared in downloadListener on every result. This lets one download run at a time across all
 * instances. Link clicks are routed in the WebViewClient, and onDestroy tears the WebView down.
 */
package com.solrodex.smap;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.PurchaseRegistScenarioApi;
import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.ScenarioItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャラクターホーム画面
 * キャラクターのホームページ(html)を表示し、ページ内のシナリオのリンク
 * (host=パッケージ名、path=/scenario、id=シナリオID)からシナリオをダウンロードして再生する
 * 購入のリンク(path=/purchase、id=シナリオID)はストアで購入し、サーバに登録してから完全版をダウンロードして再生する
 */
public class CharaHomeActivity extends BaseBillingActivity {

	private WebView webView = null;

	//シナリオのダウンロード中かどうかのステータス
	static boolean scenarioDownloading = false;

	ScenarioDownloadApi.OnScenarioDownloadFinishedListener downloadListener = new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
		@Override
		public void onDownloadFinished(int resultCode, String filePath, String fileName) {
			// The flag is cleared before the error check, so a failed download does not block the
			// next link.
			scenarioDownloading = false;
			if (filePath == null) {
				SgpUtility.showMessageDialog(activity, config.getString("dialog_msg_download_error"));
				return;
			}
			// 最後まで読んだシナリオは再度の再生
			ScenarioItem scenario = LoadDataManager.getInstance().findScenarioInAll(fileName);
			// A scenario not found in the local list passes false.
			startScenario(filePath, scenario != null && scenario.getUnReadFlg() == 1);
		}
	};

	PurchaseRegistScenarioApi.OnPurchaseScenarioFinishedListener registListener = new PurchaseRegistScenarioApi.OnPurchaseScenarioFinishedListener() {
		@Override
		public void onRegistered(boolean status, String sid) {
			// onPurchaseFailed also closes the progress dialog opened when the store purchase
			// succeeded.
			if (!status) {
				onPurchaseFailed();
				return;
			}
			// ローカルの購入状態を更新し、完全版をダウンロードする
			dismissProgress();
			LoadDataManager.getInstance().findScenarioInAll(sid).setPurchaseFlg(1);
			downloadScenario(sid);
		}
	};

	/**
	 * シナリオファイルのDL処理(ダウンロード中は何もしない)
	 */
	void downloadScenario(String scenarioId) {
		// A tap while another download runs is dropped, not queued.
		if (!scenarioDownloading) {
			scenarioDownloading = true;
			new ScenarioDownloadApi(this, downloadListener).download(scenarioId);
		}
	}

	@Override
	public void onIabSuccess2(String purchaseJson, String signature) {
		try {
			// A purchase JSON without productId fails the purchase and closes the progress dialog.
			String productId = new JSONObject(purchaseJson).getString("productId");
			new PurchaseRegistScenarioApi(this).registerPurchase(registListener, productId, signature, purchaseJson);
		} catch (JSONException e) {
			onPurchaseFailed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(config.getLayoutId("webview_layout"));
		setupHeaderBackMypage("page_title_charahome", null);

		webView = (WebView) findViewById(getIdResource("wv_mainView"));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only links whose host is the app's package name are handled here. Returning true
				// stops the WebView from loading them, while every other URL loads normally.
				if (getPackageName().equals(uri.getHost()) && "/scenario".equals(uri.getPath())) {
					downloadScenario(uri.getQueryParameter("id"));
					return true;
				}
				if (getPackageName().equals(uri.getHost()) && "/purchase".equals(uri.getPath())) {
					// シナリオの購入処理(id=シナリオの商品ID)
					startPurchase(uri.getQueryParameter("id"));
					return true;
				}
				return false;
			}
		});
		// The format gets two arguments: the content directory path and the characterId extra.
		webView.loadUrl(String.format(config.getString("html_file_path_charahome_format"),
				getFilesDir() + "/content/", getIntent().getStringExtra("characterId")));
	}

	@Override
	protected void onDestroy() {
		// The client is detached and the view removed from its parent before destroy, so no page
		// callback reaches the closing activity.
		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			((RelativeLayout) findViewById(getIdResource("layout_webViweBase"))).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
