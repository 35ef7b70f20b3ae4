/*
 * Tests the platform core without screens: SgpConfig answers keys from the app's resources,
 * SgpAppBean creates and stores a term id and auth code that SgpUtility can rebuild from the
 * external copy, and SgpHttp posts to the GameServer started in AppTest and hands the parsed JSON
 * to a listener. The HTTP test waits on a flag while idling the main looper, since the listener is
 * called through it.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solrodex.AppTest;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

/**
 * The platform core: SgpConfig's lookups, the term-id / auth-code store (native library), SgpHttp.
 */
public class SgpCoreTest extends AppTest {

	@Test
	public void configReadsResourcesByName() {
		SgpConfig config = SgpConfig.getInstance(context);
		assertEquals("1", config.getAppType());
		assertEquals("com.solrodex.smap.MyPageActivity", config.getStartActivityName());
		// An unknown key gives null rather than an exception; getDrawable behaves the same way for
		// a missing image while a bundled one is found.
		assertNull(config.getString("NO_SUCH_KEY"));
		assertEquals("123456789012", config.getSenderId());
		assertNull(config.getDrawable("no_such_image"));
		assertNotNull(config.getDrawable("blank"));
		assertTrue(config.getLayoutId("sgp_splash_activity_layout") != 0);
		// the player's status: the stored one once SgpAppBean has set it
		assertEquals("1", config.getStatus());
		// Once the bean sets status 2, getStatus returns it in place of the resource value "1".
		SgpAppBean.getInstance(context).setStatus(2);
		assertEquals("2", config.getStatus());
	}

	@Test
	public void termIdAndAuthCodeAreKeptAndRepairedFromTheOtherFile() throws Exception {
		SgpAppBean bean = SgpAppBean.getInstance(context);
		// Getting a term id alone leaves the first-start state on; only storing an auth code turns
		// it off.
		assertTrue(bean.isFirstStarting());
		String termId = bean.getUserId();
		// The generated term id is 32 characters of digits and lowercase letters.
		assertTrue(termId.matches("[0-9a-z]{32}"));
		bean.setAuthCode("AUTH1", null);
		assertFalse(bean.isFirstStarting());

		// the stored values are salted, not plain text
		File local = new File(context.getFilesDir(), ".sgpdata");
		assertFalse(new String(java.nio.file.Files.readAllBytes(local.toPath())).contains(termId));
		// the local file lost: both are read back from the external one and the local one is written again
		assertTrue(local.delete());
		assertEquals(termId, SgpUtility.reconcileTermId(context));
		assertEquals("AUTH1", SgpUtility.loadAuthPair(context)[0]);
		assertTrue(local.exists());
	}

	@Test
	public void httpPutsTheStatusInAReplyWithoutOneAndGivesNullOffline() throws Exception {
		// One-element arrays let the anonymous listener hand back its result, since captured
		// locals must be effectively final.
		final JSONObject[] reply = new JSONObject[1];
		final boolean[] done = new boolean[1];
		SgpHttp.OnPostFinishedListener listener = new SgpHttp.OnPostFinishedListener() {
			public void onPostFinished(JSONObject result) {
				reply[0] = result;
				done[0] = true;
			}
		};
		String url = SgpConfig.getInstance(context).getBaseUrl();
		new SgpHttp(context).post(listener, url + "banner/", new ArrayList<NameValuePair>());
		// No round limit: if the listener is never called this loop never ends.
		while (!done[0]) {
			idle(50);
		}
		assertEquals(200, reply[0].getInt("status"));

		// With no active network SgpHttp still calls the listener, passing null instead of a
		// reply.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		done[0] = false;
		new SgpHttp(context).post(listener, url + "get/", new ArrayList<NameValuePair>());
		while (!done[0]) {
			idle(50);
		}
		assertNull(reply[0]);
	}
}
