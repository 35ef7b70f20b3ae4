/*
 * SgpSplashActivity picks the next screen from what is stored about the player; each test builds
 * it and lets next() run the main looper until a screen is started, then checks the target class.
 * The last test registers through a title tap on SgpWebviewActivity and then clears the bean's
 * cache, so the term id and auth code must come back from storage.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.solrodex.AppTest;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher's routing and the registration of a new player.
 */
public class SgpLaunchTest extends AppTest {

	@Test
	public void firstStartGoesToTheSequenceScreen() throws Exception {
		Activity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
		assertEquals("com.solrodex.smap.OpeningMovieActivity", next(splash).getComponent().getClassName());
		// A first start records isFirstStarting in the default preferences as the string "true".
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(context).getString("isFirstStarting", null));
	}

	@Test
	public void aKnownPlayerOfflineGoesOnAsTheStoredPrologueFlagSays() throws Exception {
		SgpAppBean bean = SgpAppBean.getInstance(context);
		// A term id plus a stored auth code make a known player, so the splash does not take the
		// first-start route.
		bean.getUserId();
		bean.setAuthCode("AUTH1", null);
		// The prologue flag is stored as the string "true"; with the network removed, the splash
		// goes to SgpWebviewActivity.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("isCommonPrologue", "true").commit();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
		assertEquals(SgpWebviewActivity.class.getName(), next(splash).getComponent().getClassName());
	}

	@Test
	public void aTapOnTheTitleRegistersANewPlayerAndStartsTheGame() throws Exception {
		Activity webview = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// The tap starts registration against the GameServer; next() waits until the game screen
		// is started.
		tap(webview.findViewById(R.id.sgpTitleBase));
		assertEquals("com.solrodex.smap.MyPageActivity", next(webview).getComponent().getClassName());
		SgpAppBean bean = SgpAppBean.getInstance(context);
		String termId = bean.getTermId();
		String authCode = bean.getAuthCode();
		assertTrue(authCode.length() > 0);
		assertFalse(bean.isFirstStarting());
		// kept in the store: read back from the files
		bean.clearData();
		assertEquals(termId, bean.getTermId());
		assertEquals(authCode, bean.getAuthCode());
	}
}
