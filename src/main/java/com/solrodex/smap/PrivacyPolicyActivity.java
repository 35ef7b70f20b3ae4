/*
 * Shows the privacy policy in a WebView. If an HTML copy exists at policy/html_policy.html under
 * the app's internal files directory, that copy is loaded. Otherwise a fixed URL from string
 * resources is loaded. onDestroy stops the WebView, detaches it and destroys it before the base
 * class finishes teardown.
 */
package com.solrodex.smap;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * プライバシーポリシーアクティビティ
 */
public class PrivacyPolicyActivity extends BaseActivity {

	/**
	 * Kept as a field so onDestroy can tear down the same view that onCreate loaded. It is set to
	 * null once destroyed.
	 */
	WebView webView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面生成
        setContentView(ResourceHelper.getLayoutResource("webview_layout"));

        // タイトルバー設定
        setupHeaderBackMypage("page_title_privacy_policy", null);
        
        //Webview設定
        webView = (WebView)findViewById(getIdResource("wv_mainView"));

        // HTMLファイルパスを取得する
        String htmlFilePath;
        
        // Resolves to something like <filesDir>/policy/html_policy.html. Nothing here creates this
        // file, so the exists check below picks the source.
        File dataFile = new File(getFilesDir().getAbsolutePath() + "/policy/" + "html_policy.html");
        
        ResourceHelper.logDebug(className, "Path [ " +  dataFile.getAbsolutePath() + " ]");
        
        // ファイル存在チェックを行い存在する場合はファイル名を指定
        if (dataFile.exists()) {
        	ResourceHelper.logDebug(className, "files/policy/にファイルが存在");
        	
        	// The resource format string takes the absolute path as its only argument to build the
        	// URL for loadUrl.
        	htmlFilePath = String.format(ResourceHelper.getStringResource("html_file_path_policy_format"), dataFile.getAbsolutePath());
        	
        	webView.loadUrl(htmlFilePath);
        } else {
        	ResourceHelper.logDebug(className, "assetsにファイルが存在");
        	
        	// Fallback URL read as-is from string resources. The log line above labels this case
        	// as assets.
        	htmlFilePath = ResourceHelper.getStringResource("html_file_path_policy");
            
        	webView.loadUrl(htmlFilePath);
        }
        
	}
	
	@Override
	public void onDestroy() {
		// Looked up before teardown so the WebView can be removed from this parent. It may be null
		// if the layout lacks that id.
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(getIdResource("layout_webViweBase"));
		
		if (webView != null) {
			// Loading is stopped and both clients are cleared before the view is detached, so the
			// cleared clients get no further callbacks.
			webView.stopLoading();
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			
			if (relativeLayout != null) {
				relativeLayout.removeView(webView);
			}
			
			webView.removeAllViews();
			// Called only after the view is removed from the layout. Nulling the field afterward
			// makes a repeated call skip this block.
			webView.destroy();
			webView = null;
		}
		
		// The superclass runs only after the WebView cleanup above.
		super.onDestroy();		
	}
}
