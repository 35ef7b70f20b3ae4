package com.solrodex.smap.scenario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.solrodex.AppTest;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.ScriptReader;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.SoundManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The script rules of ScriptReader (scenario.md §4), line by line through readNext on a scenario DB made here.
 */
public class ScriptRulesTest extends AppTest {

	/**
	 * A fresh rig per test, so preferences and files from one test never reach the next.
	 */
	private StoryRig rig;

	@Before
	public void setUpRig() {
		rig = new StoryRig();
	}
	/**
	 * One SceneArgs is shared by every readNext call, so its time of 1000 is the base for all
	 * isTimeReached checks.
	 */
	private final SceneArgs args = new SceneArgs();
	private ScriptReader reader;
	/** the script that a SCRIPT tag's sub.adv holds */
	private String included = "";

	/** loads the script (its first line is line 0) and reads the given number of lines */
	private ScriptReader.ScenarioScript play(String script, int lines) throws Exception {
		rig.freshStory(true);
		GlobalPreferences.getInstance().setEndScenarioCount(320);
		GlobalPreferences.getInstance().setStillCount(480);
		// The scenario constants get the same values as the stored end-scenario and still counts,
		// keeping both in agreement.
		ScenarioConstants.defaultPage = 320;
		ScenarioConstants.defaultIndex = 480;
		File db = StoryRig.db(new File(rig.context.getFilesDir(), "rules"), "main.adv", script, "sub.adv", included,
				"bg.png", StoryRig.png(640, 960), "ch.png", StoryRig.png(600, 900), "bgm.m4a", new byte[16], "se.m4a", new byte[16]);
		DatabaseScenarioManager.initWithPath(rig.context, db.getAbsolutePath());
		// Releasing first makes getInstance build a new reader bound to the database just opened.
		ScriptReader.getInstance().release();
		reader = ScriptReader.getInstance();
		reader.loadSceneByKey("main.adv");
		reader.setLineIndex(0);
		args.setTime(1000);
		return read(lines);
	}

	private ScriptReader.ScenarioScript read(int lines) {
		ScriptReader.ScenarioScript script = null;
		for (int i = 0; i < lines; i++) {
			// Each call consumes one script step, and only the last step's result is returned; for
			// zero lines the result is null.
			script = reader.readNext(args, false);
		}
		return script;
	}

