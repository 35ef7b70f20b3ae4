package com.solrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solrodex.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Map;

/**
 * What every app test stands on: the device's storage mounted, media that plays, the stand-in game server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Context context;

	@Before
	public void setUpApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// media that never ends: Robolectric doubles the events of a looping player at each end (the title music loops)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		GameServer.start();
	}

	/** lets the app's background work end and its results arrive before the server stops: a process never outlives its tasks */
	@After
	public void stopServer() throws InterruptedException {
		// Ends after three quiet rounds in a row or 400 rounds; each round sleeps about 25 ms, so
		// about 10 s at most.
		for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
			quiet = busy() ? 0 : quiet + 1;
			idle(50);
			Thread.sleep(20);
		}
		GameServer.stop();
	}

	/** whether a thread of the app's other than the test's own is at work (an AsyncTask, a request's thread) */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A frame from the sgp or smap packages anywhere in another thread's stack counts
				// as busy.
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().matches("com\\.solrodex\\.s(gp|map)\\..*")) {
					return true;
				}
			}
		}
		return false;
	}

	/** runs the main looper (timers, the server's replies) until the activity starts another screen; null if none */
	protected static Intent next(Activity activity) throws InterruptedException {
		// Up to 300 rounds, each advancing the looper 100 ms in two 50 ms steps.
		for (int i = 0; i < 300; i++) {
			idle(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** runs the main looper for the given time, letting the server's replies arrive */
	protected static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			// Time advances in 50 ms steps, so 70 ms runs 100 ms; the real sleep gives server
			// threads time to post replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/**
	 * Taps at (1,1) in the view's coordinates, with down and up at the same instant.
	 */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// as on a device: the rest of the gesture only reaches a view that took its ACTION_DOWN
		if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}
}
