/*
 * Shows one startup guide page in a WebView. The guide id arrives as the "guideId" intent extra,
 * and the URL is built by filling a format string resource with the app's files/content/ directory
 * and that id. onDestroy tears the WebView down before the superclass runs.
 */
package com.solrodex.smap;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * 起動ガイド詳細画面を生成する。
 */
public class StartupGuideDetailActivity extends BaseActivity {
	/** Web表示用 */
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(resourceHelper.getLayoutId("webview_layout"));
		// ヘッダ表示
		String textKey = "page_title_guide";
		setupHeaderBackMypage(textKey, null);
		
		// 起動ガイドID
		String guideId = getIntent().getStringExtra("guideId");

		// ガイドのHTMLを表示
		webView = (WebView)findViewById(resourceHelper.getResourceId("wv_mainView", "id"));
		String contentDir = getFilesDir() + "/content/";
		String format = resourceHelper.getStringResource("html_file_path_startup_guide_format");
		String url = String.format(format, contentDir, guideId);
		webView.loadUrl(url);
	}
	
	@Override
	public void onDestroy() {
    	// Loading is stopped, the cache cleared and callbacks detached before the view is removed
    	// from its parent and destroyed. Nulling the field makes a second call skip the block.
    	RelativeLayout viewGroup = (RelativeLayout)findViewById(getIdResource("layout_webViweBase"));
    	if (webView != null) {
    		webView.stopLoading();
    		webView.clearCache(true);
    		webView.destroyDrawingCache();
    		webView.setWebChromeClient(null);
    		webView.setWebViewClient(null);
    		if (viewGroup != null) {
				viewGroup.removeView(webView);
    		}
    		webView.removeAllViews();
    		webView.destroy();
    		webView = null;
    	}
		super.onDestroy();
	}
}
