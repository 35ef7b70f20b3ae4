/*
 * Covers how a story gets started: from the character list or a home page, through purchase,
 * through startScenario's resume and overwrite dialogs, and from the bookmarks screen. Most tests
 * first run launchToNameScreen so the pack is unpacked and its metadata loaded. assertStarts
 * checks that the resulting intent opens StartActivity with the expected DB_NAME.
 * GlobalPreferences and Option hold the story in progress (its DB path and read line), and
 * ScenarioPreferences holds the local bookmarks; the tests set these directly before opening
 * screens. The chapter test uses StoryRig to run the scenario engine on a script written into a
 * DB.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.api.BookmarkRegistApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.StoryRig;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.utils.GlobalPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/**
 * Choosing a character, its home page and its story; the resume dialogs; the bookmarks screen.
 */
public class StoryChoiceTest extends ScreensATest {

	/**
	 * DB_NAME is the scenario DB's name without its folder. For example, the path /db/s02 must
	 * start s02.
	 */
	private static void assertStarts(Intent started, String dbName) {
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(dbName, started.getStringExtra("DB_NAME"));
	}

	@Test
	public void aCharacterChosenOnTheListStartsItsStoryFromItsHomePage() throws Exception {
		launchToNameScreen();
		BuyStoryInfoActivity list = open(BuyStoryInfoActivity.class, new Intent(context, BuyStoryInfoActivity.class)
				.putExtra("scenarioKbn", "1").putExtra("title", "page_title_buy_story"));
		((ListView) list.findViewById(R.id.lv_characterList)).performItemClick(null, 0, 0);
		CharaHomeActivity home = open(CharaHomeActivity.class, shadowOf(list).getNextStartedActivity());
		WebView page = home.findViewById(R.id.wv_mainView);
		assertEquals("file://" + context.getFilesDir() + "/content/c01.html", shadowOf(page).getLastLoadedUrl());
		// the page's scenario link: the scenario DB is downloaded (the lite one, unpurchased) and played
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "smap://com.solrodex.smap/scenario?id=s01"));
		Intent started = next(home);
		assertStarts(started, "s01");
		// A nonempty file at db_file_path shows the download finished before StartActivity was
		// started.
		assertTrue(new File(started.getStringExtra("db_file_path")).length() > 0);
	}

	@Test
	public void aStoryBoughtOnAHomePageFailsUnpaidAndOncePaidIsRegisteredAndPlaysInFull() throws Exception {
		launchToNameScreen();
		CharaHomeActivity home = open(CharaHomeActivity.class, new Intent(context, CharaHomeActivity.class).putExtra("characterId", "c01"));
		WebView page = home.findViewById(R.id.wv_mainView);
		String buyKaisStory = "smap://com.solrodex.smap/purchase?id=s02";
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, buyKaisStory));
		// OK confirms the purchase. While billing is not paid, the purchase fails with this
		// message.
		press(Dialog.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.dialog_msg_purchase_failed), shadowOf(dialog()).getMessage());
		// paid: registered with the server, which then serves the full story; Kai (PURCHASE_CHECK_ID_LIST) shows
		InAppBillingService.setPaid(context, true);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, buyKaisStory);
		press(Dialog.BUTTON_POSITIVE);
		Intent started = next(home);
		assertStarts(started, "s02");
		// The started DB is opened read-only, and its main.adv row must contain this line of the
		// full script.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(started.getStringExtra("db_file_path"), null, SQLiteDatabase.OPEN_READONLY);
		Cursor script = db.rawQuery("SELECT data FROM file WHERE name = 'main.adv'", null);
		assertTrue(script.moveToFirst() && script.getString(0).contains("Shall we read until it stops?"));
		db.close();
		// After the purchase, the home page counts c02 as visible.
		assertTrue(home.isCharacterVisible(LoadDataManager.getInstance().findCharacter("c02")));
	}

	@Test
	public void aPurchaseCheckedCharacterShowsOnlyOnceOneOfItsScenariosIsBought() {
		BuyStoryInfoActivity list = open(BuyStoryInfoActivity.class, new Intent(context, BuyStoryInfoActivity.class)
				.putExtra("scenarioKbn", "2").putExtra("title", "page_title_spinoff"));
		// c02 is the only purchase-checked id in the config.
		assertEquals(Arrays.asList("c02"), Arrays.asList(SgpConfig.getInstance(context).getStringArray("PURCHASE_CHECK_ID_LIST")));
		// The scenario starts without a purchase flag, so c02 stays hidden until
		// setPurchaseFlg(1). c01 is not in the list and shows even without scenarios.
		ScenarioItem scenario = new ScenarioItem();
		CharacterItem checked = new CharacterItem();
		checked.setCharacterId("c02");
		checked.setScenarios(Arrays.asList(scenario));
		CharacterItem free = new CharacterItem();
		free.setCharacterId("c01");
		assertTrue(list.isCharacterVisible(free));
		assertFalse(list.isCharacterVisible(checked));
		scenario.setPurchaseFlg(1);
		assertTrue(list.isCharacterVisible(checked));
	}

	@Test
	public void startingAStoryAsksToContinueTheSameOneAndToOverwriteAnother() throws Exception {
		CharaHomeActivity home = open(CharaHomeActivity.class, new Intent(context, CharaHomeActivity.class).putExtra("characterId", "c01"));
		// Intents started while the home page opened are cleared, so the next read sees only
		// startScenario's.
		shadowOf(home).clearNextStartedActivities();
		GlobalPreferences prefs = GlobalPreferences.getInstance();
		// no story in progress: it starts at once
		home.startScenario("/db/s01", false);
		assertStarts(shadowOf(home).getNextStartedActivity(), "s01");
		Option.getInstance().setResumeStory(true);
		prefs.putDefaultString(ScenarioConstants.nowDbFilePathKey, "/db/s01");
		prefs.putDefaultString(ScenarioConstants.nowAdvReadLineKey, "12");
		// the same story: Cancel only closes the dialog, Continue keeps the place, Replay from Ch.1 starts over
		home.startScenario("/db/s01", false);
		// The negative button is Cancel: nothing starts and the home page stays.
		press(Dialog.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
		for (int button = 0; button < 2; button++) {
			home.startScenario("/db/s01", false);
			((ViewGroup) shadowOf(dialog()).getView()).getChildAt(button).performClick();
			assertStarts(shadowOf(home).getNextStartedActivity(), "s01");
			assertEquals(button == 0 ? "12" : "0", prefs.getDefaultString(ScenarioConstants.nowAdvReadLineKey));
			prefs.putDefaultString(ScenarioConstants.nowAdvReadLineKey, "12");
		}
		// another story, or the same one played again from its end: confirm the overwrite
		String[][] cases = { { "/db/s02", "false" }, { "/db/s01", "true" } };
		// Example: /db/s02 differs from the saved path, and /db/s01 with the second argument true
		// is the same story replayed. Both ask to overwrite, and accepting resets the read line to
		// 0.
		for (String[] c : cases) {
			home.startScenario(c[0], Boolean.parseBoolean(c[1]));
			AlertDialog confirm = dialog();
			// startsWith, because the confirmation may carry more text after the fixed message.
			assertTrue(shadowOf(confirm).getMessage().toString().startsWith(context.getString(R.string.dialog_msg_overwhite_confirm)));
			press(Dialog.BUTTON_POSITIVE);
			assertStarts(shadowOf(home).getNextStartedActivity(), c[0].substring(4));
			assertEquals("0", prefs.getDefaultString(ScenarioConstants.nowAdvReadLineKey));
		}
	}

	@Test
	public void aChapterBegunAndLeftShowsMyPagesContinueLineAndAChapterReadToItsEndClearsIt() throws Exception {
		NameRegistrationActivity name = open(NameRegistrationActivity.class, launchToNameScreen());
		name.completeRegistration();
		next(open(InitialDataLoadActivity.class, shadowOf(name).getNextStartedActivity()));
		// Ren's s01 begun in the engine, then left by the menu bar's My page
		File s01 = StoryRig.db(new File(context.getFilesDir(), "scenario/s01"), "main.adv",
				"<CHAPTER NO=\"1\">\n<WINDOW VISIBLE=\"TRUE\" NAME=\"Ren\" TYPE=\"1\">\nHello.\n<CLEARINFO>\nBye.\n");
		// The script has one chapter whose two pages are split by CLEARINFO, so reading only the
		// first page leaves the chapter unfinished.
		StoryRig rig = new StoryRig();
		rig.freshStory(true);
		rig.start(s01);
		rig.page("Hello.\n");
		// Leaving through GoMyPageActivity must show the continue line with character, story title
		// and chapter.
		TextView line = leaveToMyPage().findViewById(R.id.tv_storyTitle);
		assertEquals(View.VISIBLE, line.getVisibility());
		assertEquals("Ren Aoyama A walk in the park Chapter 1", line.getText().toString());
		// resumed and read to its end
		rig.start(s01);
		rig.page("Hello.\n");
		// turn moves past CLEARINFO. Reading Bye ends the chapter, and My Page then hides the
		// line.
		rig.turn();
		rig.page("Bye.\n");
		assertEquals(View.INVISIBLE, leaveToMyPage().findViewById(R.id.tv_storyTitle).getVisibility());
	}

	private MyPageActivity leaveToMyPage() throws Exception {
		// GoMyPageActivity's next start must be My Page, which is then opened.
		return open(MyPageActivity.class, next(Robolectric.buildActivity(GoMyPageActivity.class).setup().get()));
	}

	private static JSONArray bookmarks(String chapterTitle) throws Exception {
		JSONObject slot = new JSONObject().put(ScenarioConstants.nowDbFileNameKey, "s01").put(ScenarioConstants.nowAdvFileNameKey, "chapter1")
				.put(ScenarioConstants.nowAdvReadLineKey, "12").put(ScenarioConstants.chapterTitleKey, chapterTitle)
				.put(ScenarioConstants.chapterNoKey, "1").put("NOW_ADV_CHARACTER", "Ren Aoyama");
		return new JSONArray().put(slot).put(JSONObject.NULL).put(JSONObject.NULL);
	}

	/**
	 * Local bookmarks are stamped with this device's term id and a date, which the load screen
	 * weighs against the server's.
	 */
	private void saveLocally(JSONArray bookmarks, long date) {
		ScenarioPreferences prefs = ScenarioPreferences.getInstance();
		prefs.setBookmarkArray(bookmarks);
		prefs.setBookmarkTermId(SgpAppBean.getInstance(context).getTermId());
		prefs.setBookmarkDate(String.valueOf(date));
	}

	@Test
	public void aBookmarkLoadsBackToItsSavedLine() throws Exception {
		launchToNameScreen();
		saveLocally(bookmarks("A walk in the park"), System.currentTimeMillis());
		LoadBookMarkActivity screen = open(LoadBookMarkActivity.class, new Intent(context, LoadBookMarkActivity.class));
		// With local bookmarks only, no question dialog is left showing once the server has
		// answered.
		assertFalse(settled().isShowing());
		TextView slot = screen.findViewById(R.id.tv_bookmark1);
		assertTrue(slot.getText().toString().contains("A walk in the park"));
		slot.performClick();
		Intent started = next(screen);
		assertStarts(started, "s01");
		assertEquals("12", GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowAdvReadLineKey));
		assertEquals("chapter1", GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowAdvFileNameKey));
		assertTrue(Option.getInstance().isResumeStory());
	}

	/** bookmarks saved on another device of the same player */
	private void saveOnAnotherDevice(String chapterTitle, String date) throws Exception {
		final boolean[] saved = { false };
		new BookmarkRegistApi(context).postBookmarks(new BookmarkRegistApi.OnBookmarkFinishedListener() {
			public void onRegistered(boolean result) {
				saved[0] = result;
			}
		}, "smap", SgpAppBean.getInstance(context).getAuthCode(), "another-device", bookmarks(chapterTitle), date);
		// Waits up to 300 looper idles of 100 ms. Unlike await, it does not fail if the post never
		// reports success.
		for (int i = 0; i < 300 && !saved[0]; i++) {
			idle(100);
		}
	}

	@Test
	public void bookmarksSavedOnAnotherDeviceAreChosenOrOverwritten() throws Exception {
		launchToNameScreen();
		// The local date 1000 is older than the server's 2000, so opening the screen must ask
		// which data to keep.
		saveLocally(bookmarks("Local chapter"), 1000L);
		saveOnAnotherDevice("Server chapter", "2000");
		// "SERVER DATA" loads the server's slots
		LoadBookMarkActivity screen = open(LoadBookMarkActivity.class, new Intent(context, LoadBookMarkActivity.class));
		assertTrue(settled().isShowing());
		// The negative button takes the server data: its slots replace the local ones, both on
		// screen and in ScenarioPreferences.
		press(Dialog.BUTTON_NEGATIVE);
		assertTrue(((TextView) screen.findViewById(R.id.tv_bookmark1)).getText().toString().contains("Server chapter"));
		assertTrue(ScenarioPreferences.getInstance().getBookmarkArray().toString().contains("Server chapter"));
		// "LOCAL DATA" sends this device's slots, after which the screen opens without asking
		saveLocally(bookmarks("Local chapter"), 1000L);
		// The slots are reset and the server again gets a newer date, 3000, so the question comes
		// back.
		saveOnAnotherDevice("Server chapter", "3000");
		open(LoadBookMarkActivity.class, new Intent(context, LoadBookMarkActivity.class));
		assertTrue(settled().isShowing());
		// The positive button sends the local slots. idle(5000) lets the upload finish before the
		// screen is reopened.
		press(Dialog.BUTTON_POSITIVE);
		idle(5000);
		TextView slot = open(LoadBookMarkActivity.class, new Intent(context, LoadBookMarkActivity.class)).findViewById(R.id.tv_bookmark1);
		// Once the local slots are sent, reopening the screen must not ask again, and the local
		// chapter shows.
		assertFalse(settled().isShowing());
		assertTrue(slot.getText().toString().contains("Local chapter"));
	}
}
