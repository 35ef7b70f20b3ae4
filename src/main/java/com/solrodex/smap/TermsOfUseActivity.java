/*
 * Shows the terms of use in a WebView and prefers a copy saved at files/policy/html_tou.html. When
 * that file exists, its absolute path is formatted into a URL through a string resource; otherwise
 * the URL comes straight from another string resource. onDestroy tears the WebView down the same
 * way the guide detail screen does.
 */
package com.solrodex.smap;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * 利用規約の内容を表示する
 */
public class TermsOfUseActivity extends BaseActivity {
	/** Web表示用 */
	WebView webView;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(resourceHelper.getLayoutId("webview_layout"));
		// ヘッダ表示
		String textKey = "page_title_term_of_use";
		setupHeaderBackMypage(textKey, null);
		
		// 利用規約のHTMLを表示
		webView = (WebView)findViewById(getIdResource("wv_mainView"));
		File externalFile = new File(getFilesDir().getAbsolutePath() + "/policy/" + "html_tou.html");
		// Logs the checked path so you can see which source will be used.
		this.resourceHelper.logDebug(className, "Path [ " + externalFile.getAbsolutePath() + " ]");
		// 外部ファイルが存在する場合
		if (externalFile.exists()) {
			this.resourceHelper.logDebug(className, "files/policy/にファイルが存在");
			String format = resourceHelper.getStringResource("html_file_path_policy_format");			
			String url = String.format(format, externalFile.getAbsolutePath());
			webView.loadUrl(url);
		} else {
			this.resourceHelper.logDebug(className, "assetsにファイルが存在");
			webView.loadUrl(resourceHelper.getStringResource("html_file_path_term_of_use_guide"));
		}
	}
	
	@Override
	public void onDestroy() {
    	// The teardown order is: stop loading, clear the cache, detach clients, remove from the
    	// parent, then destroy. Nulling the field makes a repeated call skip the block.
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
