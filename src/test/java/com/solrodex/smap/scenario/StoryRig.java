package com.solrodex.smap.scenario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.smap.R;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScriptReader;
import com.solrodex.smap.utils.GlobalPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test rig: scenario DBs made in the test, StartActivity playing one, and its frames stepped by hand through
 * MainView.frame (Robolectric's SurfaceView gives no canvas of its own), with taps sent as touch events.
 */
public final class StoryRig {

	final Context context = RuntimeEnvironment.getApplication();
	StartActivity activity;
	MainView view;
	private Canvas canvas;
	/**
	 * Frame clock in ms. Only frames() and pass() move it, so view.frame never sees real time.
	 */
	private long time = 1000;

	public StoryRig() {
		// Loaded before start(), because width() and height() read it for the canvas and the
		// choice layout.
		GlobalPreferences.initialize(context).reload(context);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** prefs of a story started afresh (as BaseActivity.startScenario leaves them) */
	public void freshStory(boolean prologueDone) {
		// commit() writes synchronously, so the activity built next reads these values. The flags
		// and the line number are stored as strings.
		prefs().edit().putString("isCommonPrologue", String.valueOf(prologueDone)).putString("NowAdvFileName", "")
				.putString("NowAdvReadLine", "0").putString("CONTINUE_ENABLED", "false").putString("HISTORY_TEXT", "")
				.putString("WIN_TEXT", "").putString("exp_params", "").commit();
	}

	/** a PNG of the given size */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** a scenario DB: table file(name, data) with scripts as TEXT and media as BLOB, meta(startindex = the first name) */
	public static File db(File file, Object... nameAndData) {
		// A leftover file is removed first, since the CREATE TABLEs below have no IF NOT EXISTS
		// and would fail on it.
		file.getParentFile().mkdirs();
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE file(name TEXT PRIMARY KEY, data BLOB)");
		db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, name TEXT)");
		// Arguments come in name/data pairs. An odd count fails at i + 1, and no arguments fail at
		// nameAndData[0] below. A repeated name breaks the primary key, so that insert returns -1
		// and the first row stays.
		for (int i = 0; i < nameAndData.length; i += 2) {
			ContentValues cv = new ContentValues();
			cv.put("name", (String) nameAndData[i]);
			// Strings are bound as TEXT even in the BLOB column. Anything else must be a byte[],
			// or the cast throws.
			if (nameAndData[i + 1] instanceof String) {
				cv.put("data", (String) nameAndData[i + 1]);
			} else {
				cv.put("data", (byte[]) nameAndData[i + 1]);
			}
			db.insert("file", null, cv);
		}
		ContentValues meta = new ContentValues();
		meta.put("key", "startindex");
		meta.put("name", (String) nameAndData[0]);
		db.insert("meta", null, meta);
		db.close();
		return file;
	}

	/** starts StartActivity on a story DB (extras as BaseActivity.startScenarioFile sets them), or on the prologue */
	public StartActivity start(File story) {
		Intent intent = new Intent(context, StartActivity.class);
		if (story != null) {
			intent.putExtra("DB_NAME", story.getName()).putExtra("db_file_path", story.getAbsolutePath());
		}
		activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		view = (MainView) activity.findViewById(R.id.SurfaceView01);
		canvas = new Canvas(Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888));
		frames(1);
		return activity;
	}

	/**
	 * Used as the screen width in pixels throughout this rig.
	 */
	int width() {
		return GlobalPreferences.getInstance().getEndScenarioCount();
	}

	int height() {
		return GlobalPreferences.getInstance().getStillCount();
	}

	/** registers a new player with the stand-in server, as the launcher does */
	void register() {
		final boolean[] done = { false };
		new SgpPlay(activity).start(new SgpPlay.OnStartFinishedListener() {
			public void onStartFinished(String termId, String authId) {
				done[0] = true;
			}

			public void onStartFailed(int nErr) {
			}
		}, SgpAppBean.getInstance(context).getUserId(), null, null);
		// Up to 1000 rounds, each running 20 ms of main-looper time and sleeping 5 ms so replies
		// from other threads can post. A failed start shows only as the assert below, since
		// onStartFailed does nothing.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(done[0]);
	}

	/** steps n frames of 1/60 s */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// 17 ms a frame, just over 1/60 s.
			time += 17;
			view.frame(canvas, time);
		}
	}

	/** lets the given time pass, then steps a frame */
	void pass(long millis) {
		// The frame after the wait adds 17 ms more, so pass(200) moves the clock 217 ms.
		time += millis;
		frames(1);
	}

	void touch(int action, float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** a tap (down and up) at a point, then a frame */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** a tap on the story text */
	void tapText() {
		tap(width() / 2, height() / 3);
	}

	/** the middle of choice i of n */
	int choiceY(int i, int n) {
		int h = height();
		int top = (int) ((50.0f * h / 960) + 0.5);
		int gap = (int) ((40.0f * h / 960) + 0.5);
		int bottom = (int) (width() / 640.0f * 98.0f);
		int button = NovelsBitmapFactory.getInstance().loadScreenFitted("commons/x00_01_btn_select_off_android.png").getHeight();
		// With h = 960, w = 640: top 50, gap 40, bottom 98. For an 80-high button and n = 2, the
		// block is offset (862 - 50 - 240) / 2 = 286, so choice 0 sits at 376 and choice 1 at 496.
		// Math.max starts a list too tall to centre at top.
		return top + Math.max(0, ((h - bottom) - top - n * (gap + button)) / 2) + (button + gap) * i + button / 2;
	}

	/** picks choice i of n: down and up on its button in two frames, then the blink */
	void choose(int i, int n) {
		int y = choiceY(i, n);
		frames(1);
		pass(200);
		touch(MotionEvent.ACTION_DOWN, width() / 2, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, width() / 2, y);
		frames(2);
		pass(3100);
	}

	ScriptReader.ScenarioScript script() {
		return ScriptReader.getInstance().getScenario();
	}

	String text() {
		return script().getText();
	}

	/** steps frames until the condition holds (fails after 600 frames) */
	void until(BooleanSupplier condition) {
		// 600 frames are about 10 s of story time. The failure message shows where the script
		// stood.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			frames(1);
		}
		assertTrue("text=" + text() + " choices=" + script().choices + " line=" + prefs().getString("NowAdvReadLine", null)
				+ " speed=" + prefs().getString("ScrollSpeedKey", null), condition.getAsBoolean());
	}

	/** lets a scene that opens or closes finish its slide (it starts on the frame after its first) */
	void settle() {
		frames(1);
		pass(200);
	}

	/** steps frames until the given page is shown */
	public void page(String text) {
		until(() -> text.equals(text()));
	}

	/** turns the page: a tap shows it whole, the next goes on */
	public void turn() {
		tapText();
		tapText();
	}
}
