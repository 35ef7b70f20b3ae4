/*
 * Builds a vertical column of four views in this order: a tap image, a hidden spinner, a hidden
 * WebView and a see-all image. configure must run before loadWebView. checkAccess sets the
 * connectivity flag that loadWebView reads; until checkAccess is called the flag stays false, so a
 * load attempt goes to the no-network listener.
 */
package com.solrodex.smap.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solrodex.sgp.SgpUtility;

/**
 * マイページ下部のバナー
 * バナー画像をタップするか一番下までスクロールするとバナーのWebページを読み込み、その下に「すべてのアプリ」へのリンクを置く。
 */
public class BannerView extends LinearLayout {

	private ImageView clickView = null;
	private ProgressBar spinner = null;
	private WebView webView = null;
	private String baseUrl = null;
	private OnClickListener noNetworkListener = null;
	private boolean accessible = false;
	/**
	 * Set when a load starts and never cleared, so one instance fetches the page at most once,
	 * even across repeated configure calls.
	 */
	private boolean loaded = false;

	public BannerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * バナーを組み立てる
	 * @param clickDrawable バナー読み込み前の画像
	 * @param seeAllDrawable 「すべてのアプリ」の画像
	 * @param baseUrl バナーのURL
	 * @param seeAllListener 「すべてのアプリ」タップ時の処理
	 * @param noNetworkListener 未接続時にバナーをタップした時の処理
	 * @param spinnerMargin バナーの表示位置(px、読み込み中表示はバナー内に置くので使わない)
	 */
	public void configure(Drawable clickDrawable, Drawable seeAllDrawable, String baseUrl,
			OnClickListener seeAllListener, OnClickListener noNetworkListener, int spinnerMargin) {
		// Removes the views from any earlier configure so repeated calls do not stack duplicate
		// children.
		removeAllViews();
		this.baseUrl = baseUrl;
		this.noNetworkListener = noNetworkListener;

		clickView = new ImageView(getContext());
		clickView.setImageDrawable(clickDrawable);
		clickView.setAdjustViewBounds(true);
		clickView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadWebView();
			}
		});
		addView(clickView);

		spinner = new ProgressBar(getContext());
		spinner.setVisibility(GONE);
		addView(spinner);

		webView = new WebView(getContext());
		webView.setVisibility(GONE);
		webView.setWebViewClient(new WebViewClient() {
			// The swap waits for the page to finish, so the tap image stays on screen with the
			// spinner while loading.
			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(GONE);
				clickView.setVisibility(GONE);
				view.setVisibility(VISIBLE);
			}
		});
		addView(webView);

		ImageView seeAllView = new ImageView(getContext());
		seeAllView.setImageDrawable(seeAllDrawable);
		seeAllView.setAdjustViewBounds(true);
		seeAllView.setOnClickListener(seeAllListener);
		addView(seeAllView);
	}

	/**
	 * 通信できるかを確認する
	 */
	public void checkAccess() {
		accessible = SgpUtility.isNetworkConnected(getContext());
	}

	/**
	 * バナーのWebページを読み込む(未接続時は未接続時の処理を行う)
	 */
	public void loadWebView() {
		// Returns without effect before configure, after release, once a load has begun, or when
		// the URL is null or empty.
		if (webView == null || loaded || baseUrl == null || baseUrl.length() == 0) {
			return;
		}
		if (!accessible) {
			if (noNetworkListener != null) {
				noNetworkListener.onClick(this);
			}
			return;
		}
		// Marked before loadUrl, so a second tap or scroll during loading cannot start another
		// request.
		loaded = true;
		spinner.setVisibility(VISIBLE);
		webView.loadUrl(baseUrl);
	}

	/**
	 * WebViewを破棄する
	 */
	public void release() {
		if (webView != null) {
			webView.stopLoading();
			removeView(webView);
			webView.destroy();
			// Nulled so later loadWebView calls return early instead of touching a destroyed view.
			webView = null;
		}
	}
}
