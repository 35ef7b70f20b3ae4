package com.solrodex.smap.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.ScreensATest;
import com.solrodex.smap.item.CharacterItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Issue 4: the start-up load chain against the stand-in server, the user data kept over a restart, the incentive queue.
 */
public class DataLayerTest extends ScreensATest {

	private String authCode;

	@Before
	public void notLoaded() throws Exception {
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

	private File content(String name) {
		return new File(context.getFilesDir(), "content/" + name);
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
}
