/*
 * Runs a scripted visual-novel scene: a lazily created singleton ScriptReader holds the current
 * script as an array of lines and, on each readNext call, hands one line to its inner
 * ScenarioScript, which reads the tag name and attributes and dispatches to handlers for images,
 * sound, the message window, screen effects, waits, choices, conditions, jumps, variables and
 * mail. The two classes share the line cursor lineIndex, the lines of an included script with its
 * returnIndex, the KEYWAIT page buffer, and a TimeManager that callers poll through isTimeReached
 * to learn when a timed tag has finished. Most handlers mirror what they show or play into
 * GlobalPreferences, in both the default and the auto-save store, so a scene can be rebuilt on
 * resume. A script has to be loaded with startScenario, loadSceneByKey or startScenarioFile before
 * readNext runs; when readNext passes the last line it starts the next queued prologue file or
 * finishes the hosting activity.
 */
package com.solrodex.smap.scenario.novels.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.YouHaveGotMailActivity;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.scenario.FontInfoBean;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.graphics.CharacterBox;
import com.solrodex.smap.scenario.novels.ChainsObjectManager;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.graphics.BitmapPackage;
import com.solrodex.smap.scenario.novels.graphics.ImageObjectManager;
import com.solrodex.smap.utils.BookmarkUtils;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.SoundManagerUtils;
import com.solrodex.smap.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * ノベルゲームの処理をするためのクラス.
 */
public class ScriptReader {
	/**
	 * 自身のインスタンス.
	 */
	private static ScriptReader instance = null;

	/**
	 * 時間を管理するための内部変数.
	 */
	private TimeManager timeManager = null;

	/**
	 * テキストの表示待ちかを保持する.
	 */
	private boolean pendingText = true;

	/**
	 * シナリオマテリアルを一行ごと格納する配列.
	 */
	private String [] scriptLines = null;

	/**
	 * キーワード待ちで表示させるテキストを一時的に格納する配列.
	 */
	private String [] keywaitLines = null;

	/**
	 * 表示用のテキストを格納する.
	 */
	private String accumulatedText = "";

	/**
	 * ScenarioScript のインスタンス.
	 */
	private ScenarioScript scenario = new ScenarioScript();

	/**
	 * シナリオの途中で分岐がある場合に別シナリオを保持する.
	 */
	private String [] includedLines = null;

	/**
	 * シナリオマテリアルを参照する際のインデックス.
	 */
	private int lineIndex = 0;

	/**
	 * キーワード待ちを処理するときのインデックス.
	 */
	private int keywaitIndex = 0;

	/**
	 * 分岐していたシナリオを復帰するためのインデックス.
	 */
	private int returnIndex = 0;

	/**
	 * 一括表示（メッセージ早送り）するかどうかのフラグ.
	 */
	private boolean instantMode = false;

	/**
	 * メッセージの自動改行を行うかのフラグ.
	 */
	private boolean autoBreak = false;

	/**
	 * Private so every caller goes through getInstance; release() drops the stored instance, so
	 * the next getInstance builds a reader with fresh state.
	 */
	private ScriptReader() {
	}

	/**
	 * シナリオで使用する画像とそのレイヤーを管理するクラス.
	 */
	public class ScenarioScript {
		/**
		 * 可視状態を保持する.
		 */
		private boolean visible = false;

		/**
		 * 自動スクロールかを保持する.
		 */
		private boolean autoplay = false;

		/**
		 * メッセージを整形するかを保持する.
		 */
		private boolean wrapText = false;

		/**
		 * クリックによる処理の停止かを保持する.
		 */
		private boolean waitingForClick = false;

		/**
		 * 表示している全テキストのログを保持する.
		 */
		private String history = new String ();

		/**
		 * 画面効果が発生中かを保持する.
		 */
		private boolean pendingEffect = false;

		/**
		 * 背景色が指定されたかを保持する.
		 */
		private boolean bgColorSet = false;

		/**
		 * 背景色を保持する.
		 */
		private int bgColor = Color.rgb (0, 0, 0);

		/**
		 * 画面効果の種類を保持する.
		 */
		private int effectType = 0;

		/**
		 * セレクタにより分岐中かを保持する.
		 */
		private boolean selecting = false;

		/**
		 * 分岐後のシナリオ行数を保持する.
		 */
		private int endLine = 0;

		/**
		 * セレクタで使用される選択テキストを保持する.
		 */
		public LinkedHashMap<String, Integer> choices = new LinkedHashMap<String, Integer> ();

		/**
		 * セレクタがアクティブ状態かを保持する.
		 */
		private boolean choiceActive = false;

		private boolean optionFlag = false;

		/**
		 * フェード時の色を保持する.
		 */
		private int fadeColor = Color.BLACK;

		/**
		 * 画面効果の時間を保持する.
		 */
		private int duration = 30;

		/**
		 * テキストを保持する.
		 */
		private String text = null;

		/**
		 * サウンドの各実装を保持する.
		 */
		private SoundPlayer[] soundPlayers = new SoundPlayer[10];

		/**
		 * 画像を管理するクラスを保持する.
		 */
		private ImageObjectManager imageManager = null;

		/**
		 * 背景画像を保持する.
		 */
		private Bitmap background;

		/**
		 * 背景画像をロード済みかを保持する.
		 */
		private boolean backgroundLoaded = false;

		/**
		 * 名前を表示するかを保持する.
		 */
		public boolean hasName = false;

		/**
		 * 名前ボックスを保持する.
		 */
		public Bitmap nameBox = null;

		/**
		 * 人物の名前を保持する.
		 */
		public String speakerName = "";

		/**
		 * メッセージボックスを表示するかを保持する.
		 */
		public boolean messageBoxShown = false;

		/**
		 * メッセージボックスを保持する.
		 */
		public Bitmap messageBox = null;

		/**
		 * 瞬間的の読込を判定する.
		 */
		public boolean instant = true;

		/**
		 * 一文を読込終わったかを判定する.
		 */
		public boolean lineComplete = true;

		/**
		 * 画像などを読み込むためのクラスを保持する.
		 */
		private BitmapPackage bitmapPackage = new BitmapPackage();

		/**
		 * キーワード待ち状態かを保持する.
		 */
		private boolean waiting = false;

		private final int modeOff = 0;
		private final int modeOn = 1;
		private final int modeAuto = 2;

		/**
		 * 2倍の値を取得する.
		 *
		 * @param x
		 * @param y
		 * @return
		 */
		private Point scalePoint(int x, int y) {
			// Doubles both coordinates, then clamps only y: a doubled y at or below -480 becomes
			// -854 and one at or above 480 becomes 854, while x is never clamped. Example: (10,
			// 250) doubles to (20, 500) and y is clamped, giving (20, 854); (10, 100) gives (20,
			// 200) unchanged.
			int tjx = x, tjy = y;
			tjx *= 2;
			tjy *= 2;
			if (tjy <= -480) {
				tjy = -854;
			}
			if (tjy >= 480) {
				tjy = 854;
			}
			return new Point(tjx, tjy);
		}

		/**
		 * キーワード待ちの画面描写を行う.
		 * @param args
		 * @param prefs
		 * @param attributes
		 */
		private void showKeywaitPage (SceneArgs args, GlobalPreferences prefs, HashMap<String, String> attributes) {
			// Each call shows one more KEYWAIT page: it appends segment keywaitLines[keywaitIndex]
			// to accumulatedText and advances the index, so processTag calling it repeatedly for
			// the same line reveals the text page by page.
			setAutoplay(true);
			setWrapText(false);

			String text2 = "";

			Paint paint = new Paint();
			paint.setTextSize(19.0F);

			if (keywaitIndex < keywaitLines.length) {
				if (keywaitLines[keywaitIndex].length () > 0) {
					accumulatedText += keywaitLines[keywaitIndex];

					// text2 is built from the text the reader's scenario held before this call, so
					// the history entry logged below comes from that text, not from the segment
					// just appended.
					String text3 = scenario.getText ();
					if (text3 != null && text3.length () > 0) {
						String line = "";
						int count = 0;
						// Copies the text one character at a time; a newline flushes the current
						// line, and when autoBreak is on a line that already holds 17 characters
						// is flushed before the 18th is added. Example: 20 characters with
						// autoBreak on give a 17-character line and a 3-character line; with it
						// off no extra breaks are made.
						for (int j = 0; j < text3.length(); j++) {
							String tempText2 = text3.substring (j, j + 1);

							if ("\n".equals(tempText2)) {
								text2 += line + ("\n");
								line = "";
								count = 0;
							}
							else if (count == 17 && autoBreak) {
								text2 += line + ("\n");
								line = tempText2;
								count = 0;
							}
							else {
								line += tempText2;
								count++;
							}
						}
						// line only still refers to the empty literal when nothing was added since
						// the last flush, so this reference test emits the trailing partial line
						// and skips an empty one.
						if (line != "") {
							text2 += line + ("\n");
						}
					}
				}
				// Advanced only while segments remain; once it equals keywaitLines.length,
				// processTag clears the KEYWAIT state and readNext moves on.
				keywaitIndex++;
			}

			// add the touch prompt below the message when requested
			String keywaitMsg = attributes.get ("CURSOR");
			// With CURSOR="ON" the touch prompt is appended only to the displayed text, never to
			// accumulatedText, so the next page does not carry it over.
			if (keywaitMsg != null && keywaitMsg.equals ("ON")) {
				text = accumulatedText + "\u2190Touch";
				attributes.remove ("CURSOR");
			}
			else
				text = accumulatedText;

			// Marks the text as ready for display and records in both stores that continuing is
			// enabled.
			pendingText = false;
			prefs.putDefaultString (ScenarioConstants.continueEnabledKey, "true");
			prefs.putAutoSaveString (ScenarioConstants.continueEnabledKey, "true");

			String logLine = "";
			// History is written only while the message box is shown; the speaker prefix is added
			// only when the box was opened with instant still true.
			if (messageBoxShown) {
				if (hasName) {
					if (speakerName.length() > 0 && instant) {
						logLine += "[" + speakerName + "]\n";
					}
				}
				logLine += text2 + ("\n");
				// When the new text equals the stored window text, the history append is skipped,
				// so processing the same page again does not log it twice; the window text itself
				// is always stored.
				if (!text.equals(prefs.getDefaultString (ScenarioConstants.winTextKey))) {
					history += (logLine + ("\n"));
					prefs.putDefaultString (ScenarioConstants.historyTextKey, history);
					prefs.putAutoSaveString (ScenarioConstants.historyTextKey, history);
				}
				prefs.putDefaultString (ScenarioConstants.winTextKey, text);
				prefs.putAutoSaveString (ScenarioConstants.winTextKey, text);
			}
		}