	/** whether this process still has the file open (each open descriptor is a link in /proc/self/fd) */
	private static boolean heldOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (file.getCanonicalPath().equals(fd.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	private String var(String name) {
		// Expression variables live in GlobalPreferences; one never assigned reads as "".
		return GlobalPreferences.getInstance().getExpParam(name);
	}

	@Test
	public void expComputesIfSkipsToItsEndAndJumpGoesToTheLabel() throws Exception {
		play("<EXP EXP=\"a = 3\">\n<EXP EXP=\"b = a * 4\">\n<EXP EXP=\"b = b - 2\">\n"
				+ "<IF COND=\"b >= 10\">\n<EXP EXP=\"big = 1\">\n<END>\n"
				+ "<IF COND=\"b < 10\">\n<EXP EXP=\"small = 1\">\n<END>\n"
				+ "<JUMP LABEL=\"on\">\n<EXP EXP=\"never = 1\">\n<LABEL LABEL=\"on\">\n"
				+ "<EXP EXP=\"c = b / a\">\n<EXP EXP=\"who = ren\">\n<IF COND=\"c == 3\">\n<EXP EXP=\"d = c + who\">\n<END>\n"
				+ "<IF COND=\"who == ren\">\n<EXP EXP=\"met = 1\">\n<END>\n", 15);
		// a = 3, so b = 3 * 4 = 12, and then 12 - 2 = 10.
		assertEquals("10", var("b"));
		assertEquals("1", var("big"));
		// The false IF skips everything up to its END, and the JUMP skips the line before the
		// label.
		assertEquals("", var("small"));
		assertEquals("", var("never"));
		// Division is whole-number: 10 / 3 gives 3.
		assertEquals("3", var("c"));
		assertEquals("ren", var("who"));
		// Adding the text "ren" to c leaves d at 3.
		assertEquals("3", var("d"));
		// a text value compares as text
		assertEquals("1", var("met"));
	}

	@Test
	public void selectOffersTheChoicesWhoseCondHoldsAndItsEndGoesPastTheBlock() throws Exception {
		ScriptReader.ScenarioScript script = play("<EXP EXP=\"love = 2\">\n"
				+ "<SELECT TEXT=\"A\">\nA1\n<END>\n"
				+ "<SELECT TEXT=\"B\" COND=\"love >= 3\">\nB1\n<END>\n"
				+ "<SELECT TEXT=\"C<BR>D\">\nC1\n<END>\n"
				+ "<EXP EXP=\"after = 1\">\n", 2);
		assertTrue(script.isChoiceActive());
		// love = 2 fails the B choice's COND, so only A and C are offered.
		assertEquals(2, script.choices.size());
		assertEquals(Integer.valueOf(2), script.choices.get("A"));
		assertEquals(Integer.valueOf(8), script.choices.get("C\\nD"));
		assertEquals("true", rig.prefs().getString("IsSelectFlag", null));
		assertEquals("1", rig.prefs().getString("NowAdvReadLine", null));

		reader.setLineIndex(2);
		assertEquals("A1\n", read(1).getText());
		read(2);
		assertEquals("1", var("after"));
		assertEquals("false", rig.prefs().getString("IsSelectFlag", null));
	}

	@Test
	public void aTextPageJoinsItsLinesSkipsCommentsAndNamesThePlayer() throws Exception {
		rig.prefs().edit().putString("firstName", "Aki").putString("lastName", "Mori").commit();
		ScriptReader.ScenarioScript script = play("; the first scene\n"
				+ "<WINDOW VISIBLE=\"TRUE\" NAME=\"主人公の名前\" TYPE=\"1\">\n"
				+ "Hi <KEYWORD KEYWORD=\"FULL_NAME\">.\n;not shown\nSecond line.\n<WINDOW VISIBLE=\"FALSE\">\n", 3);
		// The comment lines are dropped, and the consecutive text lines are joined into one page
		// with FULL_NAME expanded to first and last name.
		assertEquals("Hi Aki Mori.\nSecond line.\n", script.getText());
		assertEquals("Aki", script.speakerName);
		assertEquals("2", rig.prefs().getString("NowAdvReadLine", null));
		// The history entry puts the speaker in brackets and a space before each line break.
		assertTrue(rig.prefs().getString("HISTORY_TEXT", "").startsWith("[Aki]\nHi Aki Mori. \nSecond line."));
		assertFalse(read(1).messageBoxShown);
		assertEquals("6", rig.prefs().getString("NowAdvReadLine", null));

		// a name is put in as it is typed
		rig.prefs().edit().putString("firstName", "A$1\\").commit();
		// The $1 and the backslash stay as typed instead of acting as a replacement pattern.
		assertEquals("A$1\\ Mori\n", play("<KEYWORD KEYWORD=\"FULL_NAME\">\n", 1).getText());
	}

	@Test
	public void aScriptTagPlaysTheIncludedScriptFromItsFirstLineThenGoesOn() throws Exception {
		included = "<EXP EXP=\"inc = 1\">\nFrom the sub script.\n";
		// The three reads are the SCRIPT tag, the sub script's EXP, and its text line.
		assertEquals("From the sub script.\n", play("<SCRIPT SRC=\"sub.adv\">\nMain text.\n", 3).getText());
		assertEquals("1", var("inc"));
		// When the sub script ends, reading resumes in main.adv after the SCRIPT tag.
		assertEquals("Main text.\n", read(1).getText());
	}

	@Test
	public void imagesGoToTheirLayersAndATransitionHoldsTheScript() throws Exception {
		ScriptReader.ScenarioScript script = play("<IMG LAYER=\"2\" SRC=\"ch.png\" X=\"XR\">\n"
				+ "<IMG LAYER=\"9\" SRC=\"bg.png\">\n"
				+ "<IMG LAYER=\"2\" SRC=\"\">\n"
				+ "<IMG LAYER=\"1\" SRC=\"ch.png\" TIME=\"30\" DIR=\"OUT\" EFFECT=\"SCROLL_LEFT\">\n<WAIT TIME=\"60\">\n", 1);
		assertNotNull(script.getImageManager().findById(2));
		assertEquals("80", rig.prefs().getString("ImgPerson2X", null));
		// a layer past layer_count is the background
		assertNotNull(read(1).getBackground());
		assertEquals("bg.png", rig.prefs().getString("ImgBackGroundSrc", null));
		// An IMG with an empty SRC clears the layer and its saved source.
		assertNull(read(1).getImageManager().findById(2));
		assertEquals("", rig.prefs().getString("ImgPerson2Src", null));

		read(1);
		// With the reading time at 1000, the transition releases the script between 1400 and 1600.
		assertFalse(reader.isTimeReached(1400));
		assertTrue(reader.isTimeReached(1600));
		read(1);
		assertFalse(reader.isTimeReached(1900));
		assertFalse(reader.isTimeReached(2100));
		// The WAIT holds the script until a check at 2100 returns true, and this second check at
		// the same time is the one that does.
		assertTrue(reader.isTimeReached(2100));
	}

	@Test
	public void screenEffectsAreKeptForResumeAndVibrateFollowsTheOption() throws Exception {
		ScriptReader.ScenarioScript script = play("<SCREEN EFFECT=\"FADE\" DIR=\"IN\" TIME=\"20\" COLOR=\"FFFFFF\">\n"
				+ "<SCREEN EFFECT=\"WIPE_BLIND_UP\" DIR=\"OUT\" TIME=\"20\">\n<VIBRATE TIME=\"2\">\n", 1);
		// FADE maps to effect type 2 and is kept pending; COLOR FFFFFF is read with full alpha,
		// giving 0xFFFFFFFF.
		assertEquals(2, script.getEffectType());
		assertTrue(script.isPendingEffect());
		assertEquals(0xFFFFFFFF, script.getFadeColor());
		assertEquals("FADE", GlobalPreferences.getInstance().getAutoSaveValue("screen_effect"));
		// The type is reset so that the 6 below can only come from the next SCREEN tag.
		script.setEffectType(0);
		read(1);
		assertEquals(6, script.getEffectType());
		// The OUT wipe is not left pending, and it clears the saved direction instead of keeping
		// it for resume.
		assertFalse(script.isPendingEffect());
		assertEquals("", GlobalPreferences.getInstance().getAutoSaveValue("screen_dir"));
		read(1);
		// The VIBRATE TIME is counted in seconds, so 2 becomes 2000 ms.
		assertEquals(2000, shadowOf((Vibrator) rig.context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aSoundPlaysOnItsChannelALoopIsKeptForResumeAndWaitHoldsTheScript() throws Exception {
		// Every fake media file lasts 1000 ms, which sets the sound wait below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		play("<SOUND CHANNEL=\"1\" SRC=\"bgm.m4a\" VOLUME=\"5\" LOOP=\"ON\">\n"
				+ "<SOUND CHANNEL=\"2\" SRC=\"se.m4a\" WAIT=\"ON\">\n<SOUND CHANNEL=\"1\" SRC=\"\">\n", 1);
		assertEquals("bgm.m4a", SoundManagerUtils.getInstance().getPlayers()[1].getSoundName());
		assertEquals("bgm.m4a", rig.prefs().getString("SoundSrc1", null));
		assertEquals("5", rig.prefs().getString("SoundVolume1", null));
		// Playing from the sound cache must not leave the cached file's descriptor open.
		assertFalse(heldOpen(new File(rig.context.getCacheDir(), "sound/bgm.m4a")));
		read(1);
		assertEquals("se.m4a", SoundManagerUtils.getInstance().getPlayers()[2].getSoundName());
		// The one-shot channel 2 sound saves no source, so there is nothing to restart on resume.
		assertEquals("", rig.prefs().getString("SoundSrc2", null));
		assertFalse(reader.isTimeReached(1900));
		assertFalse(reader.isTimeReached(2100));
		// WAIT holds until the 1000 ms sound has ended after time 1000, which is past 2000; the
		// second check at 2100 releases it.
		assertTrue(reader.isTimeReached(2100));
		read(1);
		// An empty SRC stops channel 1 and clears its saved source.
		assertEquals("", rig.prefs().getString("SoundSrc1", null));
	}
}
