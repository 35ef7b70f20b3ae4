/*
 * Runs a scripted story screen. Each update pulls entries from the shared ScriptReader, reveals
 * the current text a fraction of a character per frame, hands choices to a SelectScene and queues
 * screen effects in a RenderableObjectManager. Draw then paints, in order: the background or a
 * solid fill, the character images, the name and message boxes with wrapped text lines, the
 * effects, the choices, and the fast-forward button. A press and release inside the fast-forward
 * rectangle toggles the SceneArgs flag, while a tap anywhere else completes or advances the text.
 * When continue is enabled, the first update restores the saved line, layers, sounds, window and
 * history through loadScriptState.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.graphics.CharacterBox;
import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.ScriptReader;
import com.solrodex.smap.scenario.novels.effect.CanvasEffect;
import com.solrodex.smap.scenario.novels.effect.EffectFactory;
import com.solrodex.smap.scenario.novels.graphics.ImageObjectManager;
import com.solrodex.smap.scenario.novels.graphics.RenderableObjectManager;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.HashMap;
import java.util.List;

public class StoryScene extends Scene {

	/**
	 * Entry being shown. It stays null until the first readNext or restore, and each read in
	 * update replaces it.
	 */
	private ScriptReader.ScenarioScript currentScript;

	/**
	 * The SceneArgs flag picks which image is drawn, but only the off image is checked for null
	 * before drawing.
	 */
	private Bitmap fastForwardOffImage, fastForwardOnImage;

	/**
	 * Both rectangles are set in initLayout, and the name box sits 10 pixels above the text box.
	 */
	private Rect textBoxRect, nameBoxRect;

	/**
	 * Drawing size for name and body text, equal to the width divided by 27 (a width of 540 gives
	 * 20).
	 */
	private float fontSize;

	private RenderableObjectManager objectManager;

	/**
	 * Recomputed on every draw. It becomes true when any character image reports it is not
	 * finished at the current time.
	 */
	private boolean characterActive;

	/**
	 * Derived from the width as width/40 and width/45. textWidth limits how wide the speaker name
	 * may be drawn.
	 */
	private int textMarginX, textMarginY, textWidth;

	/**
	 * Non-null while choices are on screen. During that time update sends input to it and reads no
	 * script entries.
	 */
	private SelectScene selectScene = null;

	/**
	 * Set when an effect is queued, and cleared by update on the first frame after objectManager
	 * becomes empty.
	 */
	private boolean transitionPending = false;

	/**
	 * Type of the last queued effect, kept after the script's own value is reset to 0. When
	 * effects start or finish, it decides whether the text is shown or hidden.
	 */
	private int effectType = 0;

	/**
	 * lastTextHidden holds the previous frame's textHidden, and draw needs both to be false. Text
	 * therefore reappears one frame after textHidden clears.
	 */
	private boolean lastTextHidden = false, textHidden = false;

	/**
	 * Revealed character count, kept as a float so scroll speeds below 1 still advance over
	 * several frames. Readers take its floor.
	 */
	private float visibleCharCount = 0;

	/**
	 * Flips each time waitTimer finishes. When true, the message window has slid away and is not
	 * drawn without a running timer.
	 */
	private boolean waitToggle = false;

	/**
	 * Length of textTimer in frames.
	 */
	private int textDelay = 18;

	/**
	 * Text of the last entry handled. Update resets the reveal only when a new entry's text
	 * differs from it.
	 */
	private String lastText = "";

	/**
	 * textTimer times the text, and waitTimer drives the slide offset of the name and message
	 * boxes.
	 */
	private TimeManager textTimer, waitTimer;

	/**
	 * Set by initLayout when continue is enabled. update consumes it once to call loadScriptState.
	 */
	private boolean initPending = false;

	private int lineCount = 0;

	/**
	 * Hit and draw area of the fast-forward button, in unshifted screen coordinates.
	 */
	private Rect fastForwardRect;

	/**
	 * Set after a choice is made. The next getLine call then replaces the text with a single space
	 * and clears the flag.
	 */
	private boolean choicesPending = false;

	/**
	 * Starts as the width scaled by 98/640. Draw overwrites it with the footer bitmap's height
	 * whenever that bitmap loads.
	 */
	private int buttonHeight = 0;
	
	// タッチ押下フラグ(早送りチェック用)
	private int tapOnButton = 0;
	
	// タッチ押下フラグ(本文部チェック用)
	private int tapOffButton = 0;

	/**
	 * Drawn inside goRect once the last line of the text is fully revealed.
	 */
	private Bitmap goImage;

	private Rect goRect;

	/**
	 * The constructor already loads the scenario and builds the layout, so a new instance can go
	 * straight to update and draw.
	 */
	public StoryScene() {
		initLayout();
	}

	/**
	 * テキストに改行を追加
	 */
	private String wrapText(String strArg, Paint pntAttr, int startX, int endX) {
		// Greedy word wrap. Words split on single spaces are joined with a trailing space, and
		// when startX plus the measured width passes endX, the line closes with "\n". Every output
		// line ends in "\n". A word wider than the range keeps a line of its own; if it is the
		// first word, an empty line comes before it.
		String strNew = "";
		String strWork = "";
		String[] saText = strArg.split(" ");

		int i;
		String strTemp;

		// Example with "a b c" where only two words fit: "a " and "a b " fit, then "a b c "
		// overflows. The result is "a b \n" followed by "c \n".
		for (i = 0; i < saText.length; i++) {
			strTemp = strWork + saText[i] + " ";

			// 現在行の幅
			float Len = startX + pntAttr.measureText(strTemp);

			// The last word is flushed here as well, because the loop ends without another pass to
			// emit strWork.
			if (Len > endX) {
				strNew += strWork + "\n";
				strWork = saText[i] + " ";

				if (i == saText.length - 1) {
					strNew += strWork + "\n";
				}
			} else {
				if (i == saText.length - 1) {
					strNew += strTemp + "\n";
				} else {
					strWork = strTemp;
				}
			}
		}

		return strNew;

	}

	/**
	 * 点と矩形の判定
	 */
	private boolean containsPoint(Rect touchRect, PointF touchPoint,
			int originX, int originY) {
		// The test is inclusive on all four edges after shifting the rectangle by the origin, and
		// a null point always gives false. For example, with right at 100, x = 100 counts as
		// inside.
		boolean retValue = false;

		if (null != touchPoint) {
			Rect swapRect = new Rect(touchRect.left + originX, touchRect.top
					+ originY, touchRect.right + originX, touchRect.bottom
					+ originY);
			if (swapRect.left <= (int) touchPoint.x
					&& swapRect.right >= (int) touchPoint.x
					&& swapRect.top <= (int) touchPoint.y
					&& swapRect.bottom >= (int) touchPoint.y) {
				retValue = true;
			}
		}

		return retValue;
	}

	/**
	 * 効果をかける
	 */
	private void startScreenEffect() {
		// Queues the script's pending screen effect with length 0, and is used when restoring a
		// saved state. Because the script's type is reset to 0, update's own effect branch does
		// not queue the same effect again.
		transitionPending = true;
		effectType = currentScript.getEffectType();
		CanvasEffect e = EffectFactory.create(effectType, 0);
		e.setColor(currentScript.getFadeColor());
		e.setLoop(true);
		currentScript.setEffectType(0);
		objectManager.append(e);
	}

	/**
	 * テキスト欄のスライドタイマーを開始する
	 */
	private void startWaitTimer(long step) {
		// Starts the window slide-away only when no slide is running and the window is still
		// shown. The tap flags are cleared so that the release ending this touch is not treated as
		// a tap.
		if (waitTimer == null && !waitToggle) {
			tapOffButton = 0;
			tapOnButton = 0;
			waitTimer = new TimeManager();
			waitTimer.setTiming(step,
					TimeManager.framesToMillis((long) 10));
			// The offset runs from 0 to defaultIndex minus the name box top and is added to both
			// box positions. When it finishes, update flips waitToggle to true.
			waitTimer.setSpan(0, ScenarioConstants.defaultIndex
					- nameBoxRect.top);
		}
	}

	/**
	 * Runs every update while fast-forward is on. It reveals the whole text and marks the reader
	 * as free to move on.
	 */
	private void skipToLineEnd() {
		if (currentScript != null && currentScript.getText() != null) {
			visibleCharCount = currentScript.getText().length();
		}
		// Clearing the reader's timer and setting pending text lets the next update's
		// isTimeReached/readNext pass fetch the following entry.
		ScriptReader.getInstance().clearTimeManager();
		ScriptReader.getInstance().setPendingText(true);
	}

	/**
	 * Handles a tap on the body, with two steps. A tap during reveal jumps to the full text. A tap
	 * on fully revealed text either slides the window back (when it is hidden and fast-forward is
	 * off) or frees the reader for the next entry. Entries with empty text ignore taps.
	 */
	private void advanceText(SceneArgs sceneArgs) {
		if (currentScript != null && !currentScript.isVisible()) {

			String text = currentScript.getText();
			if (text == null) {
				text = "";
			}
			lastText = text;
			// テキストがある場合のみタップ可能とする
			if (text != null && text.length() > 0) {
				// Floor is used because the count grows in fractional steps. With 10 characters
				// and 9.6 revealed, 10 > 9 and the tap completes the text.
				if (text.length() > (int) Math.floor(visibleCharCount)) {
					visibleCharCount = text.length();
				} else {
					if (waitToggle && !sceneArgs.isFlag()) {
						startTextTimer(sceneArgs.getTime());
					} else {
						ScriptReader.getInstance().clearTimeManager();
						ScriptReader.getInstance().setPendingText(true);
					}
				}
			}

		}
	}

	/**
	 * Re-wraps every "\n"-separated line that overflows the text box inset by 26 pixels on each
	 * side, and writes the result back only when some line was wrapped. It returns the line count
	 * afterwards and is called on every draw.
	 */
	private int layoutLines() {
		String lineTable[] = currentScript.getText().split("\n");
		StringBuilder strLoad = new StringBuilder("");
		// Width is measured with a serif Paint sized at defaultPage/480 times the default size,
		// not with the fontSize field used for drawing.
		float fontSize = (ScenarioConstants.defaultPage / 480.f)
				* SceneArgs.DEFAULT_FONT_SIZE;
		boolean textExceed = false;

		Paint textAttr = new Paint();
		textAttr.setColor(GlobalPreferences.getInstance().getSceneIndex());
		textAttr.setAntiAlias(true);
		textAttr.setTextSize(fontSize);
		textAttr.setTypeface(Typeface.SERIF);

		// 表示箇所開始位置に余白を加算した値
		int startX = textBoxRect.left + 16 + 10;
		// 表示箇所終了位置から余白を引いた値
		int endX = textBoxRect.right - 16 - 10;

		for (int i = 0; i < lineTable.length; i++) {
			// 現在行の幅
			float Len = startX + textAttr.measureText(lineTable[i]);

			if (Len > endX) {
				String newLine = wrapText(lineTable[i], textAttr, startX, endX);
				strLoad.append(newLine);
				textExceed = true;
			} else {
				strLoad.append(lineTable[i] + "\n");
			}
		}

		if (textExceed) {
			currentScript.setText(strLoad.toString());
		}

		// String.split drops trailing empty strings, so the final "\n" from wrapping adds no extra
		// line to the count.
		lineTable = currentScript.getText().split("\n");

		return lineTable.length;

	}

	public String getLine(int pos, boolean forceFull) {
		String lineTable[] = currentScript.getText().split("\n");
		String lineTemp = null;

		String Text;

		if (!forceFull) {
			int pos2 = (int) Math.floor(visibleCharCount);

			if (currentScript.getText().length() < pos2) {
				pos2 = currentScript.getText().length();
			}

			Text = currentScript.getText().substring(0, pos2);
			lineTable = Text.split("\n");
		}

		if (lineTable.length > pos) {
			lineTemp = lineTable[pos];
		}
		// Right after a choice, the first call swaps the text for a single space and returns it,
		// which clears choicesPending.
		if (choicesPending) {
			currentScript.setText(" ");
			lineTemp = currentScript.getText();
			if (lineTemp != null && lineTemp.length() == 1) {
				choicesPending = false;
				lineTemp = " ";
			}
		}
		return lineTemp;
	}

	public void initLayout() {

		fastForwardOffImage = NovelsBitmapFactory.getInstance()
				.loadScaledToCoords("commons/x00_01_ff_off_android.png");
		fastForwardOnImage = NovelsBitmapFactory.getInstance()
				.loadScaledToCoords("commons/x00_01_ff_on_android.png");
		goImage = NovelsBitmapFactory.getInstance().loadScaledToCoords(
				"commons/x00_01_go_android.png");

		// Example: a width of 1080 gives 1080/640 × 98 = 165.375, which truncates to 165.
		buttonHeight = (int) (GlobalPreferences.getInstance()
				.getEndScenarioCount() * 1.0f / 640.0f * 98.0f);

		GlobalPreferences p = GlobalPreferences.getInstance();

		// The shared reader is released before loading. When the stored key is empty, it is first
		// seeded with the database's start index.
		ScriptReader.getInstance().release();
		if ("".equals(p
				.getDefaultString(ScenarioConstants.nowAdvFileNameKey))) {
			p.putDefaultString(ScenarioConstants.nowAdvFileNameKey,
					DatabaseScenarioManager.getInstance().readStartIndex());
		}

		ScriptReader.getInstance().loadSceneByKey(
				p.getDefaultString(ScenarioConstants.nowAdvFileNameKey));

		ScriptReader.getInstance().setLineIndex(0);

		objectManager = new RenderableObjectManager();
		waitTimer = null;

		// With continue enabled, the saved position is restored later in update. Otherwise the
		// mini-game try count is reset to "0".
		if ("true".equals(GlobalPreferences.getInstance()
				.getDefaultString(ScenarioConstants.continueEnabledKey))) {
			// 保存状態から再開する
			setInitPending(true);
		} else {
			// ミニゲームの試行回数をリセットする
			GlobalPreferences.getInstance().putDefaultString(
					"MINIGAME_TRYCOUNT", "0");
		}

		int endX = p.getEndScenarioCount();

		// Example at width 640 and height 1136: buttonHeight is 98, so startY = 1136 − 98 − 156 −
		// 10 = 872 and endY = 1028. That gives a text box 156 tall.
		int startY = (int) (p.getStillCount() - buttonHeight
				- endX * 1.0f / 640.0f * 156.0f - 10.0f);
		int endY = p.getStillCount() - buttonHeight - 10;

		textBoxRect = new Rect(0, startY, endX, endY);

		// At width 640 the name box is 62 tall and ends 10 above the text box, running from 800 to
		// 862 in the example above.
		int nameBoxTop = textBoxRect.top
				- 10
				- (int) (endX * 1.0f / 640.0f * 62.0f);
		int nameBoxBottom = textBoxRect.top - 10;

		nameBoxRect = new Rect(0, nameBoxTop, endX, nameBoxBottom);

		fontSize = ((float) endX / 27.0f);
		textMarginX = endX / 40;
		textMarginY = endX / 45;
		textWidth = endX - textMarginX;

		// At width 640 the button spans x 542–620 and y 13–63. That is 78 by 50, with 20 to the
		// right edge and 13 from the top.
		float max_width_rate = (float) endX / 640.0f;

		int addX = (int) (max_width_rate * 13.0f);
		int rightX = (int) (max_width_rate * 20.0f);
		fastForwardRect = new Rect(endX - rightX
				- (int) (max_width_rate * 78.0f), addX, endX - rightX,
				addX + (int) (max_width_rate * 50.0f));

		// The go marker is 49 by 38 units, scaled, and anchored to the bottom-right corner of the
		// text box.
		float baseX = (float) endX / 640.0f;
		goRect = new Rect(endX - 0 - (int) (baseX * 49.0f), endY
				- (int) (baseX * 38.0f), endX - 0, endY);

	}

	/**
	 * Does nothing while a slide is running. If the window has slid away, it slides it back by
	 * running the offset from its far value to 0.
	 */
	public void startTextTimer(long time) {

		if (waitTimer == null) {
			if (waitToggle) {
				waitTimer = new TimeManager();
				waitTimer.setTiming(time,
						TimeManager.framesToMillis((long) 10));
				waitTimer.setSpan(ScenarioConstants.defaultIndex
						- nameBoxRect.top, 0);
			} else {
				// With the window shown, the first call starts a textDelay-frame timer. A call
				// while that timer is still running starts a slide-away, and a call after it has
				// finished restarts it.
				if (textTimer == null) {
					textTimer = new TimeManager();
					textTimer.setTiming(time,
							TimeManager.framesToMillis((long) textDelay));
				} else if (!textTimer.isDone(time)) {
					waitTimer = new TimeManager();
					waitTimer.setTiming(time,
							TimeManager.framesToMillis((long) 10));
					waitTimer.setSpan(0, ScenarioConstants.defaultIndex
							- nameBoxRect.top);
				} else {
					textTimer.setTiming(time,
							TimeManager.framesToMillis((long) textDelay));
				}
			}
		}
	}

	/**
	 * Draws from originPoint. When text is hidden in this frame or the previous one, a solid fill
	 * replaces the background, characters and text.
	 */
	@Override
	public void draw(SceneArgs sceneArgs, PointF originPoint) {
		@SuppressWarnings("unused")
		Paint paint = new Paint();
		// Reset here so that the loop below reflects only the characters drawn in this frame.
		characterActive = false;

		GlobalPreferences curPref = GlobalPreferences.getInstance();

		// The fill uses the script's background colour, or black without a script, at full alpha.
		// It spans from the origin to the width and height values.
		if (textHidden || lastTextHidden) {
			int bgColor = Color.BLACK;
			if (currentScript != null) {
				bgColor = currentScript.getBgColor();
			}
			int baseX = curPref.getEndScenarioCount();
			int baseY = curPref.getStillCount();

			Rect rs = new Rect((int) originPoint.x, (int) originPoint.y, baseX,
					baseY);
			Paint pts = new Paint();
			pts.setColor(bgColor);
			pts.setAlpha(Scene.ALPHA_FULL);
			sceneArgs.drawRectArea(rs, pts);
		}

		if (currentScript != null) {
			if (currentScript.getBackground() != null && !textHidden
					&& !lastTextHidden) {
				int baseX = 0 + 0;
				int addY = 0 + (int) originPoint.y;

				sceneArgs.drawBitmapAt(currentScript.getBackground(), baseX,
						addY, null);
			}

			// The walk skips both the head and the tail entries of the image chain, and it treats
			// every entry between them as a CharacterBox.
			if (!textHidden && !lastTextHidden) {
				ImageObjectManager actorManager = currentScript
						.getImageManager();
				if (actorManager != null && actorManager.size() > 0
						&& actorManager.getHead() != null) {

					ChainsObject actorIterator;
					actorIterator = actorManager.getHead().getNext();
					while (actorIterator != null
							&& actorIterator != actorManager.getTail()) {
						CharacterBox actorGraphic = (CharacterBox) actorIterator;
						actorGraphic.drawWithOffset(sceneArgs);
						if (!characterActive) {
							characterActive = !actorGraphic
									.isFinished(sceneArgs.getTime());
						}
						actorIterator = actorIterator.getNext();
					}
				}
			}

			// Name, window and text are skipped while the script has an effect pending.
			if (!currentScript.isPendingEffect()) {
				if (!textHidden && !lastTextHidden) {
					// タイマーが動いておらず、切り替え済みの場合には描画しない
					if (waitTimer != null || !waitToggle) {
						Point addCoords = new Point(0, 0);
						if (waitTimer != null) {
							addCoords.y = waitTimer.getIntX(sceneArgs.getTime());
						}
						if (currentScript.hasName) {
							if (currentScript.nameBox != null) {
								int baseX = nameBoxRect.left
										+ (int) originPoint.x;
								int baseY = nameBoxRect.top
										+ (int) originPoint.y + addCoords.y;

								sceneArgs.drawBitmapAt(currentScript.nameBox,
										baseX, baseY, null);

								// The name text is centred vertically. Its baseline is the box top
								// plus half of (box height + text height), minus the descent.
								Paint textAttr = new Paint();
								textAttr.setColor(GlobalPreferences
										.getInstance().getSceneIndex());
								textAttr.setAntiAlias(true);

								Paint scratch = new Paint();
								scratch.setTextSize(fontSize);
								Paint.FontMetrics dimensions = scratch.getFontMetrics();
								float textHeight = dimensions.descent
										- dimensions.ascent;

								baseX += textMarginX;
								baseY = (int) ((float) baseY
										+ ((float) nameBoxRect.height() + textHeight)
										/ 2.0f - dimensions.descent);

								sceneArgs.drawTextWithWidth(
										currentScript.speakerName, baseX, baseY,
										textAttr, 0, fontSize, false, textWidth);

							}
						}
						if (currentScript.messageBoxShown) {
							if (currentScript.messageBox != null) {
								int baseX = (int) originPoint.x
										+ textBoxRect.left;
								int baseY = (int) originPoint.y
										+ textBoxRect.top + addCoords.y;
								sceneArgs.drawBitmapAt(currentScript.messageBox,
										baseX, baseY, null);
							}
						}
						// At most 5 lines are drawn. getLine returns full lines while fast-forward
						// is on and otherwise only the revealed part.
						if (currentScript.messageBoxShown) {
							lineCount = layoutLines();
							for (int i = 0; i < 5; i++) {
								// A null result means the text has fewer lines, so drawing stops
								// early.
								String line = getLine(i, sceneArgs.isFlag());
								if (line == null) {
									break;
								}
								if (!sceneArgs.isFlag()
										&& i == lineCount - 1) {
									// 最終行
									int textLength = getLine(i, true)
											.length();
									// The go marker appears only on the last line, when
									// fast-forward is off, and only once the revealed line is as
									// long as the full line.
									int lineLength = line.length();
									if (textLength == lineLength) {
										// 最終行が全て表示された場合
										Bitmap checkImage = NovelsBitmapFactory
												.getInstance()
												.loadBitmap(
														"commons/x00_01_footer_android.png");

										if (null != checkImage) {
											buttonHeight = checkImage
													.getHeight();
										}

										Rect src = new Rect(0, 0, goImage
												.getWidth(), goImage.getHeight());

										sceneArgs.drawBitmapRegion(goImage, src,
												goRect, null);

									}
								}

								Paint textAttr = new Paint();
								textAttr.setColor(GlobalPreferences
										.getInstance().getSceneIndex());
								textAttr.setAntiAlias(true);

								int baseX = textBoxRect.left
										+ (int) originPoint.x + textMarginX;
								// The first baseline is the text box top plus fontSize plus the
								// top margin and slide offset. The index i goes to drawTextSized
								// along with it.
								int baseY = textBoxRect.top + (int) fontSize
										+ textMarginY + (int) originPoint.y
										+ addCoords.y;
								sceneArgs.drawTextSized(line, baseX, baseY,
										textAttr, i, fontSize);
							}
						}
					}
				}
			}
		}

		// Effects, then choices, then the fast-forward button are drawn above the story content in
		// that order.
		if (objectManager.size() > 0) {
			objectManager.draw(sceneArgs, originPoint);
		}

		if (selectScene != null) {
			selectScene.draw(sceneArgs, originPoint);
		}

		// The bitmap is stretched into fastForwardRect shifted by the origin.
		if (fastForwardOffImage != null) {
			if (sceneArgs.isFlag()) {
				Paint ptn = new Paint();
				Rect src = new Rect(0, 0, fastForwardOnImage.getWidth(),
						fastForwardOnImage.getHeight());
				Rect dst = new Rect(fastForwardRect.left + (int) originPoint.x,
						fastForwardRect.top + (int) originPoint.y,
						fastForwardRect.right + (int) originPoint.x,
						fastForwardRect.bottom + (int) originPoint.y);
				sceneArgs.drawBitmapRegion(fastForwardOnImage, src, dst, ptn);
			} else {
				Paint ptn = new Paint();
				Rect src = new Rect(0, 0, fastForwardOffImage.getWidth(),
						fastForwardOffImage.getHeight());
				Rect dst = new Rect(fastForwardRect.left + (int) originPoint.x,
						fastForwardRect.top + (int) originPoint.y,
						fastForwardRect.right + (int) originPoint.x,
						fastForwardRect.bottom + (int) originPoint.y);
				sceneArgs.drawBitmapRegion(fastForwardOffImage, src, dst, ptn);
			}
		}
	}

	/**
	 * Defers restoring to the next update, which supplies the SceneArgs that loadScriptState
	 * needs.
	 */
	public void setInitPending(boolean initPending) {
		this.initPending = initPending;
	}

	/**
	 * Advances one frame in this order: restore, slide timer, effects, choices or script reading,
	 * text reveal, input, autoplay slide, end-of-text check. It always returns false.
	 */
	@Override
	public boolean update(SceneArgs sceneArgs) {

		// 各種スクリプト読み込み処理
		if (initPending) {
			loadScriptState(sceneArgs);
			initPending = false;
		}

		GlobalPreferences curPref = GlobalPreferences.getInstance();
		// Snapshot taken before this frame changes textHidden. Draw reads it to hold the fill for
		// one extra frame.
		lastTextHidden = textHidden;

		if (objectManager == null) {
			objectManager = new RenderableObjectManager();
		}

		// A finished slide flips waitToggle and clears the timer, so that a new slide can start.
		if (waitTimer != null && waitTimer.isDone(sceneArgs.getTime())) {
			waitTimer = null;
			waitToggle = !waitToggle;
		}

		int objectTotal = objectManager.size();

		if (objectTotal != 0) {
			objectManager.onFrame(sceneArgs);
		}

		// Read again after onFrame so the branch below sees the count after this frame's effect
		// step.
		objectTotal = objectManager.size();

		// While effects remain, the reader is held. Effect types 3, 6 and 7 show the text as soon
		// as they are running.
		if (objectTotal != 0) {

			ScriptReader.getInstance().setPendingText(false);

			if (effectType == 3
					|| effectType == 6
					|| effectType == 7) {
				textHidden = false;
			}

		} else {
			// On the first empty frame after an effect, the reader is released, and types 2, 8 and
			// 9 hide the text.
			if (transitionPending) {
				ScriptReader.getInstance().setPendingText(true);
				if (effectType == 2
						|| effectType == 8
						|| effectType == 9) {
					textHidden = true;
				}
				transitionPending = false;
			}
			if (selectScene != null && !textHidden) {
				selectScene.update(sceneArgs);
				// Once something is picked, a value of -1 or less leaves the reader where it is.
				// Any other value jumps the reader to that line and appends "[choices]", the
				// choice text and a blank line to the saved history.
				if (selectScene.getSelectedIndex() != -1) {
					int selectValue = selectScene.getSelectedValue();
					if (selectValue > -1) {
						ScriptReader.getInstance().setLineIndex(selectValue);
						String strHistory = "[choices]\n"
								+ selectScene.getSelectedText();
						String addHistory = curPref
								.getDefaultString(ScenarioConstants.historyTextKey);
						addHistory += strHistory + "\n\n";
						currentScript.setHistory(addHistory);
						choicesPending = true;
					}
					selectScene.release();
					selectScene = null;
				}
			} else {
				if (ScriptReader.getInstance()
						.isTimeReached(sceneArgs.getTime())) {
					if (ScriptReader.getInstance().isPendingText()) {

						// Entries that wait for a click but are not visible are read through
						// without stopping. The second argument is true only when fast-forward is
						// on and the window is shown.
						do {
							currentScript = ScriptReader.getInstance()
									.readNext(
											sceneArgs,
											(sceneArgs.isFlag() && !waitToggle));
						} while (currentScript != null
								&& currentScript.isWaitingForClick()
								&& !currentScript.isVisible());

						if (currentScript != null) {
							// A new text restarts the reveal from 0. With no effect active, an
							// entry that has a background also unhides the text.
							if (!lastText.equals(currentScript.getText())) {
								visibleCharCount = 0;
								if (effectType == 0) {
									if (currentScript.getBackground() != null) {
										textHidden = false;
									}
								}
							}
						}
					}
				}

				if (currentScript != null
						&& currentScript.getImageManager() != null) {
					currentScript.getImageManager().onFrame(sceneArgs);
				}

				if (currentScript != null) {
					// A choice entry reveals its whole text, clears its flag so the SelectScene is
					// built only once, and turns fast-forward off.
					if (currentScript.isChoiceActive()) {
						if (currentScript.getText() != null) {
							visibleCharCount = currentScript.getText().length();
						}
						currentScript.setChoiceActive(false);

						selectScene = new SelectScene();
						selectScene.init();
						selectScene.setOptions(currentScript.choices);
						sceneArgs.setFlag(false);
					}
				}

				if (currentScript != null
						&& currentScript.getEffectType() != 0) {
					transitionPending = true;
					effectType = currentScript.getEffectType();
					int effectLength;
					// A duration of 0 becomes 1 before the effect is created.
					if (currentScript.getDuration() == 0)
						effectLength = 1;
					else
						effectLength = currentScript.getDuration();

					CanvasEffect effect = EffectFactory.create(effectType,
							effectLength);
					effect.setColor(currentScript.getFadeColor());
					effect.setLoop(true);
					currentScript.setEffectType(0);
					objectManager.append(effect);
					// The rest of the frame, including reveal and input, is skipped while a new
					// effect is being queued.
					return false;
				}

				// A waiting entry switches fast-forward off.
				if (currentScript != null && currentScript.isWaiting()) {
					sceneArgs.setFlag(false);
				}

				// Example: a factor of 0.5 reveals one more character every two frames.
				visibleCharCount += Option.getInstance()
						.getScrollSpeedFactor();

				// 押下と離しの判定を行う

				if (sceneArgs.hasTouchPoint()) {
					// A press on the button counts only while no choices are shown. A press
					// anywhere else marks a body tap.
					if (containsPoint(this.fastForwardRect,
							sceneArgs.getTouchPoint(), 0, 0)) {
						if (null == selectScene) {
							tapOnButton = 1;
							tapOffButton = 0;
						}
					} else {
						// 配置以外にタッチされた
						tapOnButton = 0;
						tapOffButton = 1;
					}
				}

				// A release acts only when it lands on the same kind of area as the press. The
				// touch is then cleared so it is handled once.
				if (sceneArgs.hasReleasePoint()) {
					if (containsPoint(this.fastForwardRect,
							sceneArgs.getReleasePoint(), 0, 0)) {

						if (tapOnButton == 1) {
							sceneArgs.setFlag(!sceneArgs.isFlag());

						}
					} else {

						// 本文部分が押下された
						if (tapOffButton == 1) {
							// A body tap during fast-forward only stops it, and the text is not
							// advanced.
							if (sceneArgs.isFlag()) {
								sceneArgs.setFlag(false);
							} else {
								advanceText(sceneArgs);
							}
						}
					}
					tapOnButton = 0;
					tapOffButton = 0;
					sceneArgs.clearTouch();
				}

				if (sceneArgs.isFlag()) {
					skipToLineEnd();
				}
			}

			if (currentScript != null) {
				// During autoplay, touching the text or name box with fast-forward off slides the
				// window away. This runs even on frames where choices are shown.
				if (currentScript.isAutoplay()) {
					if (!sceneArgs.isFlag()
							&& (containsPoint(this.textBoxRect,
									sceneArgs.getDragPoint(), 0, 0) || containsPoint(
									this.nameBoxRect, sceneArgs.getDragPoint(),
									0, 0))) {
						if (sceneArgs.isTouching()) {
							startWaitTimer(sceneArgs.getTime());
						}
					}
				}
			}

			if (currentScript != null) {
				// A visible entry with no choices on screen hides the text, drops the effect type
				// and disables continue.
				if (currentScript.isVisible() && selectScene == null) {
					textHidden = true;
					effectType = 0;
					curPref.putDefaultString(
							ScenarioConstants.continueEnabledKey, "false");
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds the saved state: the file by key, the line index, the background colour, each layer
	 * image, each sound slot, the message window, an optional screen effect, the selection state,
	 * the window text and the history.
	 */
	public void loadScriptState(SceneArgs sceneArgs) {
		GlobalPreferences curPref = GlobalPreferences.getInstance();
		ScriptReader.getInstance().loadSceneByKey(
				curPref.getDefaultString(ScenarioConstants.nowAdvFileNameKey));
		// A saved line that is not a number falls back to 0.
		int startLine = 0;
		try {
			startLine = Integer.valueOf(curPref
					.getDefaultString(ScenarioConstants.nowAdvReadLineKey));
		} catch (NumberFormatException e1) {
		}
		ScriptReader.getInstance().setLineIndex(startLine);
		currentScript = ScriptReader.getInstance().getScenario();
		// A background colour that is not a number falls back to black.
		int bgColor = Color.BLACK;
		try {
			bgColor = Integer.valueOf(curPref
					.getDefaultString(ScenarioConstants.colorBackgroundKey));
		} catch (NumberFormatException e) {
		}
		currentScript.setBgColor(bgColor);
		HashMap<String, String> entVars = new HashMap<String, String>();
		int layerMax = 0;
		// The layer count comes from the config without a fallback, so a non-numeric value throws
		// NumberFormatException.
		layerMax = Integer.parseInt(SgpConfig.getInstance(
				GlobalPreferences.getInstance().getContext()).getString("layer_count"));
		List<String> target1 = ScenarioConstants.buildSrcKeys(layerMax);
		List<String> target2 = ScenarioConstants.buildFlipKeys(layerMax);
		List<String> target3 = ScenarioConstants.buildXKeys(layerMax);
		List<String> target4 = ScenarioConstants.buildYKeys(layerMax);
		// One map is built per layer, holding the LAYER index and the saved SRC, X, Y and FLIP_X,
		// and each is passed to handleImage with true. The loop length comes from the source-key
		// list.
		for (int i = 0; i < target1.size(); i++) {
			HashMap<String, String> imageMap = new HashMap<String, String>();
			imageMap.put("LAYER", String.valueOf(i));
			imageMap.put("SRC",
					curPref.getDefaultString(target1.get(i)));
			imageMap.put("X",
					curPref.getDefaultString(target3.get(i)));
			imageMap.put("Y",
					curPref.getDefaultString(target4.get(i)));
			imageMap.put("FLIP_X",
					curPref.getDefaultString(target2.get(i)));
			currentScript.handleImage(imageMap, sceneArgs, true);
		}
		// Each sound slot is restored from its saved CHANNEL, SRC, VOLUME, LOOP and WAIT values.
		for (int i = 0; i < ScenarioConstants.soundSrcKeys.length; i++) {
			HashMap<String, String> soundMap = new HashMap<String, String>();
			soundMap.put(
					"CHANNEL",
					curPref
							.getDefaultString(ScenarioConstants.soundChannelKeys[i]));
			soundMap.put(
					"SRC",
					curPref
							.getDefaultString(ScenarioConstants.soundSrcKeys[i]));
			soundMap.put("VOLUME",
					curPref.getDefaultString(ScenarioConstants.soundVolumeKeys[i]));
			soundMap.put(
					"LOOP",
					curPref
							.getDefaultString(ScenarioConstants.soundLoopKeys[i]));
			soundMap.put(
					"WAIT",
					curPref
							.getDefaultString(ScenarioConstants.soundWaitKeys[i]));
			currentScript.handleSound(soundMap, sceneArgs, true);
		}
		HashMap<String, String> messageMap = new HashMap<String, String>();
		messageMap.put("VISIBLE",
				curPref.getDefaultString(ScenarioConstants.winVisibleKey));
		messageMap.put("NAME",
				curPref.getDefaultString(ScenarioConstants.winNameKey));
		messageMap.put("TYPE",
				curPref.getDefaultString(ScenarioConstants.winTypeKey));
		currentScript.showMessageBox(messageMap, true);
		// A saved effect is replayed only when its direction is "IN", with TIME set to 0, and then
		// queued through startScreenEffect.
		if ("IN".equals(curPref.getAutoSaveValue("screen_dir"))) {
			HashMap<String, String> newMap = new HashMap<String, String>();
			newMap.put("EFFECT",
					curPref.getAutoSaveValue("screen_effect"));
			newMap.put("DIR",
					curPref.getAutoSaveValue("screen_dir"));
			newMap.put("TIME", "0");
			newMap.put("COLOR",
					curPref.getAutoSaveValue("screen_color"));
			currentScript.handleScreenEffect(newMap, 0L);
			startScreenEffect();
		}

		if ("true".equals(curPref
				.getDefaultString(ScenarioConstants.isSelectFlagKey))) {
			currentScript.setSelecting(true);
		}
		// An end line that is not a number falls back to 0.
		int id2 = 0;
		try {
			id2 = Integer.parseInt(curPref
					.getDefaultString(ScenarioConstants.selectEndLineKey));
		} catch (NumberFormatException e) {
		}
		currentScript.setEndLine(id2);
		String text = curPref
				.getDefaultString(ScenarioConstants.winTextKey);
		currentScript.setText(text);
		// Matching lastText to the restored text keeps update from treating an entry with the same
		// text as new.
		lastText = text;
		String history = curPref
				.getDefaultString(ScenarioConstants.historyTextKey);
		currentScript.setHistory(history);
	}

	/**
	 * Drops the bitmaps and the script. The shared reader is released only when it still holds
	 * this scene's script.
	 */
	@Override
	public void release() {
		fastForwardOffImage = null;
		fastForwardOnImage = null;
		goImage = null;
		// 後から始まったシナリオの読込は解放しない(finalizeからも呼ばれる)
		if (ScriptReader.getInstance().getScenario() == currentScript) {
			ScriptReader.getInstance().release();
		}
		currentScript = null;
		// A fresh, empty manager replaces the old one rather than leaving the field null, because
		// draw uses objectManager without a null check.
		if (objectManager != null) {
			objectManager = new RenderableObjectManager();
			objectManager.clear();
		}
		System.gc();
	}

	/**
	 * Reports finished through the script's isWrapText flag, and returns false when there is no
	 * script.
	 */
	@Override
	public boolean isFinished() {

		if (currentScript != null) {
			return currentScript.isWrapText();
		} else {
			return false;
		}
	}

}
