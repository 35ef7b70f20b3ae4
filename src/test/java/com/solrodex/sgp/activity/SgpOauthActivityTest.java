/*
 * Runs the account link end to end: setUp adds one device account, each test registers a player by
 * a title tap, opens SgpOauthActivity through SgpUtility's step 3 or 4, picks the one listed
 * account, confirms, and waits for the screen to finish. The result code carries the outcome, 201
 * for a new link and 200 for logging in as the linked player. Tokens are seeded on the
 * AccountManager shadow for SCOPE; in the consent test an authenticator is added instead, and the
 * consent screen's result is delivered by hand. GameServer.linkedGoogleId shows what the server
 * recorded.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SettingsApp;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Google account link: the device's accounts, the choice, the token check and the game server's link.
 */
public class SgpOauthActivityTest extends AppTest {

	/**
	 * The seeded tokens are keyed by this scope string, so it has to match the scope the account
	 * screen asks for.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private AccountManager accounts;
	/**
	 * This account is the only one added, which is why the list below must have exactly one row.
	 */
	private Account account = new Account("player@example.com", "com.google");

	@Before
	public void setUpAccount() {
		accounts = AccountManager.get(context);
		shadowOf(accounts).addAccount(account);
	}

	/** a new player registered by a tap on the title */
	private SgpWebviewActivity registeredPlayer() throws Exception {
		SgpWebviewActivity webview = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		tap(webview.findViewById(R.id.sgpTitleBase));
		assertNotNull(next(webview));
		return webview;
	}

	/** the account screen as the starter opened it, with the device's account chosen and confirmed */
	private SgpOauthActivity chooseAccount(Activity starter) {
		// The account screen is built from the intent the starter actually sent, so its
		// requestCode extra reaches it.
		Intent intent = shadowOf(starter).getNextStartedActivity();
		SgpOauthActivity oauth = Robolectric.buildActivity(SgpOauthActivity.class, intent).setup().get();
		ListView list = (ListView) oauth.findViewById(R.id.sgpOauthListView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.sgpOauthBtn).performClick();
		// Confirming the choice starts the token request.
		SgpWebviewActivityTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		return oauth;
	}

	private static void waitFinished(Activity activity) throws InterruptedException {
		// Up to 300 rounds of 10 ms sleep and a looper idle, about 3 seconds, so background
		// results can arrive before the assert.
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theChosenAccountIsLinkedWithThePlayer() throws Exception {
		// With a token set beforehand, the request completes without a consent screen.
		accounts.setAuthToken(account, SCOPE, "token1");
		SgpWebviewActivity webview = registeredPlayer();
		SgpUtility.startOauthStep4(webview);
		SgpOauthActivity oauth = chooseAccount(webview);
		waitFinished(oauth);

		ShadowActivity shadow = shadowOf(oauth);
		assertEquals(201, shadow.getResultCode());
		assertEquals(account.name, GameServer.linkedGoogleId(SgpAppBean.getInstance(context).getTermId()));
		assertEquals(account.name, SgpAppBean.getInstance(context).getLinkedAccountName());
		// back on the game screen: "linked"
		shadowOf(webview).receiveResult(oauth.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		assertEquals(webview.getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED, account.name), SgpWebviewActivityTest.latestMessage());
	}

	@Test
	@Config(application = SettingsApp.class)
	public void theLinkOpensTheHistoryAndAfterInitTheNextPlayerIsNotLinked() throws Exception {
		// SettingsApp overrides SERVICE_TYPE and EXTRA_MENU; with a linked player the History item
		// is then visible, unlike the default case in SgpBaseActivityTest.
		SettingsApp.settings.put("SERVICE_TYPE", "2");
		SettingsApp.settings.put("EXTRA_MENU", "true");
		accounts.setAuthToken(account, SCOPE, "token4");
		SgpWebviewActivity webview = registeredPlayer();
		SgpUtility.startOauthStep4(webview);
		waitFinished(chooseAccount(webview));
		RoboMenu menu = new RoboMenu(webview);
		webview.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.sgpMenuItemHistory).isVisible());

		// Init, and the next start registers a new player
		webview.onOptionsItemSelected(menu.findItem(1));
		SgpWebviewActivityTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		SgpAppBean bean = SgpAppBean.getInstance(context);
		// clearData makes the bean read storage again, which Init emptied, so registeredPlayer
		// creates a new term id.
		bean.clearData();
		registeredPlayer();
		// The static settings map outlives this test; it is cleared before the asserts so a failed
		// assert cannot leave it set for later tests.
		SettingsApp.settings.clear();
		assertNull(GameServer.linkedGoogleId(bean.getTermId()));
		// With no link, the account name is the empty string, not null.
		assertEquals("", bean.getLinkedAccountName());
	}

	@Test
	public void afterGooglesConsentScreenTheLinkGoesOn() throws Exception {
		// With an authenticator and no token, the token request needs the consent screen, which
		// the account screen starts for result with request code 0.
		shadowOf(accounts).addAuthenticator("com.google");
		SgpWebviewActivity webview = registeredPlayer();
		SgpUtility.startOauthStep4(webview);
		SgpOauthActivity oauth = chooseAccount(webview);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult consent = shadowOf(oauth).getNextStartedActivityForResult();
		assertEquals(0, consent.requestCode);

		// The token is set before RESULT_OK is delivered, so the retried request finds it.
		accounts.setAuthToken(account, SCOPE, "token2");
		shadowOf(oauth).receiveResult(consent.intent, Activity.RESULT_OK, null);
		waitFinished(oauth);
		assertEquals(201, shadowOf(oauth).getResultCode());
	}

	@Test
	public void anotherDeviceLogsInAsThePlayerLinkedToTheAccount() throws Exception {
		accounts.setAuthToken(account, SCOPE, "token3");
		SgpWebviewActivity first = registeredPlayer();
		SgpAppBean bean = SgpAppBean.getInstance(context);
		String termId = bean.getTermId(), authCode = bean.getAuthCode();
		SgpUtility.startOauthStep4(first);
		waitFinished(chooseAccount(first));

		// a new device: nothing stored
		SgpUtility.deleteFile(context, null, true);
		SgpUtility.deleteFile(context, null, false);
		bean.clearData();
		SgpWebviewActivity webview = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// Step 3 logs in with the chosen account instead of linking it, and answers 200.
		SgpUtility.startOauthStep3(webview);
		SgpOauthActivity oauth = chooseAccount(webview);
		waitFinished(oauth);
		assertEquals(200, shadowOf(oauth).getResultCode());

		// Passing 200 back makes the webview continue as the linked player, whose term id and auth
		// code match the first device's.
		shadowOf(webview).receiveResult(oauth.getIntent(), 200, shadowOf(oauth).getResultIntent());
		assertEquals("com.solrodex.smap.MyPageActivity", next(webview).getComponent().getClassName());
		assertEquals(termId, bean.getTermId());
		assertEquals(authCode, bean.getAuthCode());
	}
}
