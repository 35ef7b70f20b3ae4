/*
 * Checks the debug tools overlay. Each test runs on SettingsApp with DEBUG set to "true" first. A
 * made-up swipe from near the left edge makes the activity add a tools view to the window manager;
 * overlay finds that view by the fl_sub_pain sub-pane it holds, and returns null once the tools
 * are closed. Overlay buttons are checked to be enabled and then clicked. Whatever a button puts
 * in the sub-pane is collected depth-first by pane and collect and read as text by paneText. The
 * tests cover which buttons each screen enables, plus the info, break point, status, reset,
 * scenario choice, exp param, text check, prologue skip and purchase consumption tools.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.SettingsApp;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The debug tools overlay, opened by a swipe from the left edge when the settings turn debug on.
 */
@Config(application = SettingsApp.class)
public class DebugToolsTest extends ScreensBTest {

	@Before
	public void debugOn() {
		// Emptied first so that no setting from an earlier test is carried over.
		SettingsApp.settings.clear();
		SettingsApp.settings.put("DEBUG", "true");
	}

	/** a swipe from x0 to x1 across the middle of the screen */
	private static void swipe(Activity activity, float x0, float x1) {
		// Sends down at x0, then four moves in equal steps 20 ms apart, then up at x1 after 100
		// ms, all at y 200. For 5 to 250 the moves land at 66.25, 127.5, 188.75 and 250.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
		for (int i = 1; i <= 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 200, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 200, 0));
	}

	/** the overlay the window manager shows over the activity, or null */
	private static ViewGroup overlay(Activity activity) {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// Only the tools view holds fl_sub_pain, so other windows the activity added are
			// skipped.
			if (v.findViewById(R.id.fl_sub_pain) != null) {
				return (ViewGroup) v;
			}
		}
		return null;
	}

	private static ViewGroup tools(Activity activity) {
		// Starting at x 5 counts as the left edge; a swipe starting at x 100 does not open the
		// tools (first test).
		swipe(activity, 5, 250);
		return overlay(activity);
	}

	/** the views of a class in the sub-pane, in order */
	private static <T extends View> List<T> pane(ViewGroup tools, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(tools.findViewById(R.id.fl_sub_pain), type, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		// Parents are added before their children, so lists follow layout order. isInstance also
		// matches subclasses: Button and EditText are TextViews, so paneText includes their texts.
		if (type.isInstance(v)) {
			found.add((T) v);
		}
		// A view that is not a ViewGroup gets no rounds, which ends the recursion.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), type, found);
		}
	}

	private static String paneText(ViewGroup tools) {
		StringBuilder text = new StringBuilder();
		for (TextView tv : pane(tools, TextView.class)) {
			text.append(tv.getText()).append('\n');
		}
		return text.toString();
	}

	private static void click(ViewGroup tools, int button) {
		// A click on a disabled button fails the test here instead of being passed on.
		assertTrue(tools.findViewById(button).isEnabled());
		tools.findViewById(button).performClick();
	}

	@Test
	public void theSwipeFromTheLeftEdgeOpensTheToolsOnlyWhenDebugIsOn() {
		MyPageActivity mypage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		// DEBUG is read when the swipe happens, so switching it on the built screen takes effect
		// at once.
		SettingsApp.settings.put("DEBUG", "false");
		swipe(mypage, 5, 250);
		assertNull(overlay(mypage));
		SettingsApp.settings.put("DEBUG", "true");
		// not from the edge
		swipe(mypage, 100, 250);
		assertNull(overlay(mypage));
		ViewGroup tools = tools(mypage);
		assertEquals("close", ((Button) tools.findViewById(R.id.btn_close)).getText());
		// the buttons of the story, name and billing screens are off here
		for (int off : new int[] { R.id.btn_exp_param, R.id.btn_exp_info_param, R.id.btn_read_flg_on, R.id.btn_consume_purchase }) {
			assertFalse(tools.findViewById(off).isEnabled());
		}
		click(tools, R.id.btn_close);
		assertNull(overlay(mypage));
	}

	@Test
	public void infoBreakPointReviewStatusAndResetChangeWhatTheyName() throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MenuListActivity screen = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		ViewGroup tools = tools(screen);
		// the app's ids and codes; the same button closes the pane
		click(tools, R.id.btn_user_info);
		String info = paneText(tools);
		// The pane text is the failure message, so a missing value shows what was listed.
		assertTrue(info, info.contains(bean.getAuthCode()) && info.contains(bean.getDeviceId()) && info.contains(bean.getInviteCode()));
		// The same button closes the pane, which leaves no TextView in it.
		click(tools, R.id.btn_user_info);
		assertTrue(pane(tools, TextView.class).isEmpty());

		// the break point the story's fast-forward stops at
		click(tools, R.id.btn_bleak_point);
		// The first EditText and the first Button of the pane are the break point's input and its
		// save button.
		pane(tools, EditText.class).get(0).setText("the sun is setting");
		pane(tools, Button.class).get(0).performClick();
		assertEquals("the sun is setting", GlobalPreferences.getInstance().getDebugBreakPointText());

		// "under review" is lifted from the paid stories and their stills only
		ScenarioItem free = LoadDataManager.getInstance().findScenarioInAll("s02");
		ScenarioItem paid = LoadDataManager.getInstance().findScenarioInAll("s01");
		// s01 is made paid, and both stories and s01's first still are given status 1.
		paid.setType(2);
		free.setStatus(1);
		paid.setStatus(1);
		paid.getStills().get(0).setStatus(1);
		// The status button resets only the paid story and its still to 0; the free story keeps 1,
		// and the tools close themselves.
		click(tools, R.id.btn_status);
		assertEquals(1, free.getStatus());
		assertEquals(0, paid.getStatus());
		assertEquals(0, paid.getStills().get(0).getStatus());
		assertNull(overlay(screen));

		// reset: the stored user data (here and on the external storage) and the preferences go
		File local = new File(context.getFilesDir(), ".sgpdata");
		File cloud = new File(context.getExternalFilesDir(null), ".sgpdata");
		assertTrue(local.exists() && cloud.exists());
		// The tools are opened again because the status button closed them.
		click(tools = tools(screen), R.id.btn_reset);
		assertFalse(local.exists() || cloud.exists());
		// The preferences are reinitialized so the break point is read from storage and not from
		// the instance that held it.
		assertEquals("", GlobalPreferences.initialize(context).getDebugBreakPointText());
		click(tools, R.id.btn_close);
	}

	@Test
	public void aFreeStoryIsDownloadedAndPlayedFromTheChosenScene() throws Exception {
		MenuListActivity screen = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		// s02 is made paid and is not bought, so choosing it is refused.
		LoadDataManager.getInstance().findScenarioInAll("s02").setType(2);
		ViewGroup tools = tools(screen);
		// an unpurchased paid story is refused
		click(tools, R.id.btn_select_scenario);
		// Row 1 of the character list, then row 0 of that character's story list, picks s02.
		tapRow(pane(tools, ListView.class).get(0), 1);
		tapRow(pane(tools, ListView.class).get(0), 0);
		assertEquals("このシナリオは未購入です。", shadowOf(dialog()).getMessage().toString());

		click(tools, R.id.btn_select_scenario);
		ListView charas = pane(tools, ListView.class).get(0);
		tapRow(charas, 0);
		// Each tap replaces the pane's list, so the list is looked up again after every step.
		ListView stories = pane(tools, ListView.class).get(0);
		assertEquals("s01\nA walk in the park", stories.getItemAtPosition(0));
		tapRow(stories, 0);
		// Choosing the story downloads it; the scene list shows up, with main.adv first, only when
		// the download is done.
		await(() -> !pane(tools, ListView.class).isEmpty() && "main.adv".equals(pane(tools, ListView.class).get(0).getItemAtPosition(0)));
		// Intents started earlier are cleared so that started below sees the story start.
		shadowOf(screen).clearNextStartedActivities();
		tapRow(pane(tools, ListView.class).get(0), 0);
		// Picking a scene closes the tools and starts StartActivity on the downloaded database.
		await(() -> overlay(screen) == null);
		Intent story = started(screen, StartActivity.class);
		assertTrue(new File(story.getStringExtra("db_file_path")).exists());
		// the story starts at the chosen scene
		assertEquals("main.adv", GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowAdvFileNameKey));
	}

	@Test
	public void inTheStoryExpParamsAreSetAndShownAndTheTextCheckFindsWindowsOverFourLines() throws Exception {
		// The prologues are renamed from the ini before the story starts; prologue_01 appears in
		// the report below.
		FileUtils.renameProloguesFromIni(context);
		StartActivity story = Robolectric.buildActivity(StartActivity.class).setup().get();
		// a downloaded story whose last window runs over four lines
		File downloaded = new File(story.getAppDirectoryPath() + "s02");
		downloaded.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(downloaded, null);
		db.execSQL("CREATE TABLE file(name TEXT, data BLOB)");
		// Two windows: the first has four lines (One to Four), which is allowed; the second has
		// five (1 to 5) and goes over four. The report lists only that window, which is why "One"
		// must be absent.
		db.execSQL("INSERT INTO file VALUES('main.adv', '<WINDOW TYPE=\"1\">\nOne\nTwo\nThree\nFour\n<WINDOW TYPE=\"1\">\n1\n2\n3\n4\n5')");
		db.close();
		ViewGroup tools = tools(story);
		// Scenario choice is disabled inside a story.
		assertFalse(tools.findViewById(R.id.btn_select_scenario).isEnabled());

		click(tools, R.id.btn_exp_param);
		Spinner params = pane(tools, Spinner.class).get(0);
		params.setSelection(1);
		// The listener is called directly with position 1 so that the entry dialog for that choice
		// opens now.
		params.getOnItemSelectedListener().onItemSelected(params, null, 1, 1);
		// Child 1 of the dialog's form takes the parameter name and child 3 its value.
		ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) form.getChildAt(1)).setText("LOVE");
		((EditText) form.getChildAt(3)).setText("5");
		press(Dialog.BUTTON_POSITIVE);
		assertEquals("5", GlobalPreferences.getInstance().getExpParam("LOVE"));
		click(tools, R.id.btn_exp_info_param);
		// The info pane shows each parameter as name : value.
		assertTrue(paneText(tools).contains("LOVE : 5"));

		click(tools, R.id.btn_check_text);
		// The first pane button starts the check, which runs in the background until the report
		// ends with End checkText.
		pane(tools, Button.class).get(0).performClick();
		await(() -> paneText(tools).contains("End checkText"));
		String report = paneText(tools);
		assertTrue(report, report.contains("prologue_01\n===========================\ncheck main.adv OK."));
		assertTrue(report, report.contains("s02\n===========================\ncheck main.adv ERROR. \n\n 4行超え:\n1\n2\n3\n4\n5\n"));
		assertFalse(report, report.contains("One"));
		click(tools, R.id.btn_close);
	}

	@Test
	public void theNameScreenSkipsThePrologueAndTheBillingScreenConsumesPurchases() throws Exception {
		NameRegistrationActivity name = Robolectric.buildActivity(NameRegistrationActivity.class).setup().get();
		// The read flag button sets isCommonPrologue to "true", moves on to
		// InitialDataLoadActivity and closes the tools.
		click(tools(name), R.id.btn_read_flg_on);
		assertEquals("true", GlobalPreferences.getInstance().getDefaultString("isCommonPrologue"));
		started(name, InitialDataLoadActivity.class);
		assertNull(overlay(name));

		InAppBillingService store = new InAppBillingService(context);
		InAppBillingService.setPaid(context, true);
		// One paid purchase of s01 is left in the store for the billing screen's tool to consume.
		store.buy("s01", bean.getAuthCode());
		assertEquals(1, store.getPurchases().size());
		CharaHomeActivity home = open(CharaHomeActivity.class, new Intent(context, CharaHomeActivity.class).putExtra("characterId", "c01"));
		click(tools(home), R.id.btn_consume_purchase);
		assertTrue(store.getPurchases().isEmpty());
		// overlay is called again because the tools view from the line above was not kept.
		click(overlay(home), R.id.btn_close);
	}
}
