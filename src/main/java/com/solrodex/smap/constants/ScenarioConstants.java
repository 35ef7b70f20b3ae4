/*
 * Holds the string keys, option values, numeric defaults and key-building methods used to save and
 * restore player state by name. That state covers vibration, BGM and scroll-speed settings, the
 * user name, the current DB and ADV file with its read line, select-scene data, window and history
 * text, and chapter info. Per-layer image keys come from builder methods that derive names from a
 * layer count. Sound keys are fixed ten-entry arrays indexed by channel 0 to 9. Fields that are
 * not final are public statics, so any caller can reassign them and change the value for the whole
 * process.
 */
package com.solrodex.smap.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Every String here is built with new String, so each field is a separate object from any equal
 * literal. Compare these values with equals, because == against a literal is false.
 */
public class ScenarioConstants {

    /*
     * Default values
     */
    public static int defaultPage = 0;
    
    /**
     * Like defaultPage, this starts at 0. Both are mutable statics, so an assignment anywhere
     * changes what later readers see.
     */
    public static int defaultIndex = 0;
    
    /**
     * This is not final, so code that reads screenHeight gets 480 only until something assigns a
     * new value.
     */
    public static int screenHeight = 480;
    
    /*
     * Vibration
     */
    public static String vibrationSelectKey = new String("VibrationSelectKey");
    
    /**
     * This and vibrationOffValue are the two values stored under vibrationSelectKey.
     */
    public static String vibrationOnValue = new String("On");
    
    public static String vibrationOffValue = new String("Off");

    /*
     * BGM
     */
    public static String bgmSelectKey = new String("BgmSelectKey");

    /**
     * This has the same "On"/"Off" text as the vibration values but is a separate object, so
     * matching with equals gives the same answer for either pair.
     */
    public static String bgmOnValue = new String("On");

    public static String bgmOffValue = new String("Off");

    /*
     * Scroll Speed
     */
    public static String scrollSpeedKey = new String("ScrollSpeedKey");

    /**
     * This and the next two are the three option strings stored under scrollSpeedKey.
     */
    public static String scrollBatchValue = new String("Batch");

    public static String scrollFastValue = new String("Fast");

    public static String scrollNormalValue = new String("Normal");

    /**
     * These multipliers are relative to normalSpeed at 1.0: fastSpeed is 1.5 times and slowSpeed
     * is half. Nothing in this class ties them to the scroll option strings.
     */
    public static float fastSpeed = 1.5f;

    public static float normalSpeed = 1.0f;

    public static float slowSpeed = 0.5f;

    /*
     * Username
     */
    public static String firstNameKey = new String("firstName");

    /**
     * This pairs with firstNameKey for the stored user name. Unlike the keys below, neither is
     * final.
     */
    public static String lastNameKey = new String("lastName");

    /*
     * Game clear count
     */
    public final static String gameClearCountKey = new String("gameClearCount");

    /*
     * Continue Enabled
     */
    public final static String continueEnabledKey = new String("CONTINUE_ENABLED");

    /*
     * Current DB File name
     */
    public final static String nowDbFileNameKey = new String("NowDbFileName");

    /*
     * Current DB File path
     */
    public final static String nowDbFilePathKey = new String("NowDbFilePath");

    /*
     * Current ADV File name
     */
    public final static String nowAdvFileNameKey = new String("NowAdvFileName");

    /*
     * Current ADV Reading line
     */
    public final static String nowAdvReadLineKey = new String("NowAdvReadLine");

    /*
     * Select Scene Flag
     */
    public final static String isSelectFlagKey = new String("IsSelectFlag");

    /*
     * Select Scene End Line
     */
    public final static String selectEndLineKey = new String("SelectEndLine");

    /*
     * Select Scene Character
     */
    public final static String selectCharacterKey = new String("SelectCharacter");

    /*
     * Color Background
     */
    public final static String colorBackgroundKey = new String("ColorBackGround");

    /*
     * WIN_VISIBLE
     */
    public final static String winVisibleKey = new String("WIN_VISIBLE");

    /*
     * WIN_NAME
     */
    public final static String winNameKey = new String("WIN_NAME");

    /*
     * WIN_TYPE
     */
    public final static String winTypeKey = new String("WIN_TYPE");

    /*
     * WIN_TEXT
     */
    public final static String winTextKey = new String("WIN_TEXT");

