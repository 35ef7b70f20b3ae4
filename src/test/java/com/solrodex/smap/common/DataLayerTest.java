/*
 * Drives the data layer through real activities on Robolectric. Each test first brings the app to
 * a registered state through the inherited launch helpers. It then starts a screen or calls
 * LoadDataManager, and checks the files under content, the database rows and the in-memory items.
 * Network availability is switched through the ConnectivityManager shadow. Tests that go offline
 * keep the old NetworkInfo so that a later step can put it back when it needs the server.
 */
package com.solrodex.smap.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.ScreensATest;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.item.MetaDataCacheItem;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.MigrationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The start-up load chain against the stand-in server, the user data kept over a restart, the incentive queue,
 * the new-version prompt.
 */
public class DataLayerTest extends ScreensATest {

	/**
	 * Auth code of the registered player, captured in firstRun and used as the key of every
	 * DatabaseManager metadata and user-data lookup below.
	 */
	private String authCode;

	@Before
	public void notLoaded() throws Exception {
		// Clears the private static dataLoaded flag by reflection before every test, so
		// isDataLoaded cannot report a load this test never ran. The test for a restart also calls
		// this after newProcess, so the next start must load again.
		Field loaded = LoadDataManager.class.getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		loaded.set(null, false);
	}

	/** a registered player whose pack is unpacked and whose prologue is done, as the first run leaves it before the initial load */
	private void firstRun() throws Exception {
		launchToNameScreen();
		// Read only after the launch helper has run, and kept for the lookups in the tests.
		authCode = SgpAppBean.getInstance(context).getAuthCode();
		LoadDataManager.getInstance().setCommonPrologue(1);
	}

	/** as the initial load leaves it: later starts are not first starts */
	private void afterFirstStart() throws Exception {
		firstRun();
		// The preference is a string, so false is stored as text.
		GlobalPreferences.getInstance().putDefaultString("isFirstStarting", "false");
	}

	/**
	 * Path under filesDir/content; for example, content("n01.html") is filesDir/content/n01.html.
	 */
	private File content(String name) {
		return new File(context.getFilesDir(), "content/" + name);
	}

