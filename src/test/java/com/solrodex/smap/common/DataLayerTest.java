package com.solrodex.smap.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.ScreensATest;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.item.MetaDataCacheItem;
import com.solrodex.smap.utils.GlobalPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Issue 4: the start-up load chain against the stand-in server, the user data kept over a restart, the incentive queue,
 * the new-version prompt.
 */
public class DataLayerTest extends ScreensATest {

	private String authCode;

	@Before
	public void notLoaded() throws Exception {
		// media that never ends: Robolectric doubles the events of a looping player at each end (the title BGM loops)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		Field loaded = LoadDataManager.class.getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		loaded.set(null, false);
	}

	/** a registered player whose pack is unpacked and whose prologue is done, as the first run leaves it before the initial load */
	private void firstRun() throws Exception {
		launchToNameScreen();
		authCode = SgpAppBean.getInstance(context).getAuthCode();
		LoadDataManager.getInstance().setCommonPrologue(1);
	}

	/** as the initial load leaves it: later starts are not first starts */
	private void afterFirstStart() throws Exception {
		firstRun();
		GlobalPreferences.getInstance().putDefaultString("isFirstStarting", "false");
	}

	private File content(String name) {
		return new File(context.getFilesDir(), "content/" + name);
	}

	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return old;
	}

	@Test
	public void theLoadChainFetchesWhatIsMissingMovesItIntoContentAndSyncsTheUserData() throws Exception {
		firstRun();
		// files the pack lacks (or that went stale): a character image, an invitation still, the news and guide html
		String[] missing = { "c01_mypage.png", "i01.png", "n01.html", "g01.html", "c02.html" };
		for (String name : missing) {
			assertTrue(name, content(name).delete());
		}
		Activity load = open(InitialDataLoadActivity.class, new Intent(context, InitialDataLoadActivity.class));
		assertEquals(MyPageActivity.class.getName(), next(load).getComponent().getClassName());

		LoadDataManager ldm = LoadDataManager.getInstance();
		assertTrue(ldm.isDataLoaded());
		for (String name : missing) {
			assertTrue(name, content(name).length() > 0);
		}
		assertFalse(new File(context.getCacheDir(), "temp").exists());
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
		NetworkInfo online = network(null);
		ActivityController<MyPageActivity> mypage = Robolectric.buildActivity(MyPageActivity.class).setup();
		LoadDataManager.getInstance().markScenarioPlayed("s01");
		LoadDataManager.getInstance().markScenarioStillRead("s01", "s01_01");
		mypage.pause();

		newProcess();
		notLoaded();
		Robolectric.buildActivity(MyPageActivity.class).setup();
		LoadDataManager ldm = LoadDataManager.getInstance();
		assertEquals(1, ldm.findScenarioInAll("s01").getUnReadFlg());
		assertEquals(1, ldm.findScenarioStillItem("c01", "s01", "s01_01").getLockFlg());
		assertEquals(0, ldm.findScenarioInAll("s02").getUnReadFlg());
		network(online);
	}

	@Test
	public void anIncentiveThatFailsIsQueuedAndResentOnTheNextResume() throws Exception {
		afterFirstStart();
		NetworkInfo online = network(null);
		new GameIncentiveRegistrationApi(context).register("1", System.currentTimeMillis());
		idle(500);
		assertEquals(1, DatabaseManager.getInstance().getSendIncentives().size());
		assertEquals("1", DatabaseManager.getInstance().getSendIncentives().get(0).getEventType());

		network(online);
		Robolectric.buildActivity(MyPageActivity.class).setup();
		for (int i = 0; i < 100 && DatabaseManager.getInstance().getSendIncentives().size() > 0; i++) {
			idle(100);
		}
		assertEquals(0, DatabaseManager.getInstance().getSendIncentives().size());
	}

	@Test
	public void anAppBelowTheMetadataVersionIsAskedToUpdateAndExits() throws Exception {
		afterFirstStart();
		JSONObject metadata = new JSONObject(DatabaseManager.getInstance().getMetadataValue(authCode, "r2/meta_data/get/"));
		MetaDataCacheItem item = new MetaDataCacheItem();
		item.setAuthCode(authCode);
		item.setKey("r2/meta_data/get/");
		item.setValue(metadata.put("version", "999").toString());
		DatabaseManager.getInstance().saveMetaDataCache(item);
		network(null);

		MyPageActivity mypage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		AlertDialog prompt = dialog();
		assertEquals(context.getString(com.solrodex.sgp.R.string.SGP_MSG_INFO_USE_NEW_VERSION), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(),
				shadowOf(mypage).getNextStartedActivity().getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
