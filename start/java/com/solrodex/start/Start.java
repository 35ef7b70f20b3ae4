package com.solrodex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.smap.scenario.MainView;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScriptReader;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app from its launcher (SgpSplashActivity) in Robolectric against the stand-in game server,
 * follows it from screen to screen as a user would, and prints each screen reached and what it shows.
 * Not a test (surefire leaves it out); run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** what the user does on a screen, by its class name; a screen not named here is only looked at */
	interface UserAction {
		void act(Activity activity);
	}

	@Test
	public void run() throws Exception {
		GameServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// media that never ends: Robolectric doubles the events of a looping player at each end (the title music loops)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent next = new Intent(app, SgpSplashActivity.class);
		for (int step = 0; next != null && step < 30; step++) {
			String name = next.getComponent().getClassName();
			Class<?> cls;
			try {
				cls = Class.forName(name);
			} catch (ClassNotFoundException e) {
				System.out.println("== " + name + ": not in the build yet (README: what is left out); the start ends here");
				break;
			}
			System.out.println("== " + cls.getSimpleName());
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) cls, next).setup().get();
			next = settle(activity, true);
			if (next == null) {
				UserAction action = action(cls.getSimpleName());
				if (action != null) {
					action.act(activity);
					next = settle(activity, false);
				}
			}
			if (next == null) {
				System.out.println("   (stays here)");
			}
		}
		GameServer.stop();
	}

	/** lets the screen run (timers, server replies) until it starts another screen or falls quiet; prints it */
	private Intent settle(Activity activity, boolean describe) throws InterruptedException {
		Dialog seen = ShadowDialog.getLatestDialog();
		int quiet = 0;
		for (int i = 0; i < 600 && quiet < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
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
				if (dialog instanceof AlertDialog) {
					System.out.println("   dialog: " + shadowOf((AlertDialog) dialog).getMessage());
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.add((view instanceof Button ? "button " : "") + "\"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			shown.add("page " + ((WebView) view).getUrl());
		} else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			shown.add(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	private UserAction action(String screen) {
		if (screen.equals("SgpWebviewActivity") || screen.endsWith("MovieActivity")) {
			return new UserAction() {
				public void act(Activity activity) {
					View target = find(activity, "sgpTitleBase", "SgpVideoView", "videoView");
					if (target != null) {
						System.out.println("   [taps the screen]");
						tap(target);
					}
				}
			};
		}
		if (screen.equals("StartActivity")) {
			return new UserAction() {
				public void act(Activity activity) {
					playStory(activity);
				}
			};
		}
		if (screen.equals("NameRegistrationActivity")) {
			return new UserAction() {
				public void act(Activity activity) {
					((EditText) find(activity, "et_firstName")).setText("Hana");
					((EditText) find(activity, "et_lastName")).setText("Sato");
					System.out.println("   [enters the name Hana Sato and taps OK]");
					find(activity, "iv_registBtn").performClick();
				}
			};
		}
		return null;
	}

	/**
	 * plays the story in the novel engine as a reader would: its frames are stepped by hand (Robolectric's SurfaceView
	 * gives no canvas), each page is read and tapped on, a choice takes its first answer; ends when the story leaves
	 */
	private void playStory(Activity activity) {
		MainView view = (MainView) find(activity, "SurfaceView01");
		int width = GlobalPreferences.getInstance().getEndScenarioCount();
		int height = GlobalPreferences.getInstance().getStillCount();
		Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		String page = null;
		long time = 1000;
		for (int frame = 0; frame < 6000 && shadowOf(activity).peekNextStartedActivity() == null; frame++) {
			time += 17;
			view.frame(canvas, time);
			shadowOf(Looper.getMainLooper()).idle();
			ScriptReader.ScenarioScript script = ScriptReader.getInstance().getScenario();
			if (frame % 60 != 59 || script == null) {
				continue;
			}
			if (script.getText() != null && !script.getText().equals(page)) {
				page = script.getText();
				System.out.println("   page: " + page.replace("\\n", " "));
			}
			if (!script.choices.isEmpty()) {
				String choice = script.choices.keySet().iterator().next();
				System.out.println("   [chooses \"" + choice + "\"]");
				int top = (int) ((50.0f * height / 960) + 0.5);
				int gap = (int) ((40.0f * height / 960) + 0.5);
				int bottom = (int) (width / 640.0f * 98.0f);
				int button = NovelsBitmapFactory.getInstance().loadScreenFitted("commons/x00_01_btn_select_off_android.png").getHeight();
				int n = script.choices.size();
				int y = top + Math.max(0, ((height - bottom) - top - n * (gap + button)) / 2) + button / 2;
				view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2, y, 0));
				view.frame(canvas, time += 17);
				view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2, y, 0));
			} else {
				view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2, height / 3, 0));
				view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2, height / 3, 0));
			}
		}
	}

	private static View find(Activity activity, String... names) {
		for (String name : names) {
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			View view = id == 0 ? null : activity.findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// as on a device: the rest of the gesture only reaches a view that took its ACTION_DOWN
		if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}
}
