package com.solrodex.smap.scenario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.smap.GoMyPageActivity;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.YouHaveGotMailActivity;
import com.solrodex.smap.api.BookmarkApi;
import com.solrodex.smap.api.BookmarkApiResult;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The engine's jobs through StartActivity, MainView's frames and the real scene chain on scenario DBs made here.
 */
public class StoryJobsTest extends AppTest {

	/**
	 * setUpRig builds a new rig before each test, so the canvas, the frame clock and the activity
	 * never carry over between tests.
	 */
	private StoryRig rig;

	@Before
	public void setUpRig() {
		rig = new StoryRig();
	}

	static final String STORY = "<WINDOW VISIBLE=\"TRUE\" NAME=\"\" TYPE=\"1\">\n"
			+ "<IMG LAYER=\"0\" SRC=\"bg_park.png\">\n"
			+ "<IMG LAYER=\"1\" SRC=\"ch_ren.png\" X=\"XC\" Y=\"YC\">\n"
			+ "<WINDOW VISIBLE=\"TRUE\" NAME=\"Ren\" TYPE=\"1\">\n"
			+ "Hello, <KEYWORD KEYWORD=\"FIRST_NAME\">!\n"
			+ "Nice weather today.\n"
			+ "<SELECT TEXT=\"Say hi\">\n"
			+ "<WINDOW VISIBLE=\"TRUE\" NAME=\"Ren\" TYPE=\"1\">\n"
			+ "You said hi.\n"
			+ "<END>\n"
			+ "<SELECT TEXT=\"Stay quiet\">\n"
			+ "<WINDOW VISIBLE=\"TRUE\" NAME=\"Ren\" TYPE=\"1\">\n"
			+ "You stayed quiet.\n"
			+ "<END>\n"
			+ "<WINDOW VISIBLE=\"TRUE\" NAME=\"Narrator\" TYPE=\"1\">\n"
			+ "See you tomorrow.\n";

	/**
	 * main.adv is passed first, so db() records it as the startindex script; the two images are
	 * stored as BLOBs next to it.
	 */
	private File story(String name, String script) throws Exception {
		return StoryRig.db(new File(rig.context.getFilesDir(), "scenario/" + name), "main.adv", script,
				"bg_park.png", StoryRig.png(640, 960), "ch_ren.png", StoryRig.png(600, 900));
	}

	@Test
	public void aStoryPlaysItsPagesAChoiceAndEnds() throws Exception {
		rig.freshStory(true);
		rig.start(story("s1", STORY));
		rig.page("Hello, Hanako!\nNice weather today.\n");
		assertEquals("Ren", rig.script().speakerName);
		assertNotNull(rig.script().getBackground());
		// Id 1 is the IMG with LAYER="1"; the pref checked next carries the same layer number in
		// its key.
		assertNotNull(rig.script().getImageManager().findById(1));
		assertEquals("ch_ren.png", rig.prefs().getString("ImgPerson1Src", null));

		rig.turn();
		rig.until(() -> rig.script().choices.size() == 2);
		assertEquals(Integer.valueOf(11), rig.script().choices.get("Stay quiet"));
		// a press dragged off the choices and let go takes none
		rig.frames(1);
		// The 200 ms pass lets the choice scene finish sliding in before the press, so the press
		// lands on a settled button.
		rig.pass(200);
		rig.touch(MotionEvent.ACTION_DOWN, rig.width() / 2, rig.choiceY(0, 2));
		rig.frames(1);
		rig.touch(MotionEvent.ACTION_MOVE, rig.width() / 2, 5);
		rig.frames(1);
		rig.touch(MotionEvent.ACTION_UP, rig.width() / 2, 5);
		rig.frames(2);
		// The 3100 ms pass matches the blink that choose() waits out, so a choice taken by mistake
		// would already have changed the count.
		rig.pass(3100);
		assertEquals(2, rig.script().choices.size());
		rig.choose(1, 2);
		rig.page("You stayed quiet.\n");
		assertTrue(rig.prefs().getString("HISTORY_TEXT", "").contains("[choices]\nStay quiet"));

		// END jumps past the choice block, to the line right after it
		rig.turn();
		rig.page("See you tomorrow.\n");
		assertEquals("Narrator", rig.script().speakerName);
		rig.turn();
		// After the last page no lines remain; the test waits for the script's visible flag, then
		// expects the activity to be finishing.
		rig.until(() -> rig.script().isVisible());
		assertTrue(rig.activity.isFinishing());
	}

	@Test
	public void aTapFirstShowsTheWholePageAndTheNextTurnsIt() throws Exception {
		rig.freshStory(true);
		rig.start(story("s2", STORY));
		// The page is checked while it is still scrolling in, before any tap.
		rig.until(() -> rig.text() != null && rig.text().startsWith("Hello"));
		rig.tapText();
		rig.frames(2);
		// Two frames after the first tap the page has not turned; only the second tap leads on to
		// the choices.
		assertTrue(rig.text().startsWith("Hello"));
		rig.tapText();
		rig.until(() -> rig.script().choices.size() == 2);
	}

