/*
 * Drives SgpWebView inside SgpWebviewActivity through Robolectric shadows, calling its
 * WebViewClient and WebChromeClient callbacks directly instead of loading real pages. The setup
 * sets the activity layout, registers the view with the app bean, then calls setup and load, so
 * every test starts with the top page loaded. Anything the view posts to the main thread only
 * lands after the shadow main looper is idled. The started, click and alert helpers do that idling
 * and pass fake JsResult objects, so the tests can read started intents, dialog messages and
 * answers right after each call.
 */
package com.solrodex.sgp.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The web game container: SgpWebView set up and loaded as SgpWebviewActivity.continuePlay's web branch does,
 * its links, navigation bars and offline retry, and the web → native bridge (the registered interface and the alert commands).
 */
public class SgpWebViewTest extends AppTest {

	private SgpWebviewActivity activity;
	private SgpWebView web;
	private String base;

	@Before
	public void openTheWebGame() {
		base = SgpConfig.getInstance(context).getBaseUrl();
		// The activity is fully set up before its layout is replaced, so the SgpWebView below is
		// the one in sgp_webview_activity_layout.
		activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		activity.setContentView(R.layout.sgp_webview_activity_layout);
		web = (SgpWebView) activity.findViewById(R.id.sgpWebView);
		// The web view is registered with the app bean before setup, in the same order as the
		// activity's own web branch.
		activity.getAppBean().setWebView(web);
		web.setup(activity);
		// The first test asserts that this load ends at the base URL, so the top URL resolves to
		// the base URL here.
		web.load(SgpConfig.getInstance(context).getTopUrl());
	}

	private Intent started() {
		// Activity starts from the web view are posted, so the main looper is drained before the
		// next started intent is taken; it is null if nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(int which) {
		// Acts on the most recent dialog only, then idles so that the button's posted work, such
		// as a reload or a finish, has run before the test asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean alert(String message) {
		// A no-op receiver is enough, because only the confirmed or cancelled state of the result
		// is read back.
		JsResult result = new JsResult(r -> { });
		((WebChromeClient) shadowOf(web).getWebChromeClient()).onJsAlert(web, base, message, result);
		return result.getResult();
	}

	@Test
	public void pagesLoadWithTheUserAgentAndOfflineTheLoadAsksToRetry() {
		assertEquals(base, shadowOf(web).getLastLoadedUrl());
		// The user agent is sent as an explicit header on each load, with a build suffix, here 0.
		assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("User-Agent").endsWith(" Build:0"));
		// a page that fails is loaded once more; when it fails again the load asks to retry
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The first failure of a page only reloads the same URL, with no dialog.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", base + "down/");
		assertEquals(base + "down/", shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, base + "down/", null);
		// A second failure after the page restarts is what raises the network-error dialog.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", base + "down/");
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_NETWORK), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		click(DialogInterface.BUTTON_POSITIVE);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, load shows the retry dialog instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		web.load(base + "page2/");
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_NETWORK), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The network is restored before the positive click, so the retry finds it online and
		// loads page2.
		shadowOf(cm).setActiveNetworkInfo(online);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(base + "page2/", shadowOf(web).getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(null);
		web.load(base + "page3/");
		// The negative button on the retry dialog closes the activity instead of retrying.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gameLinksStayAndOtherLinksOpenOutside() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// URLs under the base URL stay in the web view; any other URL is handed to an ACTION_VIEW
		// intent and reported as handled.
		assertFalse(client.shouldOverrideUrlLoading(web, base + "story/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/help"));
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());
	}

	@Test
	public void theNavigationBarsRunTheirTargetsAndHideOnTheirPages() throws Exception {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.navibutton_h_layout);
		buttons.getChildAt(1).performClick();
		// The second button loads mypage with the app bean's query parameters appended after "?".
		assertEquals(base + "mypage/" + activity.getAppBean().getQueryParameters("?"), shadowOf(web).getLastLoadedUrl());
		buttons.getChildAt(0).performClick();
		// The first button does not navigate natively; it runs the page's own backHistory script.
		assertEquals("javascript:backHistory();", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		View barF = activity.findViewById(R.id.sgpWebviewNavigationbarF);
		client.onPageStarted(web, base + "fullscreen/", null);
		client.onPageFinished(web, base + "fullscreen/");
		// The F bar is hidden while a fullscreen page is shown and reappears on the next ordinary
		// page.
		assertEquals(View.GONE, barF.getVisibility());
		client.onPageStarted(web, base + "story/", null);
		client.onPageFinished(web, base + "story/");
		assertEquals(View.VISIBLE, barF.getVisibility());
		idle(200);
	}

	@Test
	public void theRegisteredInterfaceReachesTheScreenTheSoundAndTheAccountLink() {
		// The page-side bridge is registered under the name "sgp".
		SgpJavaScriptInterface bridge = (SgpJavaScriptInterface) shadowOf(web).getJavascriptInterface("sgp");
		assertTrue(bridge.isOnline());
		bridge.setKeepScreenOn(true);
		// setKeepScreenOn posts to the main thread, so the window flag is only set after the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener captures each MediaPlayer the bridge builds, so players.get(0) is
		// the BGM player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		bridge.playBgm("bgm_title");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		bridge.stopBgm();
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping BGM releases the player rather than just pausing it, leaving it in the END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		bridge.showTerms();
		assertEquals("com.solrodex.smap.TermsOfUseActivity", started().getComponent().getClassName());
		bridge.showAccountLink();
		assertEquals(activity.getString(R.string.SGP_MSG_CONFIRM_LINK), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		click(DialogInterface.BUTTON_POSITIVE);
		Intent link = started();
		assertEquals(SgpOauthActivity.class.getName(), link.getComponent().getClassName());
		// The account link opens OAuth with requestCode 4, while the change_account alert below
		// uses 3.
		assertEquals(4, link.getIntExtra("requestCode", 0));
		bridge.playMovie("op");
		assertEquals("op", started().getStringExtra("play_file"));
	}

	@Test
	public void alertCommandsReachBillingSoundClipboardAndAccount() {
		// A recognised command confirms its JsResult, so the page's alert call returns at once
		// without a dialog.
		assertTrue(alert("start_billing"));
		assertEquals(SgpBillingActivity.class.getName(), started().getComponent().getClassName());
		alert("change_account");
		assertEquals(3, started().getIntExtra("requestCode", 0));
		alert("play_movie:op");
		assertEquals(SgpMovieActivity.class.getName(), started().getComponent().getClassName());

		alert("sound_off");
		assertFalse(SgpUtility.isSoundEnabled(context));
		JsResult sound = new JsResult(r -> { });
		((WebChromeClient) shadowOf(web).getWebChromeClient()).onJsConfirm(web, base, "get_sound", sound);
		// With sound off, the get_sound confirm is answered false.
		assertFalse(sound.getResult());
		// a page's confirm is answered when its dialog is closed by the back key too
		JsResult leave = new JsResult(r -> { });
		((WebChromeClient) shadowOf(web).getWebChromeClient()).onJsConfirm(web, base, "Leave?", leave);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The back key cancels the dialog instead of pressing a button, and the result must still
		// be released as cancelled.
		shadowOf(confirm).getOnCancelListener().onCancel(confirm);
		assertTrue(shadowOf(leave).wasCancelled());
		alert("sound_on");
		assertTrue(SgpUtility.isSoundEnabled(context));

		// Only the text after the first colon is copied, here INV42.
		alert("to_clipboard:INV42");
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INV42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// any other text is a plain message
		alert("Welcome!");
		assertEquals("Welcome!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