    /*
     * HISTORY_TEXT
     */
    public final static String historyTextKey = new String("HISTORY_TEXT");

    /*
     * Chapter No key
     */
    public final static String chapterNoKey = new String("CHAPTER_NO");

    /*
     * Chapter Title key
     */
    public final static String chapterTitleKey = new String("CHAPTER_TITLE");

    /*
     * Debug play flag
     */
    public final static String PLAY_FLAG = new String("PlayFlag");

    /*
     * Source Image key (Layer number)
     */
    public static List<String> buildSrcKeys(int total) {
        // Each call returns a new mutable list of exactly total keys. Index 0 is the background
        // layer and index i above 0 is person layer i, so total 3 gives ImgBackGroundSrc,
        // ImgPerson1Src and ImgPerson2Src. A total of 0 or below gives an empty list.
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            if (i == 0) {
                keyList.add("ImgBackGroundSrc");
            } else {
                keyList.add("ImgPerson" + i + "Src");
            }
        }
        return keyList;
    }

    /*
     * Flip(Horizontal inverse) Image key (Layer number)
     */
    public static List<String> buildFlipKeys(int total) {
        // This uses the same layering as buildSrcKeys with a Flip suffix, so total 2 yields
        // ImgBackGroundFlip and ImgPerson1Flip.
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            if (i == 0) {
                keyList.add("ImgBackGroundFlip");
            } else {
                keyList.add("ImgPerson" + i + "Flip");
            }
        }
        return keyList;
    }

    /*
     * Axis X Image key (Layer number)
     */
    public static List<String> buildXKeys(int total) {
        // This uses the same layering with an X suffix. For a given layer, the index into this
        // list matches the index into the lists from the other builders.
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            if (i == 0) {
                keyList.add("ImgBackGroundX");
            } else {
                keyList.add("ImgPerson" + i + "X");
            }
        }
        return keyList;
    }

    /*
     * Axis Y Image key (Layer number)
     */
    public static List<String> buildYKeys(int total) {
        // This uses the same layering with a Y suffix. Because person numbering starts at 1, total
        // 1 yields only ImgBackGroundY.
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            if (i == 0) {
                keyList.add("ImgBackGroundY");
            } else {
                keyList.add("ImgPerson" + i + "Y");
            }
        }
        return keyList;
    }

    /*
     * Sound key(Channel number)
     */
    public final static String[] soundChannelKeys = {
            new String("SoundChannel0"), new String("SoundChannel1"), new String("SoundChannel2"),
            new String("SoundChannel3"), new String("SoundChannel4"), new String("SoundChannel5"),
            new String("SoundChannel6"), new String("SoundChannel7"), new String("SoundChannel8"),
            new String("SoundChannel9")
    };

    /*
     * Sound source key(Channel number)
     */
    public final static String[] soundSrcKeys = {
            new String("SoundSrc0"), new String("SoundSrc1"), new String("SoundSrc2"),
            new String("SoundSrc3"), new String("SoundSrc4"), new String("SoundSrc5"),
            new String("SoundSrc6"), new String("SoundSrc7"), new String("SoundSrc8"),
            new String("SoundSrc9")
    };

    /*
     * Sound key volume(Channel number)
     */
    public final static String[] soundVolumeKeys = {
            new String("SoundVolume0"), new String("SoundVolume1"), new String("SoundVolume2"),
            new String("SoundVolume3"), new String("SoundVolume4"), new String("SoundVolume5"),
            new String("SoundVolume6"), new String("SoundVolume7"), new String("SoundVolume8"),
            new String("SoundVolume9")
    };

    /*
     * Sound key loop(Channel number)
     */
    public final static String[] soundLoopKeys = {
            new String("SoundLoop0"), new String("SoundLoop1"), new String("SoundLoop2"),
            new String("SoundLoop3"), new String("SoundLoop4"), new String("SoundLoop5"),
            new String("SoundLoop6"), new String("SoundLoop7"), new String("SoundLoop8"),
            new String("SoundLoop9")
    };

    /*
     * Sound key wait(Channel number)
     */
    public final static String[] soundWaitKeys = {
            new String("SoundWait0"), new String("SoundWait1"), new String("SoundWait2"),
            new String("SoundWait3"), new String("SoundWait4"), new String("SoundWait5"),
            new String("SoundWait6"), new String("SoundWait7"), new String("SoundWait8"),
            new String("SoundWait9")
    };
}
