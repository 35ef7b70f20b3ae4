package com.solrodex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.AppTest;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.scenario.MainView;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.novels.core.ScriptReader;
import com.solrodex.smap.utils.GlobalPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app from its launcher (SgpSplashActivity) in Robolectric against the stand-in game server,
 * follows it from screen to screen as a user would, and prints each screen reached and what it shows.
 * Not a test (surefire leaves it out); run it with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

	/**
	 * what the user does, one step a word, each on the screen reached by the step before (a screen that starts the next
	 * by itself is followed): a view id is tapped; "id:n" taps row n of a list; "<" goes back (the header's back button,
	 * else the back key); "link" taps the web page's story link, "buy" its purchase link; "name" enters a name; in a story
	 * "read" reads on to the next page, "bookmark" saves the page in bookmark slot 1 and "mypage" leaves to My Page (the
	 * menu bar), "story" plays on until the story leaves
	 */
	private static final String FIRST_START = "videoView sgpTitleBase name story";
	/** the tour from My Page, a branch a line (what it shows, its steps); after each the user is back on My Page */
	private static final String[][] TOUR = {
		{ "a character's home and its story (the lite one: the store is unpaid), a bookmark in it, the story's mail",
			"iv_charaBtn lv_characterList:0 link read read bookmark story iv_gotoMailBoxBtn lv_mailList:0" },
		{ "the bookmark loaded back: the story resumes where it was saved", "iv_bookmarkBtn tv_bookmark1 read mypage" },
		{ "the collection", "iv_collectionBtn iv_men < iv_photo lv_photoList:0 lv_photo:0 lv_photo:0 iv_main < iv_collectionBtn lv_photo:0 < < iv_bonus <"
			+ " iv_mail lv_mailList:0 lv_mailList:0" },
		{ "the menu list", "iv_settingBtn iv_openingMovie videoView iv_quickStartGuide lv_startupGuideList:0 < < iv_settings <"
			+ " iv_friendBonus iv_bonusBtn < < iv_faq lv_faqList:0 < < iv_policies iv_privavyBtn < iv_termsOfUseBtn" },
		{ "the news", "iv_news lv_newsList:0" },
		{ "a story's purchase on its character's home (the store is unpaid: it fails)", "iv_charaBtn lv_characterList:0 buy" },
	};

	/** the screens open, the top one first (each below the top is stopped, as on a device) */
	private final Deque<ActivityController<Activity>> screens = new ArrayDeque<ActivityController<Activity>>();
	/**
	 * Made by the first story step and reused. saveBookmark and the mypage step read its size, so
	 * a story step must come before them.
	 */
	private Canvas canvas;
	/**
	 * The story page last printed. open() resets it, so a new story's first page is printed.
	 */
	private String page;
	/**
	 * Choice maps are compared by identity: asked is the one being tapped, answered the one set
	 * aside once the page changed.
	 */
	private Map<String, Integer> asked, answered;
	/** the last dialog seen (one shown since, even by the user's step, is read and answered) */
	private Dialog seen;
	private long time = 1000;

	@Test
	public void run() throws Exception {
		System.out.println("#### the first start, on a fresh install");
		walk(new Intent(context, SgpSplashActivity.class), FIRST_START);
		System.out.println("#### the next start: the user leaves the app and opens it again");
		// Closes and destroys every screen before the launcher starts again.
		back(false, true);
		walk(new Intent(context, SgpSplashActivity.class), "");
		System.out.println("   (the server's scenario/is_common_readend/ said the common prologue was read: "
				+ PreferenceManager.getDefaultSharedPreferences(context).getString("isCommonPrologue", null) + ")");
		System.out.println("   (push: the server has the device's registration id " + GCMRegistrar.getRegistrationId(context) + ": "
				+ GCMRegistrar.isRegisteredOnServer(context) + ")");
		for (String[] branch : TOUR) {
			System.out.println("#### from My Page: " + branch[0]);
			// A failing branch is printed and the tour goes on. Whatever it left open is closed
			// back to My Page.
			try {
				walk(null, branch[1]);
			} catch (Throwable e) {
				System.out.println("   !! fails: " + e);
				e.printStackTrace(System.out);
			}
			if (!screens.isEmpty() && !(screens.peek().get() instanceof MyPageActivity)) {
				back(true, false);
			}
		}
	}

	/** opens the screen of an intent (if any), then does the steps, following each to the screen it leads to */
	private void walk(Intent intent, String steps) throws Exception {
		follow(intent);
		// "".split(" ") gives one empty step, so an empty list is mapped to no steps.
		for (String step : steps.isEmpty() ? new String[0] : steps.split(" ")) {
			Activity activity = screens.peek().get();
			act(activity, step);
			Intent next = settle(activity, false);
			if (next != null) {
				follow(next);
			} else if (activity.isFinishing()) {
				back(false, false);
			} else if (!step.matches("read|bookmark|mypage")) {
				System.out.println("   (stays here)");
				describe(activity);
			}
		}
	}

	private void follow(Intent next) throws Exception {
		while (next != null) {
			next = open(next);
		}
	}

	/** starts a screen over the top one (a finishing one closes; CLEAR_TOP closes down to the same screen), prints it */
	private Intent open(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean resumed = true;
		// Pops finishing screens and, under CLEAR_TOP, every screen down to and including the
		// first of the class being opened. Only the first one popped is still resumed.
		for (; !screens.isEmpty() && (screens.peek().get().isFinishing() || clear && has(name)); resumed = false) {
			clear &= !screens.peek().get().getClass().getName().equals(name);
			close(screens.pop(), resumed);
		}
		// A top left open is covered by the new screen, so it is paused and stopped as on a
		// device.
		if (!screens.isEmpty() && resumed) {
			screens.peek().pause().stop();
		}
		System.out.println("== " + name.substring(name.lastIndexOf('.') + 1));
		@SuppressWarnings("unchecked")
		ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
		screens.push(screen);
		page = null;
		return settle(screen.get(), true);
	}

	private boolean has(String name) {
		for (ActivityController<Activity> screen : screens) {
			if (screen.get().getClass().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** closes the top screen and the finished ones under it (home: all above My Page; all: every one), back to the one below */
	private void back(boolean home, boolean all) throws Exception {
		boolean resumed = true;
		// Pops at least the top, so a screen must be open: ArrayDeque.pop throws on an empty
		// deque. The screens under the top were stopped by open(), so only the first is resumed.
		do {
			close(screens.pop(), resumed);
			resumed = false;
		} while (!screens.isEmpty() && (all || screens.peek().get().isFinishing() || home && !(screens.peek().get() instanceof MyPageActivity)));
		if (!screens.isEmpty()) {
			System.out.println("== back to " + screens.peek().get().getClass().getSimpleName());
			// The new top was stopped when it was covered, so it is restarted and resumed, then
			// run until quiet.
			screens.peek().restart().resume();
			settle(screens.peek().get(), false);
		}
	}

	/**
	 * Only a resumed screen is paused and stopped first. A stopped one goes straight to destroy.
	 */
	private static void close(ActivityController<Activity> screen, boolean resumed) {
		(resumed ? screen.pause().stop() : screen).destroy();
	}

	/** lets the screen run (timers, server replies) until it starts another screen or falls quiet; prints it */
	private Intent settle(Activity activity, boolean describe) throws Exception {
		int quiet = 0;
		// At most 600 rounds of 100 ms looper time (60 s). 100 rounds in a row with no new dialog
		// (10 s) count as quiet.
		for (int i = 0; i < 600 && quiet < 100; i++) {
			// as on a device, the services the app starts run (GCM's answer reaches the app's GCMIntentService)
			for (Intent service; (service = shadowOf((Application) context).getNextStartedService()) != null;) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real time, so background threads such as server replies can post their results.
			Thread.sleep(20);
			// getNextStartedActivity consumes the intent, so each started screen is returned once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				if (describe) {
					describe(activity);
				}
				System.out.println("   -> " + next.getComponent().getShortClassName());
				return next;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog != seen && dialog.isShowing()) {
				seen = dialog;
				quiet = 0;
				// ProgressDialog is itself an AlertDialog, so it is checked first and gets no
				// button press.
				if (dialog instanceof ProgressDialog) {
					System.out.println("   progress: " + shadowOf((AlertDialog) dialog).getMessage());
				} else if (dialog instanceof AlertDialog) {
					System.out.println("   dialog: " + shadowOf((AlertDialog) dialog).getMessage());
					// Only the positive button is pressed. A dialog without one stays showing but
					// counts as seen.
					Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					if (ok != null) {
						System.out.println("   [presses " + ok.getText() + "]");
						ok.performClick();
					}
				}
			} else {
				quiet++;
			}
		}
		if (describe) {
			describe(activity);
		}
		return null;
	}

	private void describe(Activity activity) {
		List<String> shown = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), shown);
		System.out.println("   shows: " + shown);
	}

	private void collect(View view, List<String> shown) {
		// A hidden view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.add((view instanceof Button ? "button " : "") + "\"" + ((TextView) view).getText().toString().replace("\n", " ") + "\"");
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			shown.add("page " + ((WebView) view).getUrl() + " " + html((WebView) view, "<title>(.*?)</title>"));
		} else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			shown.add(view.getResources().getResourceEntryName(view.getId()));
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			shown.add("image");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	/** the first match of a pattern in the page a web view shows from a file ("" if none) */
	private static String html(WebView view, String pattern) {
		try {
			Matcher m = Pattern.compile(pattern).matcher(new String(Files.readAllBytes(new File(view.getUrl().substring(7)).toPath()), "UTF-8"));
			return m.find() ? "\"" + m.group(1) + "\"" : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** does one step of the user's on the screen */
	private void act(Activity activity, String step) throws Exception {
		if (step.equals("name")) {
			((EditText) find(activity, "et_firstName")).setText("Hana");
			((EditText) find(activity, "et_lastName")).setText("Sato");
			System.out.println("   [enters the name Hana Sato and taps OK]");
			find(activity, "iv_registBtn").performClick();
		} else if (step.matches("read|story")) {
			playStory(activity, step.equals("read"));
		} else if (step.equals("bookmark")) {
			saveBookmark(activity);
		} else if (step.equals("mypage")) {
			System.out.println("   [taps the menu bar's My page]");
			// x at 80% of the width, y 30 units of a 640-wide screen above the bottom: 30 px on a
			// 640-px-wide canvas.
			touch((MainView) find(activity, "SurfaceView01"), canvas.getWidth() * 0.8f, canvas.getHeight() - canvas.getWidth() / 640f * 30f);
		} else if (step.equals("<")) {
			View back = find(activity, "ib_backBtn");
			System.out.println("   [goes back]");
			if (back != null && back.isShown()) {
				back.performClick();
			} else {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (step.matches("link|buy")) {
			WebView view = (WebView) find(activity, "wv_mainView");
			// html() wraps the match in quotes, which are stripped here. With no link found, an
			// empty URL is passed on.
			String link = html(view, "href=\"(smap://[^\"]*/" + (step.equals("buy") ? "purchase" : "scenario") + "[^\"]*)\"").replace("\"", "");
			System.out.println("   [taps the page's link " + link + "]");
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		} else if (step.contains(":")) {
			ListView list = (ListView) find(activity, step.split(":")[0]);
			int n = Integer.parseInt(step.split(":")[1]);
			System.out.println("   [taps row " + n + " of " + step.split(":")[0] + "]");
			// Laid out at 480 x 4000 so that the list creates its row views. Row n must be among
			// them, or getChildAt gives null.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			View row = list.getChildAt(n - list.getFirstVisiblePosition());
			// A row without its own click listener returns false and is clicked through the list's
			// item listener.
			if (!row.performClick()) {
				list.performItemClick(row, n, list.getItemIdAtPosition(n));
			}
		} else {
			System.out.println("   [taps " + step + "]");
			press(find(activity, step));
		}
	}

	/**
	 * plays the story in the novel engine as a reader would: its frames are stepped by hand (Robolectric's SurfaceView
	 * gives no canvas), each page is read and tapped on, a choice takes its first answer; ends when the story leaves,
	 * or when a page is read if only one is asked for
	 */
	private void playStory(Activity activity, boolean onePage) {
		MainView view = (MainView) find(activity, "SurfaceView01");
		int width = GlobalPreferences.getInstance().getEndScenarioCount();
		int height = GlobalPreferences.getInstance().getStillCount();
		if (canvas == null || canvas.getWidth() != width) {
			canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		// At most 6000 frames (about 102 s of story time). Stops as soon as the screen starts
		// another or finishes.
		for (int frame = 0; frame < 6000 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); frame++) {
			view.frame(canvas, time += 17);
			// Work posted by the frame runs before the script is read.
			shadowOf(Looper.getMainLooper()).idle();
			ScriptReader.ScenarioScript script = ScriptReader.getInstance().getScenario();
			// The script is read once every 60 frames, about once a second of story time.
			if (frame % 60 != 59 || script == null) {
				continue;
			}
			if (script.getText() != null && !script.getText().equals(page)) {
				page = script.getText();
				// The engine keeps the last choice map after it is answered. Marking it answered
				// on a page change keeps it from being tapped again.
				answered = asked;
				System.out.println("   page: " + page.replace("\\n", " ").replace("\n", " ").trim());
				if (onePage) {
					return;
				}
			}
			if (!script.choices.isEmpty() && script.choices != answered) {
				// a choice (the engine keeps the last one's choices: they are answered once the page changes)
				if (script.choices != asked) {
					asked = script.choices;
					System.out.println("   [chooses \"" + asked.keySet().iterator().next() + "\"]");
				}
				int top = (int) ((50.0f * height / 960) + 0.5);
				int gap = (int) ((40.0f * height / 960) + 0.5);
				int bottom = (int) (width / 640.0f * 98.0f);
				int button = NovelsBitmapFactory.getInstance().loadScreenFitted("commons/x00_01_btn_select_off_android.png").getHeight();
				int n = asked.size();
				// The same layout as StoryRig.choiceY with i = 0: the centre of the first choice's
				// button.
				touch(view, width / 2, top + Math.max(0, ((height - bottom) - top - n * (gap + button)) / 2) + button / 2);
			} else {
				// With no open choice, a tap at half the width and a third of the height shows or
				// turns the page.
				touch(view, width / 2, height / 3);
			}
		}
	}

	/** the menu bar's bookmark save, then slot 1, then OK on "saved" */
	private void saveBookmark(Activity activity) throws Exception {
		MainView view = (MainView) find(activity, "SurfaceView01");
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		System.out.println("   [opens the menu bar's bookmark save, taps slot 1, then OK]");
		touch(view, width / 2, height - width / 640f * 30f);
		// The centre of slot 1 is 100 plus half a slot height of 100 * (width - 70) / 570. On a
		// 640-wide canvas that is 100 + 50 = 150.
		touch(view, width / 2, 100 + (int) (100f * (width - 70) / 570f) / 2);
		touch(view, width / 2, height / 2);
		// Slot 1 is index 0 of the bookmark array. An empty slot prints (none).
		JSONObject slot = ScenarioPreferences.getInstance().getBookmarkArray().optJSONObject(0);
		System.out.println("   bookmark slot 1: " + (slot == null ? "(none)" : slot.optString("NowDbFileName") + " \"" + slot.optString("CHAPTER_TITLE")
				+ "\", line " + slot.optString("NowAdvReadLine") + ": " + slot.optString("WIN_TEXT").trim()));
	}

	/** a tap on the story's view, with the frames that let an opening scene slide in */
	private void touch(MainView view, float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.frame(canvas, time += 17);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		view.frame(canvas, time += 17);
		view.frame(canvas, time += 17);
		// A last frame 300 ms later gives an opening scene time to slide in.
		view.frame(canvas, time += 300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(Activity activity, String... names) {
		for (String name : names) {
			// A name with no id resource gives 0 and is skipped. The first name found on the
			// screen wins, else null.
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			View view = id == 0 ? null : activity.findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/** a tap: a click where the view takes clicks, else a touch */
	private static void press(View view) {
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			tap(view);
		}
	}
}
