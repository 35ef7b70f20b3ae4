package com.solrodex.smap;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.ScenarioItem;

/**
 * キャラクターホーム画面
 * キャラクターのホームページ(html)を表示し、ページ内のシナリオのリンク
 * (host=パッケージ名、path=/scenario、id=シナリオID)からシナリオをダウンロードして再生する
 */
public class CharaHomeActivity extends BaseBillingActivity {

	private WebView webView = null;

	//シナリオのダウンロード中かどうかのステータス
	static boolean scenarioDownloading = false;

	ScenarioDownloadApi.OnScenarioDownloadFinishedListener downloadListener = new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
		@Override
		public void onDownloadFinished(int resultCode, String filePath, String fileName) {
			scenarioDownloading = false;
			if (filePath == null) {
				SgpUtility.showMessageDialog(activity, config.getString("dialog_msg_download_error"));
				return;
			}
			// 最後まで読んだシナリオは再度の再生
			ScenarioItem scenario = LoadDataManager.getInstance().findScenarioInAll(fileName);
			startScenario(filePath, scenario != null && scenario.getUnReadFlg() == 1);
		}
	};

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
				if (getPackageName().equals(uri.getHost()) && "/scenario".equals(uri.getPath())) {
					// シナリオファイルのDL処理
					if (!scenarioDownloading) {
						scenarioDownloading = true;
						new ScenarioDownloadApi(CharaHomeActivity.this, downloadListener).download(uri.getQueryParameter("id"));
					}
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(String.format(config.getString("html_file_path_charahome_format"),
				getFilesDir() + "/content/", getIntent().getStringExtra("characterId")));
	}

	@Override
	protected void onDestroy() {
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