	/**
	 * Swaps the active NetworkInfo on the shadow and returns the one it replaced. Passing null
	 * makes the app see no connection; passing the returned value back restores it.
	 */
	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return old;
	}

	@Test
	public void theLoadChainFetchesWhatIsMissingMovesItIntoContentAndSyncsTheUserData() throws Exception {
		firstRun();
		// Gives filesDir 100000 blocks in total, free and available on the StatFs shadow, so any
		// StatFs query the load makes on it sees room.
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
		// files the pack lacks (or that went stale): a character image, an invitation still, the news and guide html
		String[] missing = { "c01_mypage.png", "i01.png", "n01.html", "g01.html", "c02.html" };
		for (String name : missing) {
			// delete() returning true proves each file existed after the first run, so the later
			// length check shows a fresh download and not a file that was never removed.
			assertTrue(name, content(name).delete());
		}
		// open and next come from the base class. The load screen runs its chain, and the activity
		// it starts next must be MyPage.
		Activity load = open(InitialDataLoadActivity.class, new Intent(context, InitialDataLoadActivity.class));
		assertEquals(MyPageActivity.class.getName(), next(load).getComponent().getClassName());

		LoadDataManager ldm = LoadDataManager.getInstance();
		assertTrue(ldm.isDataLoaded());
		for (String name : missing) {
			// A length above zero shows each file came back with content and was not only created
			// empty.
			assertTrue(name, content(name).length() > 0);
		}
		// The temp directory under the cache must be gone once the downloads are moved into
		// content.
		assertFalse(new File(context.getCacheDir(), "temp").exists());
		// Index 1 is the second character, so its id shows the metadata reached the in-memory
		// lists.
		assertEquals("c02", ldm.getCharacters().get(1).getCharacterId());
		assertEquals("n01", ldm.getNews().get(0).getNewsId());
		assertNotNull(DatabaseManager.getInstance().getMetadataValue(authCode, "r2/meta_data/get/"));
		// the server's merged user data is applied and kept: it knows the prologue is done
		JSONObject synced = new JSONObject(DatabaseManager.getInstance().getUserDataValue(authCode, "r2/user_data/sync/"));
		assertEquals("1", synced.getJSONObject("user").getString("prologue_comp_flg"));
	}

	@Test
	public void userDataSavedOnPauseComesBackOnTheNextStart() throws Exception {
		afterFirstStart();
		// Offline, so MyPage starts from stored data only. online holds the previous NetworkInfo
		// for the end of the test.
		NetworkInfo online = network(null);
		ActivityController<MyPageActivity> mypage = Robolectric.buildActivity(MyPageActivity.class).setup();
		LoadDataManager.getInstance().markScenarioPlayed("s01");
		LoadDataManager.getInstance().markScenarioStillRead("s01", "s01_01");
		// Pausing is the step under test: the flags set just above must be written out here,
		// before the process goes away.
		mypage.pause();

		// newProcess plus the reset flag mimic a cold start, so the values asserted next can only
		// come from what the pause saved.
		newProcess();
		notLoaded();
		Robolectric.buildActivity(MyPageActivity.class).setup();
		LoadDataManager ldm = LoadDataManager.getInstance();
		assertEquals(1, ldm.findScenarioInAll("s01").getUnReadFlg());
		assertEquals(1, ldm.findScenarioStillItem("c01", "s01", "s01_01").getLockFlg());
		// s02 was never touched and stays 0, so the 1s above come from the save and not from a
		// blanket default.
		assertEquals(0, ldm.findScenarioInAll("s02").getUnReadFlg());
		network(online);
	}

	@Test
	public void anIncentiveThatFailsIsQueuedAndResentOnTheNextResume() throws Exception {
		afterFirstStart();
		NetworkInfo online = network(null);
		// With no network the send fails, so event type "1" must land in the send queue rather
		// than be dropped.
		new GameIncentiveRegistrationApi(context).register("1", System.currentTimeMillis());
		// Lets any background work of the failed send finish before the queue is read.
		idle(500);
		assertEquals(1, DatabaseManager.getInstance().getSendIncentives().size());
		assertEquals("1", DatabaseManager.getInstance().getSendIncentives().get(0).getEventType());

		network(online);
		// Back online, setting up MyPage should resend the queue. The loop polls at most 100 times
		// with 100 ms idles and stops as soon as the queue is empty.
		Robolectric.buildActivity(MyPageActivity.class).setup();
		for (int i = 0; i < 100 && DatabaseManager.getInstance().getSendIncentives().size() > 0; i++) {
			idle(100);
		}
		assertEquals(0, DatabaseManager.getInstance().getSendIncentives().size());
	}

	@Test
	public void aRestartedLoadRefreshesTheContentWithoutLeavingTheScreen() throws Exception {
		afterFirstStart();
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
		NetworkInfo online = network(null);
		// MyPage is set up while offline, and the connection comes back only before restartLoad,
		// so the download checked below is the one restartLoad starts.
		MyPageActivity mypage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		network(online);
		assertTrue(content("n01.html").delete());

		// restartLoad is given MyPage as the screen to run the chain from. The loop waits for
		// isDataLoaded in the same 100-by-100 ms way.
		LoadDataManager.getInstance().restartLoad(mypage);
		for (int i = 0; i < 100 && !LoadDataManager.getInstance().isDataLoaded(); i++) {
			idle(100);
		}
		assertTrue(LoadDataManager.getInstance().isDataLoaded());
		assertTrue(content("n01.html").length() > 0);
		// No next activity: the refresh happens in place and does not hand off to the load screen.
		assertNull(shadowOf(mypage).getNextStartedActivity());
	}

	@Test
	public void legacyPendingSendsMigrateIntoTheFlagsAndTheirTablesGo() throws Exception {
		afterFirstStart();
		network(null);
		MyPageActivity mypage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		// tables an older version left with sends that never reached the server
		SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("smap.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("CREATE TABLE send_scenarios(id INTEGER PRIMARY KEY, auth_code TEXT, scenario_id TEXT)");
		old.execSQL("CREATE TABLE send_stills(id INTEGER PRIMARY KEY, auth_code TEXT, still_id TEXT)");
		old.execSQL("CREATE TABLE send_prologue(id INTEGER PRIMARY KEY, auth_code TEXT)");
		old.execSQL("INSERT INTO send_scenarios(auth_code, scenario_id) VALUES ('" + authCode + "', 's01')");
		old.execSQL("INSERT INTO send_stills(auth_code, still_id) VALUES ('" + authCode + "', 's01_01')");
		old.execSQL("INSERT INTO send_prologue(auth_code) VALUES ('" + authCode + "')");
		old.close();
		// Set back to 0, so only the send_prologue row can make the prologue 1 after migration.
		LoadDataManager.getInstance().setCommonPrologue(0);

		// runMigration must move each legacy row into the item flags, finish a load and drop all
		// three tables.
		new MigrationManager().runMigration(mypage);
		LoadDataManager ldm = LoadDataManager.getInstance();
		assertTrue(ldm.isDataLoaded());
		assertEquals(1, ldm.findScenarioInAll("s01").getUnReadFlg());
		assertEquals(1, ldm.findScenarioStillItem("c01", "s01", "s01_01").getLockFlg());
		assertEquals(1, ldm.getCommonPrologue());
		for (String table : new String[] { "send_scenarios", "send_stills", "send_prologue" }) {
			assertFalse(table, DatabaseManager.getInstance().tableExists(table));
		}
		// the read-end and the unlock are kept in the stored user data
		JSONObject saved = new JSONObject(DatabaseManager.getInstance().getUserDataValue(authCode, "r2/user_data/sync/"));
		// The stored sync JSON nests per scenario and then per still, so the read-end flag sits
		// under scenario.s01 and the lock flag under scenario.s01.still.s01_01.
		assertEquals("1", saved.getJSONObject("scenario").getJSONObject("s01").getString("readend_flg"));
		assertEquals("1", saved.getJSONObject("scenario").getJSONObject("s01").getJSONObject("still").getJSONObject("s01_01").getString("lock_flg"));
	}

	@Test
	public void anAppBelowTheMetadataVersionIsAskedToUpdateAndExits() throws Exception {
		afterFirstStart();
		// Rewrites only the version of the stored metadata, to 999, so the installed app is below
		// it. The rest of the JSON stays as the start needs it.
		JSONObject metadata = new JSONObject(DatabaseManager.getInstance().getMetadataValue(authCode, "r2/meta_data/get/"));
		MetaDataCacheItem item = new MetaDataCacheItem();
		item.setAuthCode(authCode);
		item.setKey("r2/meta_data/get/");
		item.setValue(metadata.put("version", "999").toString());
		DatabaseManager.getInstance().saveMetaDataCache(item);
		// Offline, so the start runs from the stored data written above.
		network(null);

		MyPageActivity mypage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		// dialog() from the base class returns the latest AlertDialog. Its message must be the SGP
		// new-version text.
		AlertDialog prompt = dialog();
		assertEquals(context.getString(com.solrodex.sgp.R.string.SGP_MSG_INFO_USE_NEW_VERSION), shadowOf(prompt).getMessage());
		// Pressing the positive button must start a view of this package's store page and kill the
		// process; both are checked through shadows.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(),
				shadowOf(mypage).getNextStartedActivity().getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
