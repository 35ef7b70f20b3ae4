package com.solrodex.smap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solrodex.AppTest;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.utils.GlobalPreferences;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The game's screens from a fresh install: the game's singletons start empty, as in a new process.
 */
public abstract class ScreensATest extends AppTest {

	@Before
	public void newProcess() throws Exception {
		Field db = DatabaseManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		LoadDataManager.getInstance().clearInstance();
		GlobalPreferences.initialize(context);
	}

	/** starts the screen of an intent that an activity asked for */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** the launcher on a fresh install: opening movie (a tap skips it), title (a tap registers), My Page unpacks the pack */
	protected Intent launchToNameScreen() throws Exception {
		Activity movie = open(OpeningMovieActivity.class, next(Robolectric.buildActivity(SgpSplashActivity.class).setup().get()));
		long now = SystemClock.uptimeMillis();
		movie.findViewById(R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Activity title = open(SgpWebviewActivity.class, next(movie));
		tap(title.findViewById(com.solrodex.sgp.R.id.sgpTitleBase));
		return next(open(MyPageActivity.class, next(title)));
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** runs the looper until no progress dialog shows (the server answered); the latest dialog */
	protected static AlertDialog settled() throws InterruptedException {
		for (int i = 0; i < 300 && dialog() instanceof ProgressDialog && dialog().isShowing(); i++) {
			idle(100);
		}
		return dialog();
	}

	/** presses a button of the latest dialog */
	protected static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
