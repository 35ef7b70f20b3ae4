/*
 * Drives the first launch through the real screens under Robolectric. launchToNameScreen walks the
 * splash, movie, title and My Page screens to the name-registration intent, and nameScreen opens
 * the screen from that intent. register fills both name fields, taps the register button and
 * returns whatever activity the screen then started, so a refused name yields null and leaves its
 * reason in the latest dialog. Each test starts from the emptied singletons that ScreensATest's
 * @Before sets up. After the UI acts, the assertions read Option, DatabaseManager and
 * LoadDataManager directly.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * From the launcher into the game, the name registration, the initial load and My Page.
 */
public class FirstRunTest extends ScreensATest {

	/**
	 * Each call runs the whole launcher chain again, including the unpack. open also asserts that
	 * the intent names NameRegistrationActivity before building it.
	 */
	private NameRegistrationActivity nameScreen() throws Exception {
		return open(NameRegistrationActivity.class, launchToNameScreen());
	}

	/**
	 * Returns null when the tap started nothing, which the name-rules test reads as a refusal.
	 * getNextStartedActivity takes the intent off the shadow's queue, so a later call only sees
	 * newer starts.
	 */
	private static Intent register(NameRegistrationActivity screen, String first, String last) {
		((EditText) screen.findViewById(R.id.et_firstName)).setText(first);
		((EditText) screen.findViewById(R.id.et_lastName)).setText(last);
		screen.findViewById(R.id.iv_registBtn).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void theFirstRunGoesFromTheLauncherToTheNameScreen() throws Exception {
		// launchToNameScreen already asserts each intermediate screen through open; this checks
		// the final intent it returns, which is never opened here.
		assertEquals(NameRegistrationActivity.class.getName(), launchToNameScreen().getComponent().getClassName());
		// the pack is unpacked, its post-unpack steps done and its metadata cached under the auth code and loaded
		assertTrue(new File(context.getFilesDir(), "prologue/prologue_01").exists());
		assertTrue(new File(context.getFilesDir(), "policy/html_tou.html").exists());
		// The cache is queried by the auth code the bean holds after launch, with the metadata
		// endpoint path as key; null means nothing was stored under that code.
		assertNotNull(DatabaseManager.getInstance().getMetadataValue(SgpAppBean.getInstance(context).getAuthCode(), "r2/meta_data/get/"));
		// get(0) also throws if the load left the character list empty, so this checks both that
		// characters loaded and which one comes first.
		assertEquals("c01", LoadDataManager.getInstance().getCharacters().get(0).getCharacterId());
	}

	@Test
	public void aValidNameIsKeptAndStartsTheCommonPrologue() throws Exception {
		NameRegistrationActivity screen = nameScreen();
		// Ten letters are accepted here, while the eleven-letter name in the rules test is
		// refused, which puts the first-name limit at ten.
		Intent next = register(screen, "Abcdefghij", "Sato");
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Abcdefghij", Option.getInstance().getFirstName());
		assertEquals("Sato", Option.getInstance().getLastName());
		// The screen finishes after starting the prologue, so it is no longer on the back stack
		// once StartActivity runs.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theNameRulesRefuseEmptyTooLongAndForbiddenNames() throws Exception {
		NameRegistrationActivity screen = nameScreen();
		// The length message covers both empty and too-long names. The forbidden-word message is a
		// format string that takes the refused name as typed.
		String length = context.getString(R.string.dialog_msg_settings_name_change_error);
		String ngWord = context.getString(R.string.dialog_msg_settings_name_ngword_error);
		// the sample metadata forbids "admin" as a first and as a last name
		String[][] cases = { { "", "Sato", length }, { "Yuki", "", length }, { "Abcdefghijk", "Sato", length },
				{ "Admin", "Sato", String.format(ngWord, "Admin") }, { "Yuki", "admin", String.format(ngWord, "admin") } };
		// Every case reuses one screen. The null start proves the refusal, and the latest dialog
		// carries the reason. Example: Admin with a capital A is still refused as the forbidden
		// admin, so the match ignores case, while the message shows Admin as typed.
		for (String[] c : cases) {
			assertNull(c[0] + " " + c[1], register(screen, c[0], c[1]));
			assertEquals(c[2], shadowOf(dialog()).getMessage());
		}
		// None of the refused cases may have stored a name, not even the half that was valid.
		assertFalse(Option.getInstance().hasUserName());
	}

	@Test
	public void afterThePrologueTheLoadEndsOnMyPageWhoseButtonsStartTheirScreens() throws Exception {
		// the debug tools' prologue skip ends the prologue as the story does: InitialDataLoad runs the load chain
		NameRegistrationActivity screen = nameScreen();
		// completeRegistration is called directly, skipping the prologue. The intent it starts
		// must open InitialDataLoadActivity.
		screen.completeRegistration();
		Activity load = open(InitialDataLoadActivity.class, shadowOf(screen).getNextStartedActivity());
		// The load chain's next screen must be My Page, and isFirstStarting false shows this entry
		// is not treated as a first start.
		MyPageActivity mypage = open(MyPageActivity.class, next(load));
		assertFalse(mypage.isFirstStarting());
		// Each row holds a button id, the screen it must start, and the scenarioKbn and title
		// extras that start must carry (null where none). Start and chara both open the story list
		// with kbn 1; spin-off uses kbn 2.
		Object[][] buttons = { { R.id.iv_news, NewsListActivity.class, null, null }, { R.id.iv_startBtn, BuyStoryInfoActivity.class, "1", "page_title_buy_story" },
				{ R.id.iv_charaBtn, BuyStoryInfoActivity.class, "1", "page_title_buy_story" }, { R.id.iv_spinoffBtn, BuyStoryInfoActivity.class, "2", "page_title_spinoff" },
				{ R.id.iv_collectionBtn, CollectionActivity.class, null, null }, { R.id.iv_bookmarkBtn, LoadBookMarkActivity.class, null, null },
				{ R.id.iv_settingBtn, MenuListActivity.class, null, null } };
		for (Object[] b : buttons) {
			// Each tap's intent is taken off the queue right after it, so every button is checked
			// against its own start only.
			mypage.findViewById((Integer) b[0]).performClick();
			Intent started = shadowOf(mypage).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
			// A null expected value also checks that screens without a kind receive no such extra
			// at all.
			assertEquals(b[2], started.getStringExtra("scenarioKbn"));
			assertEquals(b[3], started.getStringExtra("title"));
		}
	}

	@Test
	public void backAsksToExit_okExitsOrFromTheMenuReturnsToMyPageToExit() throws Exception {
		// The name screen is opened from a bare intent, without the launcher chain, since only its
		// back handling is under test.
		NameRegistrationActivity screen = open(NameRegistrationActivity.class, new Intent(context, NameRegistrationActivity.class));
		// Only the ACTION_UP of back is dispatched, and the exit dialog must appear on it.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(context.getString(com.solrodex.sgp.R.string.SGP_MSG_CONFIRM_EXIT), shadowOf(dialog()).getMessage());
		press(Dialog.BUTTON_POSITIVE);
		// OK on that dialog kills the process, which ShadowProcess records instead of ending the
		// test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The kill record is cleared so the menu case below can show that its OK does not kill.
		ShadowProcess.clearKilledProcesses();
		MenuListActivity menu = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		// From the menu, OK does not end the process. It starts My Page with the exit extra set to
		// true, so the exit passes through My Page.
		menu.confirmExit();
		press(Dialog.BUTTON_POSITIVE);
		Intent mypage = shadowOf(menu).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), mypage.getComponent().getClassName());
		assertTrue(mypage.getBooleanExtra("exit", false));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