	@Test
	public void aStoryResumesAtItsSavedPage() throws Exception {
		rig.freshStory(true);
		File db = story("s3", STORY);
		rig.start(db);
		rig.page("Hello, Hanako!\nNice weather today.\n");
		// The saved line is 4, the Hello line, so after finish the next start reads from there and
		// restores the images too.
		assertEquals("4", rig.prefs().getString("NowAdvReadLine", null));
		rig.activity.finish();

		rig.start(db);
		rig.page("Hello, Hanako!\nNice weather today.\n");
		assertNotNull(rig.script().getBackground());
		assertNotNull(rig.script().getImageManager().findById(1));
	}

	@Test
	public void theFastForwardIconSkipsToTheChoice() throws Exception {
		rig.freshStory(true);
		rig.start(story("s4", STORY));
		rig.frames(3);
		// The point is 90% of the width across and 3% of the width down, the top-right icon.
		// frames(3) lets it be drawn before the tap.
		rig.tap(rig.width() * 0.9f, rig.width() * 0.03f);
		rig.until(() -> rig.script().choices.size() == 2);
		// The skipped text still reaches the history.
		assertTrue(rig.prefs().getString("HISTORY_TEXT", "").contains("Nice weather today."));
	}

	@Test
	public void aLongPressHidesTheWindowAndTheNextTapBringsItBack() throws Exception {
		rig.freshStory(true);
		rig.start(story("s5", STORY));
		rig.page("Hello, Hanako!\nNice weather today.\n");
		// The page is shown whole first, so the long press is not taken as the tap that completes
		// it.
		rig.tapText();
		// The y sits 160 units above the bottom on a 640-wide scale, e.g. 160 px when the width is
		// 640.
		float y = rig.height() - rig.width() / 640f * 160f;
		rig.touch(MotionEvent.ACTION_DOWN, rig.width() / 2, y);
		// The wall clock and the main looper are both moved on 1600 ms, so the hold counts as long
		// whichever clock times it.
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		rig.frames(1);
		rig.touch(MotionEvent.ACTION_UP, rig.width() / 2, y);
		rig.pass(200);
		rig.tapText();
		rig.pass(200);
		// The tap that brought the window back must not turn the page.
		assertTrue(rig.text().startsWith("Hello"));
		rig.tapText();
		rig.until(() -> rig.script().choices.size() == 2);
	}

