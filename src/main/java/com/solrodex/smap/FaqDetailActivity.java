/*
 * Shows a FAQ page from a local HTML file in a WebView, and also handles VIEW intents that ask to
 * compose an inquiry mail. For a VIEW intent whose data host is mailto, or whose host is the
 * package name with test and dev removed and whose path is /mailto, setupHeader opens a mail app
 * with a prefilled body and finish is called. onCreate then sets the layout and loads the page
 * path formatted from the content directory and the faqId extra. onDestroy detaches and destroys
 * the WebView before calling super.
 */
package com.solrodex.smap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpUtility;

import java.util.Locale;

/**
 * 「Ｑ＆Ａ」画面を表示するアクティビティ
 *
 */
public class FaqDetailActivity extends BaseActivity {

    /**
     * Package-private. It is set in onCreate and released in onDestroy.
     */
    WebView webView;

    /*
     * 問い合わせメールを作成してメーラーを起動する
     */
    private void setupHeader() {
        
        String playerName = this.getPlayerName();
        // Manufacturer and model are joined by one space.
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String appVersion = String.valueOf(this.getConfig().getAppVersion());
        String country = Locale.getDefault().getCountry();

        // The format string receives five values in this order: player name, device name, Android
        // release, app version and country code.
        String mailBody = String.format(resourceHelper.getString("inquiry_mail_text_format"),
                playerName, deviceName, androidVersion, appVersion ,country);

        // When no app can handle the intent, ActivityNotFoundException is caught and a dialog with
        // an error message is shown instead.
        try {
            // ACTION_SENDTO with a bare mailto: URI targets apps that handle mailto, and the
            // recipient is supplied through EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { resourceHelper.getString("inquiry_mail_address") });
            intent.putExtra(Intent.EXTRA_TEXT, mailBody);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // メーラーが起動できない場合はエラーを表示
            SgpUtility.showMessageDialog(this.activity, resourceHelper.getString("dialog_msg_invite_call_mailer_error"));
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //端末へのメール起動
        if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
            Uri _uri=getIntent().getData();
            String _pack=this.getPackageName();
            // Every occurrence of test and dev is removed from the package name before it is
            // compared with the URI host.
            _pack=_pack.replace("test","");
            _pack=_pack.replace("dev","");
            if(_uri!=null){
                if(_uri.getHost().equals("mailto")){
                    setupHeader();
                    FaqDetailActivity.this.finish();
                }else if(_uri.getHost().equals(_pack)){
                    if("/mailto".equals(_uri.getPath())){
                        setupHeader();
                        FaqDetailActivity.this.finish();
                    }
                }
            }
        }
        
        setContentView(resourceHelper.getLayoutId("webview_layout"));
        setupHeaderBackMypage("page_title_faq", null);
        
        // faqId carries the file key name set by FaqListActivity. A missing extra gives null,
        // which String.format writes into the path as the text null.
        String str = getIntent().getStringExtra("faqId");

        webView = (WebView)this.findViewById(resourceHelper.getResourceId("wv_mainView", "id"));
        String baseDir = this.getFilesDir()+"/content/";

        String url = String.format(resourceHelper.getString("html_file_path_faq_format"), baseDir, str);
        webView.loadUrl(url);
    }
    @Override
    public void onDestroy() {
        // Looked up before the WebView is torn down, so the WebView can be removed from this
        // container.
        RelativeLayout webBase =  (RelativeLayout)findViewById(getIdResource("layout_webViweBase"));;
        if (webView != null) {
            webView.stopLoading();
            // Passing true also deletes the cache files on disk, not only the in-memory cache.
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            if (webBase != null) {
                webBase.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