		/**
		 * キャラクター画像を移動する.
		 * @param args
		 * @param attributes
		 */
		private void moveCharacters (SceneArgs args, HashMap<String, String> attributes) {
			// Moves the character pair on an odd layer by a keyword offset, marking the tag as one
			// that waits for a click.
			waitingForClick = true;
			GlobalPreferences prefs = GlobalPreferences.getInstance();

			Point p = new Point(0, 0);
			if (attributes != null) {
				// A missing or non-numeric TIME leaves 0, and instant mode forces 0 so the move
				// happens at once.
				int time = 0;
				if (attributes.get("TIME") != null) {
					try {
						time = Integer.parseInt(attributes.get("TIME"));
					} catch (NumberFormatException nfe) {
					}
				}

				if (instantMode) {
					time = 0;
				}

				// Only the exact strings "1" to "9" select a layer; anything else, including a
				// missing LAYER, keeps layer 0, which the odd-layer test below then skips.
				int layer = 0;
				if (attributes.get("LAYER") != null) {
					if (attributes.get("LAYER").equals("1")) {
						layer = 1;
					}
					else if (attributes.get("LAYER").equals("2")) {
						layer = 2;
					}
					else if (attributes.get("LAYER").equals("3")) {
						layer = 3;
					}
					else if (attributes.get("LAYER").equals("4")) {
						layer = 4;
					}
					else if (attributes.get("LAYER").equals("5")) {
						layer = 5;
					}
					else if (attributes.get("LAYER").equals("6")) {
						layer = 6;
					}
					else if (attributes.get("LAYER").equals("7")) {
						layer = 7;
					}
					else if (attributes.get("LAYER").equals("8")) {
						layer = 8;
					}
					else if (attributes.get("LAYER").equals("9")) {
						layer = 9;
					}
				}

				// X keywords map to fractions of ScenarioConstants.defaultPage: XLO -1, XLE -1/2,
				// XL -1/4, XCL -1/12, XC 0, and XCR, XR, XRE, XRO the positive mirrors. With a
				// defaultPage of 480, XL gives -120 and XCL gives -40; an unknown keyword leaves x
				// at 0.
				if (attributes.get("X") != null) {
					try {
						if (attributes.get("X").equals("XLO")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage);
						} else if (attributes.get("X").equals("XLE")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 2);
						} else if (attributes.get("X").equals("XL")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 4);
						} else if (attributes.get("X").equals("XCL")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 12);
						} else if (attributes.get("X").equals("XC")) {
							p.x = 0;
						} else if (attributes.get("X").equals("XCR")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 12);
						} else if (attributes.get("X").equals("XR")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 4);
						} else if (attributes.get("X").equals("XRE")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 2);
						} else if (attributes.get("X").equals("XRO")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage);
						}
					} catch (NumberFormatException nfe) {
						p.x = 0;
					}
				}

				// Y keywords: YC 0, YCU half of defaultIndex, YU all of defaultIndex; any other
				// value leaves y at 0.
				if (attributes.get("Y") != null) {
					try {
						if (attributes.get("Y").equals("YC")) {
							p.y = 0;
						}
						else if (attributes.get("Y").equals("YCU")) {
							p.y = (int) Math.floor(ScenarioConstants.defaultIndex / 2);
						}
						else if (attributes.get("Y").equals("YU")) {
							p.y = (int) Math.floor(ScenarioConstants.defaultIndex);
						}
					} catch (NumberFormatException nfe) {
						p.y = 0;
					}
				}

				// Only odd layers are moved, and each move carries layer and layer + 1 together;
				// the offset is doubled by scalePoint and added to each box's current position.
				// Example: layer 3, X="XL", defaultPage 480 gives -120, doubled to -240, so a box
				// at x 100 moves to -140; layer 4 moves by the same offset.
				if (attributes.get("X") != null || attributes.get("Y") != null) {
					if (imageManager != null) {
						CharacterBox box = (CharacterBox) imageManager.findById(layer);
						CharacterBox box2 = (CharacterBox) imageManager.findById(layer + 1);
						if (layer %2 == 1) {
							p = scalePoint(p.x, p.y);
							List<String> scenarioXKeys = null;
							List<String> scenarioYKeys = null;
							SgpConfig config = SgpConfig.getInstance(GlobalPreferences.getInstance().getContext());
							// The number of layers comes from the SgpConfig value layer_count and
							// sizes the per-layer key lists used to store positions.
							int layerCount = Integer.parseInt(config.getValue("layer_count"));
							scenarioXKeys = ScenarioConstants.buildXKeys(layerCount);
							scenarioYKeys = ScenarioConstants.buildYKeys(layerCount);
							int x = 0;
							int y = 0;
							if (box != null) {
								x = p.x + (int) box.getPosition ().x;
								y = p.y + (int) box.getPosition ().y;
								box.moveTo (args, new Point(x, y), time);
								prefs.putDefaultString (scenarioXKeys.get(layer), String.valueOf(x));
								prefs.putDefaultString (scenarioYKeys.get(layer), String.valueOf(y));
								prefs.putAutoSaveString (scenarioXKeys.get(layer), String.valueOf(x));
								prefs.putAutoSaveString (scenarioYKeys.get(layer), String.valueOf(y));
							}
							// The second box is moved only when the first one exists on this
							// layer.
							if (box != null && box2 != null) {
								x = p.x + (int) box2.getPosition ().x;
								y = p.y + (int) box2.getPosition ().y;
								box2.moveTo (args, new Point(x, y), time);
								prefs.putDefaultString (scenarioXKeys.get(layer +1), String.valueOf(x));
								prefs.putDefaultString (scenarioYKeys.get(layer + 1), String.valueOf(y));
								prefs.putAutoSaveString (scenarioXKeys.get(layer + 1), String.valueOf(x));
								prefs.putAutoSaveString (scenarioYKeys.get(layer + 1), String.valueOf(y));

							}
						}
					}
				}
			}
		}

		/**
		 * メールを保存する.
		 * @param attributes
		 */
		private void saveMail(HashMap<String, String> attributes) {
			// Builds the mail from the tag, and only when every required field is filled stores it
			// in both preference stores and in the database.
			if (attributes != null) {
				MailItem mailItem = buildMail(attributes);
				if (isMailValid(mailItem)) {
					GlobalPreferences.getInstance().saveMailInfo(mailItem, "1");
					GlobalPreferences.getInstance().saveMailInfoToAutoSave(mailItem, "1");
					DatabaseManager.getInstance().saveMailItem(mailItem);
				}
			}
		}

		/**
		 * メールの内容を確認する.
		 * @param mailItem
		 * @return
		 */
		private boolean isMailValid (MailItem mailItem) {
			// Mail id, image key, sender, subject and body must all be non-null and non-empty;
			// otherwise the attempt is only written to the SgpConfig log and false is returned.
			if (StringUtils.isNotEmpty(mailItem.getMailId())
					&& StringUtils.isNotEmpty(mailItem.getImageKeyName())
					&& StringUtils.isNotEmpty(mailItem.getSender())
					&& StringUtils.isNotEmpty(mailItem.getSubject())
					&& StringUtils.isNotEmpty(mailItem.getBody())) {
				return true;
			} else {
				SgpConfig.getInstance(GlobalPreferences.getInstance().getContext()).log("ScriptReader",
						"\u30e1\u30fc\u30eb\u30bf\u30b0\u306e\u60c5\u5831\u306b\u4e0d\u5099\u304c\u6709\u308a\u307e\u3057\u305f\u3002");
				return false;
			}
		}

		/**
		 * メールを作成する.
		 * @param attributes
		 * @return MailItem
		 */
		private MailItem buildMail(HashMap<String, String> attributes) {
			// Assembles a mail from the current session: the game id as mail id, MAILID as image
			// key, the scenario's character id as sender and the current scenario id as subject.
			MailItem mailItem = new MailItem();
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			String scenarioId = prefs.getDefaultString (ScenarioConstants.nowDbFileNameKey);
			mailItem.setMailId(SgpAppBean.getInstance(prefs.getContext()).getGameId());
			if (attributes.containsKey ("MAILID")) {
				if (attributes.get ("MAILID") != null) {
					mailItem.setImageKeyName (attributes.get ("MAILID"));
				}
			}
			mailItem.setSender(LoadDataManager.getInstance().findScenarioInAll(scenarioId).getCharacterId());
			mailItem.setSubject(scenarioId);
			String sessionId = prefs.getDefaultString(ScenarioConstants.nowAdvFileNameKey);
			// The body is the stored adventure file name, or, when none is stored, the start index
			// read from DatabaseScenarioManager.
			mailItem.setBody(StringUtils.isEmpty(sessionId) ? DatabaseScenarioManager.getInstance().readStartIndex() : sessionId);
			if (attributes.containsKey("TITLE")) {
				if (attributes.get("TITLE") != null) {
					mailItem.setTitle(attributes.get("TITLE"));
				}
			}
			// Receive time is the current wall-clock time in milliseconds; NAME below is stored as
			// the detail URL.
			mailItem.setReceivedTime (System.currentTimeMillis ());
			if (attributes.containsKey ("NAME")) {
				if (attributes.get ("NAME") != null) {
					mailItem.setDetailUrl (attributes.get ("NAME"));
				}
			}
			return mailItem;
		}

		/**
		 * 一定時間待機する.
		 * @param attributes
		 * @param time
		 */
		private void handleWait(HashMap<String, String> attributes, long time) {
			// Without a TIME attribute nothing happens; a non-numeric TIME waits a length of 0.
			// The value goes through TimeManager.framesToMillis, and the new TimeManager replaces
			// any timer still running, which callers then poll through isTimeReached.
			if (attributes == null || attributes.get("TIME") == null) return;
			int seconds = 0;
			try {
				seconds = Integer.parseInt(attributes.get("TIME"));
			} catch (NumberFormatException nfe) {
			}
			timeManager = new TimeManager();
			timeManager.setTiming(time, TimeManager.framesToMillis((long)seconds));
			timeManager.addDelay(1);
		}

		/**
		 * クリア情報を処理する.
		 * @param attributes
		 */
		private void handleClearInfo(HashMap<String, String> attributes) {
			// Increments the stored clear count, treating an empty value as 0, so "" becomes "1"
			// and "2" becomes "3"; then marks the current scenario as played, leaves chapter mode
			// and resets the illegal-transition flag. The attributes are not read.
			int countConnect = 0;
			if (!StringUtils.isEmpty(GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.gameClearCountKey))) {
				countConnect = Integer.parseInt(GlobalPreferences.getInstance().getDefaultString(
						ScenarioConstants.gameClearCountKey));
			}

			GlobalPreferences.getInstance().putDefaultString(ScenarioConstants.gameClearCountKey,
					String.valueOf(countConnect + 1));

			LoadDataManager manager = LoadDataManager.getInstance();

			manager.markScenarioPlayed(GlobalPreferences.getInstance().getDefaultString (ScenarioConstants.nowDbFileNameKey));

			Option.getInstance().setInChapter(false);

			GlobalPreferences.getInstance().setIllegalTransition(false);
		}

		/**
		 * セッションのチャプターを処理する.
		 * @param attributes
		 */
		private void handleChapter(HashMap<String, String> attributes) {
			// Clears the waiting flag, reads NO as the chapter number (0 when missing or
			// non-numeric), and stores chapter data in the default store only when the current
			// scenario is found.
			setWaiting(false);
			if (attributes != null) {
				int id = 0;
				if (attributes.get ("NO") != null) {
					try {
						id = Integer.parseInt (attributes.get ("NO"));
					} catch (NumberFormatException nfe) {
					}
				}
				GlobalPreferences prefs = GlobalPreferences.getInstance();
				ScenarioItem scenarioItem = LoadDataManager.getInstance().findScenarioInAll (prefs.getDefaultString(ScenarioConstants.nowDbFileNameKey));
				if (scenarioItem != null) {
					Option.getInstance().setInChapter(true);
					prefs.putDefaultString (ScenarioConstants.chapterNoKey, String.valueOf (id));
					prefs.putDefaultString (ScenarioConstants.chapterTitleKey, scenarioItem.getTitle ());
					prefs.putDefaultString ("NOW_ADV_CHARACTER", LoadDataManager.getInstance().getCharacterName (scenarioItem.getCharacterId ()));
				}
			}
		}

		/**
		 * セッションのチャプター終了を処理する.
		 * @param attributes
		 */
		private void handleChapterEnd(HashMap<String, String> attributes) {
			// Sets waiting, may open the received-mail screen, and stops all sound; history is
			// then emptied in both stores and in memory, so each chapter starts with a clean log.
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			setWaiting(true);
			launchMailActivity();
			// The read position is stored only while running the main script, because lineIndex
			// inside an included script does not point into scriptLines.
			if (includedLines == null) {
				prefs.putDefaultString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex));
				prefs.putAutoSaveString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex));
				if (selecting) {
					prefs.putDefaultString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
					prefs.putAutoSaveString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
				}
			}
			SoundManagerUtils.getInstance().stopAll();
			prefs.putDefaultString(ScenarioConstants.historyTextKey, "");
			prefs.putAutoSaveString(ScenarioConstants.historyTextKey, "");
			setHistory("");
		}

		/**
		 * セレクタ関連の処理を行う.
		 * @param attributes
		 */
		private void handleSelect(HashMap<String, String> attributes) {
			// Collects the choices of the selection block, scanning from the current SELECT line
			// itself, and marks a selection as active until END processing clears it.
			choices = new LinkedHashMap<String, Integer>();
			choiceActive = true;
			selecting = true;

			if (attributes != null) {
				boolean afterEnd = false;
				for (int i = lineIndex; i < scriptLines.length; i++) {
					// Each scanned line is replaced in scriptLines by its comment-stripped form,
					// so the script array is changed in place.
					scriptLines[i] = stripComments (scriptLines[i]);
					Pattern ptn = Pattern.compile("<([^\"'<> ]*)");
					Matcher matcher = ptn.matcher (scriptLines[i]);
					if (matcher.find ()) {
						String token = matcher.group (1);
						if ("SELECT".equals (token)) {
							Pattern p = Pattern.compile(" TEXT=\"(.*?)\"");
							Matcher m = p.matcher (scriptLines[i]);
							String t = "";
							if (m.find ()) {
								t = m.group (1).replaceAll ("<BR>", "\\\\n");
								// Each choice maps its TEXT to the line after its SELECT tag, with
								// every <BR> turned into a backslash followed by n. The
								// LinkedHashMap keeps script order; a repeated text keeps its
								// first position but takes the later line.
								choices.put (m.group (1).replaceAll ("<BR>", "\\\\n"), i + 1);
							}

							Pattern c = Pattern.compile(" COND=\"(.*?)\"");
							Matcher co = c.matcher (scriptLines[i]);
							// A COND with no recognised operator makes evaluateCondition return
							// false, so such a choice is always removed.
							if (co.find () && !evaluateCondition (co.group (1), parseOperator (co.group (1)))) {
								choices.remove (t);
							}
							// A SELECT after an END continues the block, so several SELECT ... END
							// groups in a row form one selection, and endLine ends up at the last
							// END.
							afterEnd = false;
						}
						if ("END".equals (token)) {
							setEndLine (i);
							afterEnd = true;
						}
						else if (afterEnd) {
							// the first other tag after an END closes the selection block
							GlobalPreferences.getInstance().putDefaultString (ScenarioConstants.isSelectFlagKey, String.valueOf(true));
							GlobalPreferences.getInstance().putAutoSaveString (ScenarioConstants.isSelectFlagKey, String.valueOf(true));
							GlobalPreferences.getInstance().putDefaultString (ScenarioConstants.selectEndLineKey, String.valueOf (endLine));
							GlobalPreferences.getInstance().putAutoSaveString (ScenarioConstants.selectEndLineKey, String.valueOf(endLine));
							return;
						}
					}
				}
			}
		}

		/**
		 * 条件分岐を処理する.
		 * @param attributes
		 */
		private void handleIf(HashMap<String, String> attributes) {
			// Skips the body when the condition is false: it finds the first END after the IF,
			// regardless of nesting, and sets lineIndex there, so readNext's increment continues
			// on the line after that END without running it.
			if (attributes == null || attributes.get("COND") == null) return;
			String condVal = attributes.get("COND");

			int jumpTo = lineIndex + 1;
			for (int i = lineIndex + 1; i < scriptLines.length; i++) {
				scriptLines[i] = stripComments(scriptLines[i]);
				Pattern ptn = Pattern.compile("<[ ]*([^\"'<> ]*)");
				Matcher matcher = ptn.matcher (scriptLines[i]);
				if (matcher.find ()) {
					String token = matcher.group (1);
					if ("END".equals (token)) {
						jumpTo = i;
						break;
					}
				}
			}

			// A condition with no recognised operator is not evaluated, so its body always runs.
			int condType = parseOperator (condVal);
			if (condType != 0 && !evaluateCondition (condVal, condType)) {
				lineIndex = jumpTo;
			}
		}

		/**
		 * シナリオを移動する.
		 * @param attributes
		 */
		private void handleJump(HashMap<String, String> attributes) {
			// Searches only forward from the next line for a LABEL tag whose LABEL attribute
			// equals the target and sets lineIndex to that line, so the line after the label runs
			// next. If none is found the position does not change.
			if (attributes == null || attributes.get("LABEL") == null) return;
			String labelName = attributes.get("LABEL");

			for (int i = lineIndex + 1; i < scriptLines.length; i++) {
				scriptLines[i] = stripComments(scriptLines[i]);
				Pattern ptn = Pattern.compile("<[ ]*([^\"'<> ]*)");
				Matcher matcher = ptn.matcher (scriptLines[i]);
				if (matcher.find () && "LABEL".equals (matcher.group(1))) {
					// An attribute is a name, an equals sign and a value with optional quotes,
					// ending at whitespace or '>'.
					Pattern p = Pattern.compile("([^\\s]*)=\"?(.*?)\"?[\\s>]");
					Matcher m = p.matcher (scriptLines[i]);
					while (m.find ()) {
						String name = m.group (1);
						if (name.equals ("LABEL")) {
							String value = m.group (2);
							if (labelName.equals (value)) {
								lineIndex = i;
								return;
							}
						}
					}
				}
			}
		}

		/**
		 * 待機状態をセットする.
		 * @param b
		 */
		private void setWaiting(boolean b) {
			waiting = b;
		}

		/**
		 * プロパティを処理する.
		 * @param attributes
		 */
		private void handleExp(HashMap<String, String> attributes) {
			// Evaluates a variable assignment such as SCORE=SCORE+5 after removing every space.
			// The operator is the first of +, -, * and / (checked in that order) found past the
			// first character anywhere in the expression; none means a plain assignment.
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			if (attributes != null && attributes.get("EXP") != null) {
				String expSource = attributes.get("EXP");
				expSource = expSource.replaceAll(" ", "");
				int operator = 0;
				if (expSource.indexOf("+") > 0) {
					operator = 1;
				} else if (expSource.indexOf("-") > 0)  {
					operator = 2;
				} else if (expSource.indexOf("*") > 0) {
					operator = 3;
				} else if (expSource.indexOf("/") > 0){
					operator = 4;
				} else {
					operator = 0;
				}
				String[] exp = expSource.split("=");
				String left = null;
				int leftValue = 0;
				String[] right = null;
				int rightValue = 0;
				String rightString = null;
				// Without an '=' followed by text the tag does nothing, so "A=" is ignored.
				if (exp.length >= 2) {
					left = exp[0];
					right = new String[2];
					switch (operator) {
						case 1 :
							right = exp[1].split("\\+");
							break;
						case 2 :
							right = exp[1].split("-");
							break;
						case 3 :
							right = exp[1].split("\\*");
							break;
						case 4 :
							right = exp[1].split("/");
							break;
						default :
							break;
					}

					try {
						leftValue = Integer.parseInt(prefs.getExpParam(left));
					} catch (NumberFormatException nfe) {
						leftValue = 0;
					}
					// Each operand is a literal integer or else the named variable's value, with 0
					// when neither parses. Example: SCORE holding "10" and SCORE=SCORE+5 give
					// leftValue 10 and rightValue 5, storing "15".
					if (operator > 0) {
						try {
							leftValue = Integer.parseInt(right[0]);
						} catch (Exception e) {
							try {
								leftValue = Integer.parseInt(prefs.getExpParam(right[0]));
							} catch (NumberFormatException nfe2) {
								leftValue = 0;
							}
						}

						try {
							rightValue = Integer.parseInt(right[1]);
						} catch (Exception e) {
							try {
								rightValue = Integer.parseInt(prefs.getExpParam(right[1]));
							} catch (NumberFormatException nfe2) {
								rightValue = 0;
							}
						}
					}else {
						// A plain assignment stores an integer as is; otherwise it copies the
						// named variable's value, or the literal text when that variable is empty.
						// Example: FLAG=abc stores the value of variable abc if set, else "abc".
						try {
							rightString =String.valueOf(Integer.parseInt(exp[1]));
						} catch (Exception e) {
							if(StringUtils.isEmpty(prefs.getExpParam(exp[1]))){
								rightString = exp[1];
							}else{
								rightString = prefs.getExpParam (exp[1]);
							}
						}
					}
					// The assigned variable's name is registered with the current scenario file
					// name before the value is written.
					BookmarkUtils.addTagToScenario(GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowDbFileNameKey), left);
					String data = "";
					switch (operator) {
						case 1 :
							data = String.valueOf (leftValue + rightValue);
							prefs.putExpParam(left, data);
							break;
						case 2 :
							data = String.valueOf (leftValue - rightValue);
							prefs.putExpParam(left, data);
							break;
						case 3 :
							data = String.valueOf (leftValue * rightValue);
							prefs.putExpParam(left, data);
							break;
						case 4 :
							data = String.valueOf (leftValue / rightValue);
							prefs.putExpParam(left, data);
							break;
						default :
							prefs.putExpParam(left, rightString);
							break;
					}
				}
			}
		}

		/**
		 * シナリオを移動するために処理する.
		 * @param attributes
		 */
		private void handleScript(HashMap<String, String> attributes) {
			// Switches reading to another script file: the file name is stored in both stores, and
			// when the file reads, readNext serves includedLines from index 0 (-1 plus its
			// increment) and returns to returnIndex + 1 afterwards. A file that does not read
			// leaves the position unchanged.
			if (attributes != null && attributes.get("SRC") != null) {
				String filepath = attributes.get("SRC");
				DatabaseScenarioManager scenario = DatabaseScenarioManager.getInstance();
				GlobalPreferences.getInstance().putDefaultString (ScenarioConstants.nowAdvFileNameKey, filepath);
				GlobalPreferences.getInstance().putAutoSaveString (ScenarioConstants.nowAdvFileNameKey, filepath);
				String scenarioStr = scenario.readFileText(filepath);
				if (scenarioStr != null) {
					includedLines = scenarioStr.split("\n");
					returnIndex = lineIndex;
					lineIndex = -1;
				}
			}
		}

		/**
		 * DLSCRIPTタグを処理する.
		 * @param attributes
		 */
		private void handleDlScript(HashMap<String, String> attributes)  {
			if (attributes != null) {
				String src = attributes.get("SRC");
				GlobalPreferences.getInstance().putDefaultString(ScenarioConstants.nowAdvFileNameKey, src);
				GlobalPreferences.getInstance().putAutoSaveString (ScenarioConstants.nowAdvFileNameKey, src);
				ScriptReader.getInstance().loadSceneByKey(src);
				ScriptReader.getInstance().setLineIndex(-1);
				setEndLine(0);
			}
		}

		/**
		 * 背景色を設定する.
		 * @param attributes
		 */
		private void handleBgColor(HashMap<String, String> attributes) {
			// bgColorSet is set even when SRC is missing. SRC is parsed as hex into an opaque
			// colour: "FF8000" gives red 255, green 128, blue 0, stored as the int -32768; a
			// non-hex SRC stores black.
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			int color = 0;
			bgColorSet = true;

			// If SRC is defined, we will replace bgcolor with it.
			if (attributes != null && attributes.get("SRC") != null) {
				String tempS = attributes.get("SRC");
				try {
					color = Integer.parseInt (tempS, 16);
					color = bgColor = Color.rgb (((color) & 0xFF0000) >> 16, ((color) & 0x00FF00) >> 8, (color) & 0x0000FF);
				}
				catch (NumberFormatException nfe) {
					bgColor = Color.BLACK;
				}
				prefs.putDefaultString(ScenarioConstants.colorBackgroundKey, String.valueOf(bgColor));
				prefs.putAutoSaveString(ScenarioConstants.colorBackgroundKey, String.valueOf(bgColor));
			}
		}

		/**
		 * 画像を処理する.
		 * @param attributes
		 * @param args
		 * @param forceSet
		 */
		public void handleImage (HashMap<String, String> attributes, SceneArgs args, boolean forceSet) {
			// Places, replaces, clears or animates the image on one layer. Layer 0 only sets the
			// background bitmap; other layers use a CharacterBox from the ImageObjectManager.
			// Unless forceSet is true, source, position and flip state are stored in both stores.
			waitingForClick = true;
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			String src = new String();
			Point p = new Point(0, 0);
			int time = 0;
			int key = 0;

			boolean flip_x = false;

			// The image manager is created on first use, so getImageManager returns null until the
			// first image tag.
			if (imageManager == null)
				imageManager = new ImageObjectManager ();

			if (attributes != null) {
				int layer = 0;
				SgpConfig config = SgpConfig.getInstance(GlobalPreferences.getInstance().getContext());
				int layerCount = Integer.parseInt(config.getValue("layer_count"));
				List<String> srcKeys = ScenarioConstants.buildSrcKeys(layerCount);
				List<String> flipXKeys = ScenarioConstants.buildFlipKeys(layerCount);
				List<String> pKeyX = ScenarioConstants.buildXKeys(layerCount);
				List<String> pKeyY = ScenarioConstants.buildYKeys(layerCount);
				// LAYER "0", a missing LAYER or a value not below layer_count all select layer 0,
				// the background.
				if (attributes.get("LAYER") != null && !"0".equals (attributes.get("LAYER"))) {
					if (Integer.parseInt (attributes.get("LAYER")) < layerCount)
						layer = Integer.parseInt (attributes.get("LAYER"));
				}

				if (attributes.get("SRC") != null) {
					src = attributes.get("SRC");
				}

				// An effect is chosen only when SRC, TIME, DIR and EFFECT are all given: FADE with
				// DIR IN is 6, any other FADE is 1, SCROLL_UP to SCROLL_RIGHT are 2 to 5, and
				// anything else stays 0, meaning no effect.
				if (attributes.get ("SRC") != null && attributes.get("TIME") != null
					&& attributes.get("DIR") != null && attributes.get("EFFECT") != null) {
					if (attributes.get("EFFECT").equals("FADE") && ("IN").equals(attributes.get("DIR"))) {
						key = 6;
					}
					else if (attributes.get("EFFECT").equals("FADE")) {
						key = 1;
					}
					else if (attributes.get("EFFECT").equals("SCROLL_UP")) {
						key = 2;
					} else if (attributes.get("EFFECT").equals("SCROLL_DOWN")) {
						key = 3;
					} else if (attributes.get("EFFECT").equals("SCROLL_LEFT")) {
						key = 4;
					}
					else if (attributes.get("EFFECT").equals("SCROLL_RIGHT")) {
						key = 5;
					}
				}

				// Instant mode cancels every effect except fade-in, and forces TIME to 0 below.
				if (instantMode && key != 6) {
					key = 0;
				}

				if (attributes.get("TIME") != null) {
					try {
						time = Integer.parseInt (attributes.get("TIME"));
					} catch (NumberFormatException nfe) {
					}
				}

				if (instantMode) {
					time = 0;
				}

				// Keyword positions are read only when SRC or PERSON is given and use the same
				// defaultPage fractions as moveCharacters.
				if (attributes.get("X") != null	&& (attributes.get("SRC") != null || attributes.get("PERSON") != null)) {
					try {
						if (attributes.get("X").equals("XLO")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage);
						} else if (attributes.get("X").equals("XLE")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 2);
						} else if (attributes.get("X").equals("XL")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 4);
						} else if (attributes.get("X").equals("XCL")) {
							p.x = (int) Math.floor(0 - ScenarioConstants.defaultPage / 12);
						} else if (attributes.get("X").equals("XC")) {
							p.x = 0;
						} else if (attributes.get("X").equals("XCR")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 12);
						} else if (attributes.get("X").equals("XR")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 4);
						} else if (attributes.get("X").equals("XRE")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage / 2);
						} else if (attributes.get("X").equals("XRO")) {
							p.x = (int) Math.floor(ScenarioConstants.defaultPage);
						}
					} catch (NumberFormatException nfe) {
						p.x = 0;
					}
				}

				// With forceSet, X and Y are read as plain integers, the form in which positions
				// are stored below, and the per-layer preference writes are skipped.
				if (attributes.get("X") != null && forceSet) {
					try {
						p.x = Integer.parseInt (attributes.get("X"));
					} catch (NumberFormatException nfe) {
						p.x = 0;
					}
				}

				if (attributes.get("Y") != null) {
					try {
						if (attributes.get("Y").equals("YC")) {
							p.y = 0;
						}
						else if (attributes.get("Y").equals("YCU")) {
							p.y = (int) Math.floor(ScenarioConstants.defaultIndex / 2);
						}
						else if (attributes.get("Y").equals("YU")) {
							p.y = (int) Math.floor(ScenarioConstants.defaultIndex);
						}
					} catch (NumberFormatException nfe) {
						p.y = 0;
					}
				}

				if (attributes.get("Y") != null && forceSet) {
					try {
						p.y = Integer.parseInt (attributes.get("Y"));
					} catch (NumberFormatException nfe) {
						p.y = 0;
					}
				}

				// The background always sits at x 0.
				if (layer == 0) {
					p.x = 0;
				}

				Bitmap bitmap = null;
				if (src != null && ("ON").equals (attributes.get("FLIP_X")))
					flip_x = true;

				int offsetX = 0;
				int offsetY = 0;
				// loadDatabaseImage returns a list whose first item is the bitmap; for character
				// layers items 1 and 2 are the integer offsets applied to the box.
				if(src != null && src.length() > 0){
					if (layer == 0) {
						bitmap = (Bitmap) NovelsBitmapFactory.getInstance().loadDatabaseImage (src, flip_x, true).get(0);
					}
					else {
						ArrayList<Object> resultBitmap = NovelsBitmapFactory.getInstance().loadDatabaseImage (src, flip_x, false);
						bitmap = (Bitmap) resultBitmap.get(0);
						offsetX = (Integer) resultBitmap.get(1);
						offsetY = (Integer) resultBitmap.get(2);
					}
				}

				if (!forceSet) {
					prefs.putDefaultString (flipXKeys.get(layer), attributes.get("FLIP_X"));
					prefs.putAutoSaveString (flipXKeys.get(layer), attributes.get("FLIP_X"));
				}

				// Layer 0 only swaps the background bitmap and resets backgroundLoaded; no box,
				// effect or timer is used, so the effect switch never applies to it. A negative
				// layer does nothing here.
				if (layer < 0 || layer == 0) {
					// background image
					if (layer == 0) {
						background = bitmap;
						backgroundLoaded = false;
					}
				} else {
					CharacterBox box = (CharacterBox) imageManager.findById(layer);
					// With no bitmap and no effect the layer is cleared: the old box is unlinked
					// and released, its stored state is emptied, and the method returns before the
					// timer, source and still handling below.
					if (bitmap == null) {
						if (key <= 0) {
							if (box != null) {
								// Not animated; we need to forcefully unload the previous bitmap held at the layer.
								ChainsObjectManager.unlink(box);
								box.release ();
								System.gc();
							}
							if (!forceSet) {
								prefs.putDefaultString (srcKeys.get(layer), "");
								prefs.putDefaultString (pKeyX.get(layer), "0");
								prefs.putDefaultString (pKeyY.get(layer), "0");
								prefs.putDefaultString (flipXKeys.get(layer), "");
								prefs.putAutoSaveString(srcKeys.get(layer), "");
								prefs.putAutoSaveString (pKeyX.get(layer), "0");
								prefs.putAutoSaveString (pKeyY.get(layer), "0");
							}
							return;
						}
					}
					else {
						// A new bitmap always gets a new CharacterBox; the old one is unlinked
						// from ChainsObjectManager and released first, and its stored state is
						// emptied until the writes below refill it.
						if (box != null) {
							// unload the previous bitmap held at the layer
							ChainsObjectManager.unlink(box);
							box.release ();
							System.gc();
						}
						if (!forceSet) {
							prefs.putDefaultString (srcKeys.get(layer), "");
							prefs.putDefaultString (pKeyX.get(layer), "0");
							prefs.putDefaultString (pKeyY.get(layer), "0");
							prefs.putDefaultString (flipXKeys.get(layer), "");
							prefs.putAutoSaveString(srcKeys.get(layer), "");
							prefs.putAutoSaveString (pKeyX.get(layer), "0");
							prefs.putAutoSaveString (pKeyY.get(layer), "0");
						}
						box = new CharacterBox (layer);
					}
					boolean applied = false;
					// The position is stored only when X or Y (upper or lower case) is given,
					// otherwise 0; the value itself is always taken from the upper-case parse.
					if (!forceSet) {
						if (attributes.get("X") != null || attributes.get("x")!=null) {
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
						} else {
							prefs.putDefaultString (pKeyX.get(layer), "0");
							prefs.putAutoSaveString (pKeyX.get(layer), "0");
						}
						if (attributes.get("Y") != null || attributes.get("y")!=null) {
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						} else {
							prefs.putDefaultString (pKeyY.get(layer), "0");
							prefs.putAutoSaveString (pKeyY.get(layer), "0");
						}
					}

					// Runs the chosen effect. With a new bitmap the box starts from the matching
					// side; with no bitmap the existing box's target is shifted one page or screen
					// height in the effect's direction. Cases 2 to 5 then move the box to p over
					// TIME.
					switch (key) {
					case 1: {
						// fade
						waitingForClick = false;
						applied = true;
						if (bitmap != null) {
							// Fade passes the new bitmap and target to hide; without a bitmap the
							// stored target is the current position raised by defaultIndex.
							box.hide (args, p, bitmap);
						}
						else {
							p.x = (int) box.getPosition ().x;
							p.y = (int) box.getPosition ().y;
							p.y = p.y - ScenarioConstants.defaultIndex;
						}
						if (!forceSet) {
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						}
						break;
					}
					case 2: {
						waitingForClick = false;
						applied = true;
						// scroll up
						if (bitmap != null) {
							// Scrolling up starts the new image from below; without a bitmap the
							// target is the current position minus defaultIndex.
							box.showFrom (args, CharacterBox.StartPosition.Down, bitmap, new Rect (0, 0, ScenarioConstants.defaultPage,
									ScenarioConstants.defaultIndex));
						}
						else
						{
							p.x = (int) box.getPosition ().x;
							p.y = (int) box.getPosition ().y - ScenarioConstants.defaultIndex;
						}
						if (!forceSet) {
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						}
						box.moveTo (args, p, time);
						break;
					}
					case 3: {
						waitingForClick = false;
						applied = true;
						// scroll down
						if (bitmap != null) {
							// Scrolling down starts the new image from above; without a bitmap the
							// target is the current position plus defaultIndex.
							box.showFrom (args, CharacterBox.StartPosition.Up, bitmap, new Rect (0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
						}
						else
						{
							p.x = (int) box.getPosition ().x;
							p.y = (int) box.getPosition ().y + ScenarioConstants.defaultIndex;
						}
						if (!forceSet)
						{
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						}
						box.moveTo (args, p, time);
						break;
					}
					case 4: {
						waitingForClick = false;
						applied = true;
						// scroll left
						if (bitmap != null) {
							// Scrolling left starts the new image from the right; without a bitmap
							// the target is one page width to the left, so with defaultPage 480 a
							// box at x 0 ends at -480.
							box.showFrom (args, CharacterBox.StartPosition.Right, bitmap, new Rect (0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
						}
						else
						{
							p.x = (int) box.getPosition ().x - ScenarioConstants.defaultPage;
							p.y = (int) box.getPosition ().y;
						}
						if (!forceSet)
						{
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						}
						box.moveTo (args, p, time);
						break;
					}

					case 5: {
						waitingForClick = false;
						applied = true;
						// scroll right
						if (bitmap != null) {
							// Scrolling right starts the new image from the left; without a bitmap
							// the target is one page width to the right of the current position.
							box.showFrom (args, CharacterBox.StartPosition.Left, bitmap, new Rect (0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
						}
						else
						{
							p.x = (int) box.getPosition ().x + ScenarioConstants.defaultPage;
							p.y = (int) box.getPosition ().y;
						}
						if (!forceSet)
						{
							prefs.putDefaultString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putDefaultString (pKeyY.get(layer), String.valueOf (p.y));
							prefs.putAutoSaveString (pKeyX.get(layer), String.valueOf (p.x));
							prefs.putAutoSaveString (pKeyY.get(layer), String.valueOf (p.y));
						}
						box.moveTo (args, p, time);
						break;
					}

					case 6: {
						waitingForClick = false;
						applied = true;
						// fade in
						if (bitmap != null) {
							// The fade-in case calls fadeOut on the box and stores no position
							// here; showAt below then places the bitmap.
							box.fadeOut (args, p, bitmap);
						}
						else
						{
							p.x = (int) box.getPosition ().x;
							p.y = (int) box.getPosition ().y - ScenarioConstants.defaultIndex;
						}
						break;
					}
					default:
						break;
					}

					// With no effect or a plain fade, the loaded offsets are applied and the
					// bitmap is placed directly at p.
					if (key <= 1 && bitmap != null) {
						box.setOffsetX(offsetX);
						box.setOffsetY(offsetY);
						box.showAt (args, p, bitmap, new Rect(0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
					}

					// For fade-in, normal mode shows the bitmap at p, while instant mode calls
					// showAt with a null bitmap.
					if (key == 6 && bitmap != null && !instantMode) {
						box.showAt (args, p, bitmap, new Rect(0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
					}
					if (key == 6 && bitmap != null && instantMode) {
						box.showAt (args, p, null, new Rect(0, 0, ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex));
					}
					// The box is registered in the image manager only when a new bitmap was
					// loaded.
					if (bitmap != null && src != null && src.length() > 0) {
						imageManager.insert (layer, box, true);
					}

					// applied is only set by cases 1 to 6, so this covers every effect: the new
					// timer runs for TIME through framesToMillis and replaces any earlier one.
					if (key != 0 || applied) {
						waitingForClick = false;

						// we're waiting for a transition to finish, so just go until
						// the transition terminates
						timeManager = new TimeManager ();
						timeManager.setTiming (args.getTime (), TimeManager.framesToMillis((long)time));
					}
				}

				// SRC is stored for every layer except on fade-in, where the source cleared above
				// stays empty.
				if (!forceSet && layer >= 0 && key != 6) {
					prefs.putDefaultString (srcKeys.get(layer),attributes.get("SRC"));
					prefs.putAutoSaveString (srcKeys.get(layer),attributes.get("SRC"));
				}

				// Sources beginning with "ev" or "cv" are matched against the decoded image names
				// of the current scenario's stills, and each match is marked read.
				if (src != null && (src.indexOf ("ev") == 0 || src.indexOf ("cv") == 0)) {
					ScenarioItem scenarioItem = LoadDataManager.getInstance().findScenarioInAll(prefs.getDefaultString(ScenarioConstants.nowDbFileNameKey));
					if (scenarioItem != null && scenarioItem.getStills () != null) {
						for (ScenarioStillItem still: scenarioItem.getStills ()) {
	                        if (still.getDecodedImageName ().equals (src)) {
	                            LoadDataManager.getInstance().markScenarioStillRead(prefs.getDefaultString(ScenarioConstants.nowDbFileNameKey), still.getStillId());
	                        }
						}
					}
				}
			}
		}

		/**
		 * メッセージボックスを準備する.
		 * @param attributes
		 * @param silent
		 */
		public void showMessageBox (HashMap<String, String> attributes, boolean silent) {
			// Resets the name and box state and reopens the message box. silent clears instant and
			// lineComplete, which keeps the next text line out of history.
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			messageBoxShown = false;
			nameBox = null;
			hasName = false;
			speakerName = "";
			messageBox = null;
			messageBoxShown = true;

			text = "";
			instant = true;
			lineComplete = true;

			if (silent) {
				instant = false;
				lineComplete = false;
			}

			if (attributes != null) {
				// Any VISIBLE value other than "FALSE" shows the box; "FALSE" hides it and clears
				// lineComplete.
				if (!("FALSE").equals (attributes.get("VISIBLE"))) {
					String typeName = "";
					String firstName = "";
					String lastName = "";
					firstName = Option.getInstance().getFirstName();
					lastName = Option.getInstance().getLastName();
					messageBoxShown = true;
					typeName = attributes.get("NAME");
					if (typeName != null && typeName.length () > 0) {
						hasName = true;
						speakerName = typeName;
						// The two placeholder words in NAME are replaced with the player's last
						// and first names from Option.
						speakerName = speakerName.replaceAll("主人公の苗字", lastName);
						speakerName = speakerName.replaceAll("主人公の名前", firstName);
					}
					else
					{
						hasName = false;
						speakerName = "";
					}
					// The name box is scaled by getEndScenarioCount() divided by 640; a value of
					// 1280 gives a rate of 2.0.
					float rate = 1.0F * GlobalPreferences.getInstance().getEndScenarioCount() / 640.0F;
					// Every TYPE value, including none, loads the same window and name images.
					if (attributes.get("TYPE") != null) {
						if (attributes.get("TYPE").equals("1")) {
							messageBox = bitmapPackage.loadBitmap("commons/x00_01_scenario_android.png");
							nameBox = bitmapPackage.loadScaledBitmap("commons/x00_01_name_android.png", rate);
						}
						else {
							messageBox = bitmapPackage.loadBitmap("commons/x00_01_scenario_android.png");
							nameBox = bitmapPackage.loadScaledBitmap("commons/x00_01_name_android.png", rate);
						}
					}
					else {
						messageBox = bitmapPackage.loadBitmap("commons/x00_01_scenario_android.png");
						nameBox = bitmapPackage.loadScaledBitmap("commons/x00_01_name_android.png", rate);
					}
				}
				else {
					messageBoxShown = false;
					lineComplete = false;
				}
			}
			else {
				// With no attributes a different box image is used and no name box is loaded.
				messageBox = bitmapPackage.loadBitmap("commons/box_03.png");
			}

			// Non-silent calls store the raw VISIBLE, NAME and TYPE values in both stores.
			if (!silent) {
				prefs.putDefaultString(ScenarioConstants.winVisibleKey, attributes.get("VISIBLE"));
				prefs.putDefaultString(ScenarioConstants.winNameKey, attributes.get("NAME"));
				prefs.putDefaultString(ScenarioConstants.winTypeKey, attributes.get("TYPE"));
				prefs.putAutoSaveString(ScenarioConstants.winVisibleKey, attributes.get("VISIBLE"));
				prefs.putAutoSaveString(ScenarioConstants.winNameKey, attributes.get("NAME"));
				prefs.putAutoSaveString(ScenarioConstants.winTypeKey, attributes.get("TYPE"));
			}
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isVisible() {
			return visible;
		}

		/**
		 * 可視状態を設定する.
		 * @param visible
		 */
		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean isAutoplay() {
			return autoplay;
		}

		/**
		 * Message Boxの自動読み込み設定.
		 * @param autoplay
		 */
		public void setAutoplay(boolean autoplay) {
			this.autoplay = autoplay;
		}

		public boolean isWrapText() {
			return wrapText;
		}

		/**
		 * テキストの折り返しを行う.
		 * @param wrapText
		 */
		public void setWrapText(boolean wrapText) {
			this.wrapText = wrapText;
		}

		public boolean isWaitingForClick() {
			return waitingForClick;
		}

		public boolean isWaiting() {
			return waiting;
		}

		/**
		 * 画像の管理クラスを取得する.
		 * @return
		 */
		public ImageObjectManager getImageManager() {
			return imageManager;
		}

		/**
		 * タグにより停止される.
		 * @param waitingForClick
		 */
		public void setWaitingForClick(boolean waitingForClick) {
			this.waitingForClick = waitingForClick;
		}

		public Bitmap getBackground() {
			return background;
		}

		public void setBgColor(int bgColor) {
			this.bgColor = bgColor;
		}

		public int getBgColor() {
			return bgColor;
		}

		public void setHistory(String history) {
			this.history = history;
		}

		public void setEffectType(int effectType) {
			this.effectType = effectType;
		}

		public int getEffectType() {
			return effectType;
		}

		public void setPendingEffect(boolean pendingEffect) {
			this.pendingEffect = pendingEffect;
		}

		public boolean isPendingEffect() {
			return pendingEffect;
		}

		public void setChoiceActive(boolean choiceActive) {
			this.choiceActive = choiceActive;
		}

		public boolean isChoiceActive() {
			return choiceActive;
		}

		public int getFadeColor() {
			return fadeColor;
		}

		public void setSelecting(boolean selecting) {
			this.selecting = selecting;
		}

		public int getDuration() {
			return duration;
		}

		/**
		 * テキストを折り返す.
		 * @param s
		 */
		public String wrapText(String s) {
			// Word-wraps text for the history log by measuring with a serif Paint scaled by
			// defaultPage / 480. Each newline-separated line is split on spaces and a word moves
			// to a new line when the measured width plus 26 exceeds the available width,
			// getEndScenarioCount() minus 26. Text without spaces is one word and is never broken.
			String result = "";
			int availableWidth = GlobalPreferences.getInstance().getEndScenarioCount() - 16 - 10;
			Paint textPaint = new Paint();
			textPaint.setTypeface(Typeface.SERIF);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(SceneArgs.DEFAULT_FONT_SIZE * (ScenarioConstants.defaultPage / 480.0F));
			String[] splits = s.split("\n");
			for (int i = 0; i < splits.length; i++) {
				String[] words = splits[i].split(" ");
				String current = "";
				for (int j = 0; j < words.length; j++) {
					String w = current + words[j] + " ";
					float width = textPaint.measureText(w) + 26;
					// Example: with words "a b c" where "a b c " is too wide, "a b " is emitted
					// and "c " is emitted on its own line. A first word that is already too wide
					// emits an empty line before it.
					if (width > availableWidth) {
						result += current + "\n";
						current = words[j] + " ";
						String last = words[j] + " ";
						if (j == words.length - 1) {
							result += last + "\n";
						}
					} else {
						if (j == words.length - 1) {
							result += w + "\n";
						} else {
							current = w;
						}
					}
				}
			}
			return result;
		}

		/**
		 * 分岐後のシナリオ行数を設定する.
		 * @param lineCount
		 */
		public void setEndLine (int lineCount) {
			endLine = lineCount;
		}

		/**
		 * シナリオをタグ解析する.
		 *
		 * @param args
		 * @param tag
		 */
		public void processTag (SceneArgs args, String tag) {
			// Allows for tags to not be clickbacks, but rather automatic
			// tags that will immediately execute. Do not set if do
			// not intend to have it automated.
			waitingForClick = false;
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			// The tag name is the first run after '<' and optional spaces, up to a quote, angle
			// bracket or space; it is found anywhere in the line, so text before a tag does not
			// hide it.
			Pattern pSgpTagMatch = Pattern.compile("<[ ]*([^\"'<> ]*)");
			Pattern pAttributes = Pattern.compile("([^\\s]*)=\"?(.*?)\"?[\\s>]");
			Pattern pAttributesTag = Pattern.compile("([^\\s]*)=\"(.*?)\"[\\s>]");
			Pattern pCondition = Pattern.compile(" COND=\"(.*?)\"");
			Pattern pEXP = Pattern.compile(" EXP=\"(.*?)\"");
			Pattern pMailId = Pattern.compile(" MAILID=\"(.*?)\"");
			Pattern pName = Pattern.compile(" NAME=\"(.*?)\"");
			Pattern pTitle = Pattern.compile(" TITLE=\"(.*?)\"");
			Matcher primaryMatcher;
			Matcher attrMatcher;
			String firstToken = new String("");

			primaryMatcher = pSgpTagMatch.matcher (tag);
			if (primaryMatcher.find()) {
				firstToken = primaryMatcher.group(1);
			}
			HashMap<String, String> attributes = new HashMap<String, String>();
			// WINDOW uses the pattern that needs quoted values so spaces survive: NAME="Red Fox"
			// yields "Red Fox" there, but the optional-quote pattern would stop at the space and
			// yield "Red".
			if ("WINDOW".equalsIgnoreCase (firstToken)) {
				attrMatcher = pAttributesTag.matcher(tag);
			} else {
				attrMatcher = pAttributes.matcher(tag);
			}
			// Attribute names keep their case, and a repeated name overwrites the earlier value.
			while (attrMatcher.find()) {
				attributes.put (attrMatcher.group(1).toString(), attrMatcher.group(2).toString());
			}

			// Font data from the previous line is cleared before every tag; only a FONT text line
			// sets it again below.
			if (args.getFontInfo() != null
					&& !args.getFontInfo().isEmpty()) {
				args.setFontInfo ((List<List<FontInfoBean>>) null);
			}

			if ("KEYWAIT".equalsIgnoreCase(firstToken)) {
				if (keywaitLines == null) {
					// On the first visit the whole line is split on KEYWAIT tags into pages, so
					// "Hi<KEYWAIT CURSOR=\"ON\">there" gives "Hi" and "there". While keywaitLines
					// is non-null readNext does not advance, so the same line comes back for each
					// page.
					keywaitLines = tag.split("<KEYWAIT(.+?)>");
					setKeywaitIndex(0);
				}
				showKeywaitPage (args , prefs, attributes);

				// After the last page the buffer, accumulated text and index are reset, letting
				// readNext move to the next line.
				if (keywaitLines.length == keywaitIndex) {
					keywaitLines = null;
					accumulatedText = "";
					keywaitIndex = 0;
				}
			}
			else if ("CHAPTER".equalsIgnoreCase (firstToken)) {
				handleChapter (attributes);
			}
			else if ("CHAPTER_END".equalsIgnoreCase (firstToken)) {
				// Chapter end waits for 30 frames through framesToMillis, then releases the
				// players in this script's own soundPlayers array, which is separate from the
				// SoundManagerUtils array handleSound uses.
				timeManager = new TimeManager();
				timeManager.setTiming (args.getTime(), TimeManager.framesToMillis (30L));
				timeManager.addDelay (1);
				handleChapterEnd (attributes);
				if (soundPlayers != null) {
					for (int k = 0; k < soundPlayers.length; k++) {
						if (soundPlayers[k] != null) {
							soundPlayers[k].release();
						}
					}
				}
			}
			else if ("IMG".equalsIgnoreCase (firstToken)) {
				handleImage (attributes, args, false);
			}
			else if ("BGCOLOR".equalsIgnoreCase(firstToken)) {
				handleBgColor(attributes);
			}
			else if ("SCROLL".equalsIgnoreCase(firstToken)) {
				moveCharacters (args, attributes);
			}
			else if ("WINDOW".equalsIgnoreCase(firstToken)) {
				// Inside the main script the resume line is stored as the line after WINDOW.
				showMessageBox (attributes, false);
				if (includedLines == null) {
					prefs.putDefaultString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex + 1));
					prefs.putAutoSaveString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex + 1));
					if (selecting) {
						prefs.putDefaultString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
						prefs.putAutoSaveString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
					}
				}
			}
			else if ("SCREEN".equalsIgnoreCase(firstToken)) {
				handleScreenEffect (attributes, args.getTime ());
			}
			else if ("WAIT".equalsIgnoreCase(firstToken)) {
				handleWait (attributes, args.getTime ());
				waitingForClick = false;
			}
			else if ("SCRIPT".equalsIgnoreCase(firstToken)) {
				handleScript (attributes);
			}
			else if ("SELECT".equalsIgnoreCase(firstToken)) {
				if (includedLines == null) {
					// SELECT stores its own line as the resume line, so a resume returns to the
					// selection; the selection flag is stored only if a selection was already
					// active.
					prefs.putDefaultString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex));
					prefs.putAutoSaveString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex));
					if (selecting) {
						prefs.putDefaultString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
						prefs.putAutoSaveString (ScenarioConstants.isSelectFlagKey, String.valueOf (true));
					}
				}
				handleSelect (attributes);
				waitingForClick = false;
			}
			else if ("VIBRATE".equalsIgnoreCase(firstToken)) {
				if (Option.getInstance().getVibrate() == Option.Vibrate.On) {
					if (attributes.get("TIME") != null) {
						long vibTime = 120;
						try {
							// TIME is taken as seconds: TIME=2 vibrates for 2000 ms, a non-numeric
							// TIME uses 120, and no TIME means no vibration.
							vibTime = Integer.parseInt(attributes.get("TIME")) * 1000;
						} catch (NumberFormatException nfe) {
						}
						prefs.vibrate2 (vibTime);
					}
				}
			}
			else if ("MAIL".equalsIgnoreCase(firstToken)) {
				// Mail is handled only when isCommonPrologue is "true"; MAILID, TITLE and NAME are
				// read again with quoted patterns so values with spaces are kept whole.
				if (prefs.getDefaultString ("isCommonPrologue").equals("true")) {
					Matcher mailIdMatcher = pMailId.matcher(tag);
					if (mailIdMatcher.find()) {
						attributes.put("MAILID", mailIdMatcher.group(1).toString());
					}
					Matcher titleMatcher = pTitle.matcher(tag);
					if (titleMatcher.find()) {
						attributes.put("TITLE", titleMatcher.group(1).toString());
					}
					Matcher nameMatcher = pName.matcher(tag);
					if (nameMatcher.find()) {
						attributes.put("NAME", nameMatcher.group(1).toString());
					}
					saveMail (attributes);
					waitingForClick = false;
				}
			}
			else if ("EXP".equalsIgnoreCase(firstToken)) {
				// EXP and IF take only their quoted expression, because a value such as "A > 3"
				// would end at the space or '>' under the generic attribute pattern.
				HashMap<String, String> shAttributes  = new HashMap<String, String>();
				Matcher expMatcher = pEXP.matcher(tag);
				if (expMatcher.find()) {
					shAttributes.put("EXP", expMatcher.group(1).toString());
				}
				handleExp (shAttributes);
			}
			else if ("IF".equalsIgnoreCase(firstToken)) {
				HashMap<String, String> shAttributes  = new HashMap<String, String>();
				Matcher conditionMatcher = pCondition.matcher(tag);
				if (conditionMatcher.find()) {
					shAttributes.put("COND", conditionMatcher.group(1).toString());
				}
				handleIf (shAttributes);
			}
			else if ("JUMP".equalsIgnoreCase(firstToken)) {
				handleJump (attributes);
			}
			else if ("CLEARINFO".equalsIgnoreCase(firstToken)) {
				if (prefs.getDefaultString ("isCommonPrologue").equals("true")) {
					handleClearInfo (attributes);
				}
			}
			else if ("END".equalsIgnoreCase(firstToken)) {
				// At an END inside a selection, a line already past endLine raises endLine;
				// otherwise lineIndex jumps to endLine, the last END of the block, so readNext
				// continues after the whole block.
				if (selecting == true) {
					if (lineIndex > endLine) {
						endLine = lineIndex;
					} else {
						lineIndex = endLine;
					}
					selecting = false;
					if (includedLines == null) {
						prefs.putDefaultString (ScenarioConstants.isSelectFlagKey, String.valueOf (false));
						prefs.putAutoSaveString (ScenarioConstants.isSelectFlagKey, String.valueOf (false));
					}
				}
			}
			else if ("DLSCRIPT".equalsIgnoreCase(firstToken)) {
				handleDlScript (attributes);
				// handleDlScript has just set lineIndex to -1, so the stored resume line here is
				// 0.
				if (ScenarioPreferences.getInstance().isMailAcquisitionScreen()) {
					prefs.putDefaultString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex + 1));
					prefs.putAutoSaveString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (lineIndex + 1));
				}
			}
			else if ("SOUND".equalsIgnoreCase(firstToken)) {
				handleSound (attributes, args, false);
			}
			else if ("LABEL".equalsIgnoreCase(firstToken)) {
				// A label is only a target for JUMP and has no effect of its own.
				waitingForClick = false;

			}
			// otherwise the line is treated as text
			else {
				setAutoplay(true);
				setWrapText(false);
				String text2 = "";

				Paint paint = new Paint();
				paint.setTextSize(19.0F);

				String[] lines = includedLines != null ? includedLines : scriptLines;
				// The loop runs one past the last index so reaching the end also sets lineIndex to
				// the last line.
				for (int i = lineIndex; i <= lines.length; i++) {
					if (!(lines.length > i))
					{
						lineIndex = i - 1;
						break;
					}
					lines[i] = stripComments (lines[i]);
					Matcher matcher = pSgpTagMatch.matcher (lines[i]);
					// Any other tag found anywhere in the line stops the gathering before that
					// line.
					if (matcher.find () && !matcher.group (1).equals ("FONT"))
					{
						lineIndex = i - 1;
						break;
					}
					if (lines[i].length () > 0) {
						String text3 = lines[i];
						if (text3 != null && text3.length () > 0) {
							String line = "";
							int count = 0;
							for (int j = 0; j < text3.length(); j++) {
								String tempText2 = text3.substring (j, j + 1);

								if ("\n".equals(tempText2)) {
									text2 += line + "\n";
									line = "";
									count = 0;
								}
								else if (count == 17 && autoBreak) {
									text2 += line + ("\n");
									line = tempText2;
									count = 0;
								}
								else {
									line += tempText2;
									count++;
								}
							}
							if (line != "") {
								text2 += line + ("\n");
							}
						}
					}
				}

				// Builds per-character colour data: each line is split before every <FONT, a
				// segment takes its colour from the first attribute value as hex (white when
				// missing or invalid), tags are removed, and each character becomes a
				// FontInfoBean. Example: Hi <FONT COLOR="FF0000">red gives three white beans and
				// three red ones.
				if ("FONT".equals(firstToken)) {
					String f = text2.replaceAll("<FONT", "<SUBSTRING><FONT");
					// Only the very start of the text is trimmed; a later line starting with FONT
					// gets an empty first segment, which adds no beans.
					if(f.startsWith("<SUBSTRING>")){
						f = f.replaceFirst("<SUBSTRING>", "");
					}
					String[] fArr = f.split("\n");
					List<List<FontInfoBean>> fontList = new ArrayList<List<FontInfoBean>>();
					for(int i = 0 ; i < fArr.length ; i++){
						String fStr = fArr[i];
						String[] aArr = fStr.split("<SUBSTRING>");
						List<FontInfoBean> fontInfoList = new ArrayList<FontInfoBean>();
						for(int j = 0 ; j < aArr.length ;j++){
							int cValue = Color.WHITE;
							if(aArr[j].contains("<FONT")){
								Matcher matcher = pAttributes.matcher(aArr[j]);
								if(matcher.find()) {
									cValue = parseColor (matcher.group(2).toString(), Color.WHITE);
								}
							}
							aArr[j] = aArr[j].replaceAll("<FONT.*?>", "");
							aArr[j] = aArr[j].replaceAll("\n", "");
							for(int k = 0 ; k < aArr[j].length(); k++){
								FontInfoBean bean = new FontInfoBean() ;
								// The parsed colour is passed to setFontSize, the character to
								// setFontName, and setBold(true) marks the last character of each
								// line.
								bean.setFontSize(cValue);
								bean.setFontName(String.valueOf(aArr[j].charAt(k)));
								if((j == aArr.length -1) && (k == aArr[j].length() -1)){
									bean.setBold(true);
								}
								fontInfoList.add(bean);
							}
						}
						fontList.add(fontInfoList);
					}
					args.setFontInfo(fontList);
				}

				this.text = text2;
				pendingText = false;
				prefs.putDefaultString (ScenarioConstants.continueEnabledKey, "true");
				prefs.putAutoSaveString (ScenarioConstants.continueEnabledKey, "true");

				String logLine = "";
				if (messageBoxShown) {
					if (hasName) {
						logLine += "[" + speakerName + "]\n";
					}
					// History takes only the first text after a non-silent WINDOW tag, since both
					// flags are cleared right after logging. The window text is stored in the
					// default store only.
					if (!(lineComplete || instant)) {
						return;
					}
					lineComplete = false;
					instant = false;
					history += logLine + wrapText(text2) + "\n\n\n";
					prefs.putDefaultString (ScenarioConstants.historyTextKey, history);
					prefs.putDefaultString (ScenarioConstants.winTextKey, this.text);
				}
			}
		}

		/**
		 * Parses a hex string into an opaque colour, "00FF00" giving green, and returns
		 * defaultColor when it is not hex.
		 */
		private int parseColor (String colorString, int defaultColor) {
			try {
				int c = Integer.parseInt (colorString, 16);
				c = Color.rgb (((c) & 0xFF0000) >> 16, ((c) & 0x00FF00) >> 8, (c) & 0x0000FF);
				return c;
			}
			catch (NumberFormatException nfe) {}
			return defaultColor;
		}

		/**
		 * 別のActivityを起動する.
		 */
		private void launchMailActivity () {
			// Only on the mail acquisition screen: the stored mail is acquired, the screen flag is
			// reset to "0" even with no mail, and the received-mail activity starts with the
			// sender as characterId.
			if (ScenarioPreferences.getInstance().isMailAcquisitionScreen()) {
				MailItem item = ScenarioPreferences.getInstance().getMailItem();
				if (item != null) {
					DatabaseManager.getInstance().acquireMail (item);
				}
				ScenarioPreferences.getInstance().setMailAcquisitionScreen("0");
				if (item == null) {
					return;
				}
				final StartActivity act = (StartActivity) StartActivity.setupHeader();
				final Intent i = new Intent(act.getApplication (), YouHaveGotMailActivity.class);
				i.putExtra ("characterId", item.getSender());
				// 描画スレッドからはUIスレッドで遷移する
				act.runOnUiThread(new Runnable() { public void run() {
					act.startActivity(i);
					act.overridePendingTransition(act.getConfig().getResourceId("in_down", "anim"),
							act.getConfig().getResourceId("out_down", "anim"));
				}});
			}
		}

		/**
		 * 画面の効果を処理する.
		 * @param attributes
		 * @param timestamp
		 */
		public void handleScreenEffect (HashMap<String, String> attributes, long timestamp) {
			// EFFECT names map to types FADE 3, WIPE_BLIND_UP 6, WIPE_BLIND_DOWN 7 and LOVE_PLUS
			// 4; an unknown name keeps the previous type.
			if (attributes != null) {
				if (attributes.get("EFFECT") != null) {
					if (attributes.get("EFFECT").equals("FADE")) {
						effectType = 3;
					}
					else if (attributes.get("EFFECT").equals("WIPE_BLIND_UP")) {
						effectType = 6;
					}
					else if (attributes.get("EFFECT").equals("WIPE_BLIND_DOWN")) {
						effectType = 7;
					}
					else if (attributes.get("EFFECT").equals("LOVE_PLUS")) {
						effectType = 4;
					}
				}

				// DIR IN marks the effect pending and turns 3, 6 and 7 into their IN forms 2, 8
				// and 9, so FADE IN gives 2 while FADE OUT stays 3; OUT clears the pending flag
				// and keeps the type.
				if (attributes.get("DIR") != null) {
					if (attributes.get("DIR").equals("IN")) {
						setPendingEffect (true);

						switch (effectType) {
						case 3:
							// fade in
							effectType = 2;
							break;
						case 6:
							// WIPE_BLIND_UP
							effectType = 8;
							break;
						case 7:
							// WIPE_BLIND_DOWN
							effectType = 9;
							break;
						}
					}
					else if (attributes.get("DIR").equals("OUT")) {
						setPendingEffect (false);
					}
				}

				// A non-numeric TIME falls back to 30; any TIME also clears the wait for a click.
				if (attributes.get("TIME") != null) {
					try {
						duration = Integer.parseInt (attributes.get("TIME"));
					} catch (NumberFormatException nfe) {
						duration = 30;
					}
					waitingForClick = false;
				}

				// COLOR is parsed as hex into the fade colour, black when invalid; without COLOR
				// the previous colour stays.
				if (attributes.get("COLOR") != null) {
					try {
						int bgcolor = Integer.parseInt (attributes.get("COLOR"), 16);
						bgcolor = Color.rgb (((bgcolor) & 0xFF0000) >> 16, ((bgcolor) & 0x00FF00) >> 8, (bgcolor) & 0x0000FF);
						fadeColor = bgcolor;
					} catch (NumberFormatException nfe) {
						fadeColor = Color.BLACK;
					}
				}
			}

			// save effect back into global prefs for resuming
			GlobalPreferences prefs = GlobalPreferences.getInstance();

			// Only the auto-save store gets the effect: DIR IN stores the raw attributes, and any
			// other direction clears them.
			if ("IN".equals(attributes.get("DIR"))) {
				prefs.putAutoSaveValue ("screen_effect", attributes.get("EFFECT"));
				prefs.putAutoSaveValue ("screen_dir", attributes.get("DIR"));
				prefs.putAutoSaveValue ("screen_time", attributes.get("TIME"));
				prefs.putAutoSaveValue ("screen_color", attributes.get("COLOR"));
			}
			else {
				prefs.putAutoSaveValue ("screen_effect", "");
				prefs.putAutoSaveValue ("screen_dir", "");
				prefs.putAutoSaveValue ("screen_time", "0");
				prefs.putAutoSaveValue ("screen_color", "");
			}
			// Every screen tag turns autoplay off.
			this.autoplay = false;
		}

		/**
		 * サウンドの処理を行う.
		 * @param attributes
		 * @param args
		 * @param suppress
		 */
		public void handleSound (HashMap<String, String> attributes, SceneArgs args, boolean suppress) {
			// Plays, stops or replaces the sound on one of ten channels held by SoundManagerUtils.
			// With suppress, an empty SRC returns before anything is changed.
			String src = new String();
			int channel = -1;
			String volumeStr = "-1";
			GlobalPreferences prefs = GlobalPreferences.getInstance();
			if (suppress && StringUtils.isEmpty(attributes.get("SRC"))) return;

			if (attributes != null) {
				// "1" to "9" select that channel; a missing CHANNEL or "0" selects channel 0.
				if (attributes.get("CHANNEL") != null && !attributes.get("CHANNEL").equals("0")) {
					if (attributes.get("CHANNEL").equals("1")) {
						channel = 1;
					}
					else if (attributes.get("CHANNEL").equals("2")) {
						channel = 2;
					}
					else if (attributes.get("CHANNEL").equals("3")) {
						channel = 3;
					}
					else if (attributes.get("CHANNEL").equals("4")) {
						channel = 4;
					}
					else if (attributes.get("CHANNEL").equals("5")) {
						channel = 5;
					}
					else if (attributes.get("CHANNEL").equals("6")) {
						channel = 6;
					}
					else if (attributes.get("CHANNEL").equals("7")) {
						channel = 7;
					}
					else if (attributes.get("CHANNEL").equals("8")) {
						channel = 8;
					}
					else if (attributes.get("CHANNEL").equals("9")) {
						channel = 9;
					}
				}
				else {
					// default to channel 0
					channel = 0;
				}

				if (attributes.get("SRC") != null) {
					src = attributes.get("SRC");
				}

				int time = 0;
				if (attributes.get("TIME") != null) {
					try {
						time = Integer.parseInt (attributes.get("TIME"));
					} catch (NumberFormatException nfe) {
					}
				}

				if (instantMode) {
					time = 0;
				}

				// VOLUME "0" to "10" is kept as given and a missing VOLUME becomes "5"; it is
				// applied as a tenth, so "7" becomes "0.7".
				if (attributes.get("VOLUME") == null) {
					volumeStr = "5";
				}
				else if (attributes.get("VOLUME").equals("0")) {
					volumeStr = "0";
				}
				else if (attributes.get("VOLUME").equals("1")) {
					volumeStr = "1";
				}
				else if (attributes.get("VOLUME").equals("2")) {
					volumeStr = "2";
				}
				else if (attributes.get("VOLUME").equals("3")) {
					volumeStr = "3";
				}
				else if (attributes.get("VOLUME").equals("4")) {
					volumeStr = "4";
				}
				else if (attributes.get("VOLUME").equals("5")) {
					volumeStr = "5";
				}
				else if (attributes.get("VOLUME").equals("6")) {
					volumeStr = "6";
				}
				else if (attributes.get("VOLUME").equals("7")) {
					volumeStr = "7";
				}
				else if (attributes.get("VOLUME").equals("8")) {
					volumeStr = "8";
				}
				else if (attributes.get("VOLUME").equals("9")) {
					volumeStr = "9";
				}
				else if (attributes.get("VOLUME").equals("10")) {
					volumeStr = "10";
				}

				boolean looped = false;
				if (("ON").equals(attributes.get("LOOP")))
					looped = true;

				boolean stopped = false;
				if (("ON").equals(attributes.get("WAIT")))
					stopped = true;

				// An empty SRC stops and releases the channel's player; otherwise the old player
				// is released and a new one is created, loaded and given its volume.
				SoundPlayer[] soundPlayers = SoundManagerUtils.getInstance().getPlayers();
				if (src.length() == 0){
					if (soundPlayers[channel] != null) {
						soundPlayers[channel].stop();
						soundPlayers[channel].release();
					}
				}
				else {
					if (soundPlayers[channel] != null) {
						soundPlayers[channel].stop();
						soundPlayers[channel].release();
					}
					soundPlayers[channel] = new SoundPlayer(GlobalPreferences.getInstance().getContext());
					soundPlayers[channel].playSound (src);
					soundPlayers[channel].setVolume (String.valueOf (Integer.parseInt (volumeStr) / 10.0F), 0.5F);
					// A positive TIME fades the new sound out over that time; instant mode forces
					// TIME to 0, which skips this.
					if (time > 0) {
						soundPlayers[channel].fadeOut (time, soundPlayers[channel]);
					}

					// WAIT=ON sets a timer for the sound's duration even when sound is disabled,
					// so readNext's caller waits for it; playback starts only when
					// SoundManagerUtils reports sound enabled.
					if (stopped) {
						waitingForClick = false;

						timeManager = new TimeManager ();
						timeManager.setTiming (args.getTime (), soundPlayers[channel].getDuration());
						if (SoundManagerUtils.getInstance().isEnabled()) {
							soundPlayers[channel].startLooped (looped);
							soundPlayers[channel].setVolume (String.valueOf (Integer.parseInt (volumeStr) / 10.0F), 0.5F);
						}
						timeManager.addDelay (1);
					}
					else {
						if (SoundManagerUtils.getInstance().isEnabled()) {
							soundPlayers[channel].startLooped (looped);
							soundPlayers[channel].setVolume (String.valueOf (Integer.parseInt (volumeStr) / 10.0F), 0.5F);
						}
					}
				}
				// The updated array is written back to SoundManagerUtils.
				SoundManagerUtils.getInstance().setPlayers(soundPlayers);

				// Only a looping sound with no TIME is stored for resume; any other sound clears
				// the channel's entries. Example: LOOP=ON alone is stored, LOOP=ON with TIME=60 is
				// cleared.
				if(("ON").equals(attributes.get("LOOP")) && (attributes.get("TIME") == null || attributes.get("TIME").length() == 0)){
					prefs.putDefaultString (ScenarioConstants.soundChannelKeys[channel], String.valueOf (channel));
					prefs.putDefaultString (ScenarioConstants.soundSrcKeys[channel], src);
					prefs.putDefaultString (ScenarioConstants.soundVolumeKeys[channel], volumeStr);
					prefs.putDefaultString (ScenarioConstants.soundLoopKeys[channel], attributes.get("LOOP"));
					prefs.putDefaultString (ScenarioConstants.soundWaitKeys[channel], attributes.get("WAIT"));
					// save sound backed into global prefs for resume...
					prefs.putAutoSaveString (ScenarioConstants.soundChannelKeys[channel], String.valueOf (channel));
					prefs.putAutoSaveString (ScenarioConstants.soundSrcKeys[channel], src);
					prefs.putAutoSaveString (ScenarioConstants.soundVolumeKeys[channel], volumeStr);
					prefs.putAutoSaveString (ScenarioConstants.soundLoopKeys[channel], attributes.get("LOOP"));
					prefs.putAutoSaveString (ScenarioConstants.soundWaitKeys[channel], attributes.get("WAIT"));
				}else{
					prefs.putDefaultString (ScenarioConstants.soundChannelKeys[channel], String.valueOf (channel));
					prefs.putDefaultString (ScenarioConstants.soundSrcKeys[channel], "");
					prefs.putDefaultString (ScenarioConstants.soundVolumeKeys[channel], "0");
					prefs.putDefaultString (ScenarioConstants.soundLoopKeys[channel], "");
					prefs.putDefaultString (ScenarioConstants.soundWaitKeys[channel], "");
					// save sound backed into global prefs for resume...
					prefs.putAutoSaveString (ScenarioConstants.soundChannelKeys[channel], String.valueOf (channel));
					prefs.putAutoSaveString (ScenarioConstants.soundSrcKeys[channel], "");
					prefs.putAutoSaveString (ScenarioConstants.soundVolumeKeys[channel], "0");
					prefs.putAutoSaveString (ScenarioConstants.soundLoopKeys[channel], "");
					prefs.putAutoSaveString (ScenarioConstants.soundWaitKeys[channel], "");
				}
			}
		}

	}


	/**
	 * ScriptReaderのインスタンスを取得する.
	 * @return
	 */
	public static ScriptReader getInstance () {
		// Created on first call; release() sets it back to null so the next call starts fresh.
		if (instance == null) {
			instance = new ScriptReader();
		}

		return instance;
	}

	/**
	 * 分岐の条件式を処理する.
	 * @param expression
	 * @param operation
	 * @return
	 */
	private boolean evaluateCondition (String expression, int operation) {
		// Compares a variable with a number or another variable after removing spaces. The left
		// side is always a variable name: a missing or non-numeric value becomes -1. The right
		// side is a literal integer, else a variable's value, else 0. Example: SCORE holding "12"
		// and SCORE>=10 give 12 >= 10, true; an unset SCORE gives -1, false.
		GlobalPreferences prefs = GlobalPreferences.getInstance();

		boolean result = false;

		expression = expression.replaceAll (" ", "");
		if (operation != 0) {
			String[] sideVal = new String[2];

			switch (operation) {
			case 1:
				sideVal = expression.split (">=");
				break;
			case 2:
				sideVal = expression.split ("==");
				// When the left variable holds non-numeric text, == becomes a string comparison:
				// NAME==Ann with NAME holding "Ann" compares with the literal "Ann", since no
				// variable named Ann is set, and is true.
				if(StringUtils.isNotEmpty(prefs.getExpParam(sideVal[0])) && ! StringUtils.isNumeric(prefs.getExpParam(sideVal[0]))){
					operation = 6;
				}
				break;
			case 3:
				sideVal = expression.split (">");
				break;
			case 4:
				sideVal = expression.split ("<=");
				break;
			case 5:
				sideVal = expression.split ("<");
				break;
			default:
				break;
			}

			int left = -1;
			try {
				left = Integer.parseInt (prefs.getExpParam(sideVal[0]));
			} catch (NumberFormatException nfe) {
			}

			int right = 0;
			try {
				right = Integer.parseInt (sideVal[1]);
			} catch (Exception e) {
				try {
					right = Integer.parseInt (prefs.getExpParam(sideVal[1]));
				} catch (NumberFormatException nfe) {
					right = 0;
				}
			}

			switch (operation) {
			case 1:
				// ge
				result = left >= right;
				break;
			case 2:
				// eq
				result = left == right;
				break;
			case 3:
				// gt
				result = left > right;
				break;
			case 4:
				// le
				result = left <= right;
				break;
			case 5:
				// lt
				result = left < right;
				break;
			case 6:
				String rightStr = StringUtils.isEmpty(prefs.getExpParam(sideVal[1])) ? sideVal[1] : prefs.getExpParam(sideVal[1]);
				result = prefs.getExpParam(sideVal[0]).equals(rightStr);
				break;
			default:
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * IFタグの調べる内容を数値で返す. 0..Invalid, 1..ge, 2..eq, 3..gt, 4..le, 5..lt
	 * @param expression
	 * @return int
	 */
	private int parseOperator (String expression) {
		// Codes are 1 ge, 2 eq, 3 gt, 4 le, 5 lt. The two-character operators are tested before >
		// and <, so "A<=3" gives 4, not 5; an operator must come after the first character, so
		// ">3" gives 0.
		int operation = 0;

		expression = expression.replaceAll(" ", "");
		if (expression.indexOf(">=") > 0)
			operation = 1;
		else if (expression.indexOf("==") > 0)
			operation = 2;
		else if (expression.indexOf(">") > 0)
			operation = 3;
		else if (expression.indexOf("<=") > 0)
			operation = 4;
		else if (expression.indexOf("<") > 0)
			operation = 5;

		return operation;
	}

	/**
	 * 文字列の中のコメント文をぬきとる.
	 * @param s
	 * @return
	 */
	private String stripComments(String s) {

		// Drops every newline-separated part that starts with ';' and joins the rest with
		// newlines: "a\n;x\nb" becomes "a\nb", and a line that is all comment becomes empty.
		String result = "";

		String[] sArray = s.split("\n");
		for (int i = 0; i < sArray.length; i++) {
			if (!sArray[i].startsWith(";")) {
				if (result.length() == 0) {
					result = sArray[i];
				} else {
					result += "\n" + sArray[i];
				}
			}
		}

		return result;
	}

	/**
	 * シナリオの次の行を処理する.
	 * @param args
	 * @param instant
	 * @return
	 */
	public ScenarioScript readNext (SceneArgs args, boolean instant) {
		// Processes one script line per call and returns the shared ScenarioScript; instant is
		// kept in instantMode for this line's handlers.
		GlobalPreferences prefs = GlobalPreferences.getInstance();

		String line = new String();
		instantMode = instant;

		if (includedLines != null) {

			// 分岐シナリオ用
			prefs.putDefaultString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (returnIndex));
			prefs.putAutoSaveString (ScenarioConstants.nowAdvReadLineKey, String.valueOf (returnIndex));

			if (lineIndex >= includedLines.length) {
				lineIndex = returnIndex + 1;
				// If the main script has no line after the include, line stays empty and the
				// reader waits for a click.
				if (lineIndex < scriptLines.length)
					line = scriptLines[lineIndex];
				includedLines = null;
			} else {
				line = includedLines[lineIndex];
			}
		} else {
			if (scriptLines == null || lineIndex >= scriptLines.length) {
				// 現在のシナリオを全部処理した
				List<String> retList = ScenarioPreferences.getInstance().getCommonPrologueList();

				if (null == retList || retList.size() == 0) {
					// 現在のシナリオだけでなく後続のシナリオがない場合
					if (prefs.getDefaultString("isCommonPrologue").equals("false")) {
						// 共通プロローグが終了した場合
						scenario.setVisible(true);

						final StartActivity header = (StartActivity) StartActivity.setupHeader();

						ScenarioPreferences.getInstance().setReadBreakCommonPrologue("");
						prefs.putDefaultString("isCommonPrologue", "true");
						prefs.putAutoSaveString("isCommonPrologue", "true");

						Option.getInstance().setInChapter(false);

						new GameIncentiveRegistrationApi(header).register("2", System.currentTimeMillis());
						GlobalPreferences.getInstance().setIllegalTransition(false);

						header.runOnUiThread(new Runnable() { public void run() {
							header.startActivity(new Intent(header
									.getApplication(), InitialDataLoadActivity.class));
							header.finish();
						}});
					}

					// Returns without processing any line once nothing is left to read.
					scenario.setVisible(true);
					if (StartActivity.setupHeader() != null)
					{
						StartActivity.setupHeader().finish();
					}
					return scenario;
				} else {
					GlobalPreferences.getInstance().putDefaultString(ScenarioConstants.nowAdvFileNameKey, "");
					GlobalPreferences.getInstance().putAutoSaveString(ScenarioConstants.nowAdvFileNameKey, "");
					ScenarioPreferences.getInstance().setReadBreakCommonPrologue (retList.get(0));
					getInstance().startScenarioFile (retList.get(0));
					getInstance().setLineIndex(0);
					retList.remove(0);
					ScenarioPreferences.getInstance().setCommonPrologueList(retList);
				}
			}
			line = scriptLines[lineIndex];
		}

		// An empty or comment-only line makes the reader wait for a click.
		if (line.length() > 0) {
			line = stripComments(line);
			if (line.length() > 0) {
				if (!scenario.autoplay) {
				}

				scenario.processTag (args, line);
			} else {
				scenario.setWaitingForClick(true);
			}
		} else {
			scenario.setWaitingForClick(true);
		}

		// The line index advances only when no KEYWAIT pages are pending, so a paged line is read
		// again until its last page.
		if (keywaitLines == null) {
			lineIndex++;
			// With args' flag on, the lower-cased next line is checked for the lower-cased
			// break-point text; a match turns the flag off and clears the text. Looking past the
			// last line throws, and that is ignored.
			if (args.isFlag()) {
				try {
					String val = GlobalPreferences.getInstance().getDebugBreakPointText().toLowerCase(Locale.ENGLISH);
					String tmpScriptLine = scriptLines[lineIndex].toLowerCase(Locale.ENGLISH);
					// 全文スキップの条件判定が終了位置のフラグを越えているときは、早送りを無効にする
					if (val.length() != 0 && tmpScriptLine.indexOf(val) != -1) {
						args.setFlag(false);
						GlobalPreferences.getInstance().setDebugBreakPointText("");
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}

		return scenario;
	}

	/**
	 * 終了処理を行う.
	 */
	public void release() {
		// Clears the images held by the current scenario and drops the singleton; the lines, index
		// and timer go with the old instance.
		if (scenario != null && scenario.getImageManager() != null) {
			scenario.getImageManager().clear();
		}
		instance = null;
	}

	/**
	 * 配列のインデックスを指定する.
	 * @param index
	 */
	public void setLineIndex (int index) {
		lineIndex = index;
	}

	/**
	 * シナリオを始める.
	 * @param fileName
	 */
	public void startScenario (String fileName) {
		// Starts a new ScenarioScript, dropping all display state, and loads the file through
		// DatabaseScenarioManager; lineIndex is left as it is.
		scenario = new ScenarioScript();
		String source = DatabaseScenarioManager.getInstance().readFileText(fileName);

		if (source != null) {
			Option option = Option.getInstance();
			// '<', '>' and ';' in player names become full-width forms so an inserted name cannot
			// be read as a tag or a comment line, and quoteReplacement keeps '$' and '\' literal.
			String firstName = option.getFirstName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			String secondName = option.getLastName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FIRST_NAME\">", Matcher.quoteReplacement(firstName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"LAST_NAME\">", Matcher.quoteReplacement(secondName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FULL_NAME\">", Matcher.quoteReplacement(firstName + " " + secondName));
			scriptLines = source.split("\n");
		}
	}

	/**
	 * テキストの表示待ち状態を設定する.
	 * @param isPendingText
	 */
	public void setPendingText(boolean isPendingText) {
		pendingText = isPendingText;
	}

	/**
	 * ある時間が経過しているかを確認する.
	 * @param timestamp
	 * @return
	 */
	public boolean isTimeReached(long timestamp) {
		// No timer means nothing is pending, so the result is true; otherwise the TimeManager
		// decides for the given timestamp.
		if (timeManager == null)
			return true;
		return timeManager.isDone(timestamp);
	}

	/**
	 * keywaitIndex を変更する.
	 * @param idx
	 */
	public void setKeywaitIndex(int idx) {
		keywaitIndex = idx;
	}

	/**
	 * シーンを読み込む.
	 * @param fileName
	 */
	public void loadSceneByKey(String fileName) {
		// Same loading and name replacement as startScenario, but keeps the current
		// ScenarioScript, so DLSCRIPT can swap files mid-scene without losing what is displayed.
		String source = DatabaseScenarioManager.getInstance().readFileText(fileName);

		if (source != null) {
			Option option = Option.getInstance();
			String firstName = option.getFirstName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			String secondName = option.getLastName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FIRST_NAME\">", Matcher.quoteReplacement(firstName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"LAST_NAME\">", Matcher.quoteReplacement(secondName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FULL_NAME\">", Matcher.quoteReplacement(firstName + " " + secondName));
			scriptLines = source.split("\n");
		}
	}

	public ScenarioScript getScenario() {
		return scenario;
	}

	/**
	 * シナリオを登録する.
	 * @param sceneName
	 */
	public void startScenarioFile (String sceneName) {
		// Records the scene as the current database file, releases any existing
		// DatabaseScenarioManager, reinitialises it with initPrologue, and loads the file at its
		// start index with the same name replacement. The order matters, because readStartIndex
		// reads from the newly initialised manager.
		scenario = new ScenarioScript();
		GlobalPreferences.getInstance().putDefaultString(ScenarioConstants.nowDbFileNameKey, sceneName);
		if(DatabaseScenarioManager.getInstance() != null){
			DatabaseScenarioManager.getInstance().release();
		}
		DatabaseScenarioManager.initPrologue(GlobalPreferences.getInstance().getContext());
		DatabaseScenarioManager manager = DatabaseScenarioManager.getInstance();
		String source = manager.readFileText(manager.readStartIndex());

		if (source != null) {
			Option option = Option.getInstance();
			String firstName = option.getFirstName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			String secondName = option.getLastName()
					.replaceAll("<", "＜")
					.replaceAll(">", "＞")
					.replaceAll(";", "；");
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FIRST_NAME\">", Matcher.quoteReplacement(firstName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"LAST_NAME\">", Matcher.quoteReplacement(secondName));
			source = source.replaceAll ("<KEYWORD KEYWORD=\"FULL_NAME\">", Matcher.quoteReplacement(firstName + " " + secondName));
			scriptLines = source.split("\n");
		}
	}

	/**
	 * タイムマネージャをクリアする.
	 */
	public void clearTimeManager() {
		// Makes isTimeReached return true straight away.
		timeManager = null;
	}

	public boolean isPendingText() {
		// True until a text line or KEYWAIT page is ready, and callers can set it again through
		// setPendingText.
		return pendingText;
	}

}