	@Test
	public void aMailIsShownAtTheChapterEnd() throws Exception {
		ScenarioItem scenario = new ScenarioItem();
		scenario.setScenarioId("s6");
		scenario.setScenarioProductId("s6");
		scenario.setCharacterId("c1");
		scenario.setTitle("Ren Chapter one");
		CharacterItem chara = new CharacterItem();
		chara.setCharacterId("c1");
		chara.setCharacterName("Ren");
		chara.setScenarios(new ArrayList<ScenarioItem>(Collections.singletonList(scenario)));
		// The character c1 owns a scenario whose id matches the DB name "s6"; the chapter title
		// and the character name asserted below come from this list.
		LoadDataManager.getInstance().setCharacters(new ArrayList<CharacterItem>(Collections.singletonList(chara)));
		rig.freshStory(true);
		rig.start(story("s6", "<WINDOW VISIBLE=\"TRUE\" NAME=\"Ren\" TYPE=\"1\">\n<CHAPTER NO=\"1\">\n"
				+ "<MAIL MAILID=\"m1\" TITLE=\"Hi\" NAME=\"Ren\">\nSee you.\n<CHAPTER_END>\nBye.\n"));
		// Registering creates the auth code under which the mail is stored and later read back.
		rig.register();
		rig.page("See you.\n");
		// The tap after "See you." reaches CHAPTER_END, which writes the chapter prefs.
		rig.tapText();
		assertEquals("1", rig.prefs().getString("CHAPTER_NO", null));
		assertEquals("Ren Chapter one", rig.prefs().getString("CHAPTER_TITLE", null));
		assertEquals("Ren", rig.prefs().getString("NOW_ADV_CHARACTER", null));
		rig.tapText();
		rig.frames(3);
		Intent mail = shadowOf(rig.activity).getNextStartedActivity();
		assertEquals(YouHaveGotMailActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals("c1", mail.getStringExtra("characterId"));
		assertEquals(1, DatabaseManager.getInstance().getAcquisitionMailList(SgpAppBean.getInstance(rig.context).getAuthCode(), "c1").size());
		// The history is empty again once the chapter has ended.
		assertEquals("", rig.prefs().getString("HISTORY_TEXT", null));
	}

	@Test
	public void theCommonProloguePlaysItsDbsInTurnAndEndsWithTheIncentive() throws Exception {
		File dir = new File(rig.context.getFilesDir(), "prologue");
		// Each prologue DB sits under files/prologue with the id that app_ini.json lists, in the
		// order it lists them.
		StoryRig.db(new File(dir, "p1"), "p1.adv", "<WINDOW VISIBLE=\"TRUE\" NAME=\"\" TYPE=\"1\">\nFirst.\n");
		StoryRig.db(new File(dir, "p2"), "p2.adv", "<WINDOW VISIBLE=\"TRUE\" NAME=\"\" TYPE=\"1\">\nSecond.\n");
		FileWriter ini = new FileWriter(new File(rig.context.getFilesDir(), "app_ini.json"));
		ini.write("{\"prologue\":[{\"id\":\"p1\"},{\"id\":\"p2\"}]}");
		ini.close();
		rig.freshStory(false);
		ScenarioPreferences.getInstance().setReadBreakCommonPrologue("");
		// With isCommonPrologue false and no DB extras, the activity plays the prologue list.
		rig.start(null);
		rig.register();
		rig.page("First.\n");
		rig.turn();
		rig.page("Second.\n");
		// While the second DB plays, the read break holds its id.
		assertEquals("p2", ScenarioPreferences.getInstance().getReadBreakCommonPrologue());
		rig.turn();
		rig.frames(3);
		assertEquals(InitialDataLoadActivity.class.getName(),
				shadowOf(rig.activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("true", rig.prefs().getString("isCommonPrologue", null));
		assertTrue(rig.activity.isFinishing());
		// the server has the prologue read to its end (as the launcher asks it)
		idle(1000);
		// A one-slot array lets the listener hand its result back to the test.
		final String[] readend = { null };
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("authCode", SgpAppBean.getInstance(rig.context).getAuthCode()));
		new SgpHttp(rig.context).post(new SgpHttp.OnPostFinishedListener() {
			public void onPostFinished(JSONObject result) {
				readend[0] = result.optString("result");
			}
		}, SgpConfig.getInstance(rig.context).getBaseUrl() + "scenario/is_common_readend/", params);
		idle(1000);
		assertEquals("true", readend[0]);
	}

	@Test
	public void theMenuOpensTheHistoryWhichPausesTheStoryTheBackKeyClosesItAndMyPageLeaves() throws Exception {
		rig.freshStory(true);
		rig.start(story("s8", STORY));
		rig.page("Hello, Hanako!\nNice weather today.\n");
		rig.tapText();
		// The menu bar lies 30 units above the bottom on the 640-wide scale; 20% of the width
		// opens the history.
		float menuY = rig.height() - rig.width() / 640f * 30f;
		rig.tap(rig.width() * 0.2f, menuY);
		rig.settle();
		rig.tapText();
		rig.frames(1);
		assertTrue(rig.text().startsWith("Hello"));

		// The back key closes the history without showing a dialog, so the next tap turns the
		// page.
		rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowDialog.getLatestDialog());
		rig.settle();
		rig.tapText();
		rig.until(() -> rig.script().choices.size() == 2);
		rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// On the story itself the back key shows a dialog; the menu bar's My Page point at 80%
		// then leaves.
		assertNotNull(ShadowDialog.getLatestDialog());
		rig.tap(rig.width() * 0.8f, menuY);
		assertEquals(GoMyPageActivity.class.getName(), shadowOf(rig.activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBookmarkIsSavedToItsSlotAndSentToTheServer() throws Exception {
		rig.freshStory(true);
		rig.start(story("s9", STORY));
		rig.register();
		SgpAppBean bean = SgpAppBean.getInstance(rig.context);
		rig.page("Hello, Hanako!\nNice weather today.\n");
		float menuY = rig.height() - rig.width() / 640f * 30f;
		rig.tap(rig.width() * 0.5f, menuY);
		rig.settle();
		// The slot height scales with the width: at width 640 it is 100 * 570 / 570 = 100, so the
		// tap lands at y 150, the middle of slot one below its top at 100.
		int slotH = (int) (100f * (rig.width() - 70) / 570f);
		rig.tap(rig.width() / 2, 100 + slotH / 2);
		rig.frames(1);

		JSONObject slot = ScenarioPreferences.getInstance().getBookmarkArray().getJSONObject(0);
		assertEquals("s9", slot.getString("NowDbFileName"));
		assertEquals("4", slot.getString("NowAdvReadLine"));
		assertEquals("bg_park.png", slot.getString("ImgBackGroundSrc"));
		// The term id saved with the bookmarks is the registered player's.
		assertEquals(bean.getTermId(), ScenarioPreferences.getInstance().getBookmarkTermId());

		final JSONArray[] sent = { null };
		// Each try asks the server again and waits up to 20 × 50 ms for its reply; it counts only
		// once the first entry is present and not null.
		rig.until(() -> {
			new BookmarkApi(rig.context).loadBookmarks(new BookmarkApi.OnBookmarkLoadFinishedListener() {
				public void onLoaded(BookmarkApiResult result) {
					sent[0] = result.getBookmarks();
				}
			});
			for (int i = 0; i < 20 && sent[0] == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				try { Thread.sleep(10); } catch (InterruptedException e) { }
			}
			return sent[0] != null && sent[0].length() > 0 && !sent[0].isNull(0);
		});
		// The server's copy holds the same line as the local slot.
		assertEquals("4", sent[0].getJSONObject(0).getString("NowAdvReadLine"));
	}
}
