/*
 * Shows one news article in a WebView, loading a local HTML file chosen by the newsId extra from
 * the news list. The path is built from a format string, the app's files directory plus /content/,
 * and the id. onDestroy tears the WebView down before the activity's own destroy runs.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class NewsDetailActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット
		setContentView(d.getLayoutId("webview_layout"));

		setupHeaderBackMypage("page_title_news_detail", null);

		Intent intent = super.getIntent();
		String newsId = intent.getStringExtra("newsId");

		webView = (WebView) findViewById(d.getIdentifier("wv_mainView", "id"));
		// If the newsId extra is missing, getStringExtra returns null and String.format writes the
		// text null into the path.
		webView.loadUrl(String.format(d.getString("html_file_path_news_format"), getFilesDir() + "/content/", newsId));
	}

	@Override
	public void onDestroy() {
		RelativeLayout layout = (RelativeLayout) findViewById(getIdResource("layout_webViweBase"));
		// Clears listeners and detaches the view from its layout before destroy. The field is
		// nulled so a repeated call skips this block.
		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			if (null != layout) {
				layout.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
