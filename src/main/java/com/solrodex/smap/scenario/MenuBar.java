/*
 * Draws a footer bar with three image buttons at the bottom of the scenario screen, and turns taps
 * on those buttons into opening or closing the history and bookmark scenes or starting the my-page
 * screen. initButtons lays out the buttons once and records the footer image height in
 * ScenarioPreferences. draw and update read that height back as the bar's height and touch area.
 * Each draw inspects the first scene after the scene manager's head to decide which buttons are
 * active and whether the bar is shown. It leaves the result in hidden, which update reads to
 * decide whether to swallow touches on the bar.
 */
package com.solrodex.smap.scenario;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.scenario.novels.ChainsObject;
import com.solrodex.smap.scenario.novels.actions.OpenAction;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.SceneManager;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;
import com.solrodex.smap.scenario.scene.BookmarkSaveScene;
import com.solrodex.smap.scenario.scene.BookmarkScene;
import com.solrodex.smap.scenario.scene.HistoryScene;
import com.solrodex.smap.utils.GlobalPreferences;

public class MenuBar extends Scene {
	private UIButtonManager buttonManager;
	private ImageButton historyButton;
	private ImageButton bookmarkButton;
	private ImageButton mypageButton;
	/**
	 * Set to null by release, after which every method that uses it would fail.
	 */
	private SceneManager sceneManager = null;
	/**
	 * Written by each draw call: true when the bar was not drawn. update only blocks touches on
	 * the bar area while this is false.
	 */
	private boolean hidden = false;

	public MenuBar(SceneManager sceneManager) {
		this.sceneManager = sceneManager;
		initButtons();
	}

	/**
	 * Toggles the history panel. When no HistoryScene is in the manager, one is created with an
	 * OpenAction, placed one layer above its default layer and appended; otherwise the existing
	 * one is closed. Bookmark and bookmark-save scenes are closed first, so history is never open
	 * alongside them.
	 */
	private void openHistory() {
		// しおりシーンを閉じる
		BookmarkScene bookmarkScene = (BookmarkScene) sceneManager.findSceneOfClass(BookmarkScene.class.getSimpleName());
		if (bookmarkScene != null) {
			bookmarkScene.close();
		}
		BookmarkSaveScene bookmarkSaveScene = (BookmarkSaveScene) sceneManager
			.findSceneOfClass(BookmarkSaveScene.class.getSimpleName());
		if (bookmarkSaveScene != null) {
			bookmarkSaveScene.close();
		}

		// ヒストリを開く
		if (!sceneManager.hasSceneOfClass(HistoryScene.class.getSimpleName())) {
			Scene scene = new HistoryScene();
			scene.setAction(new OpenAction(scene));
			scene.setLayer(scene.getLayer() + 1);

			sceneManager.append(scene);
		} else {
			((HistoryScene) sceneManager.findSceneOfClass(HistoryScene.class.getSimpleName())).close();
		}
	}

	/**
	 * Mirror of openHistory for BookmarkScene, which receives the scene manager; history and
	 * bookmark-save scenes are closed first.
	 */
	private void openBookmark() {
		// ヒストリシーンを閉じる
		HistoryScene historyScene = (HistoryScene) sceneManager.findSceneOfClass(HistoryScene.class.getSimpleName());
		if (historyScene != null) {
			historyScene.close();
		}
		BookmarkSaveScene bookmarkSaveScene = (BookmarkSaveScene) sceneManager
			.findSceneOfClass(BookmarkSaveScene.class.getSimpleName());
		if (bookmarkSaveScene != null) {
			bookmarkSaveScene.close();
		}

		// しおりを開く
		if (!sceneManager.hasSceneOfClass(BookmarkScene.class.getSimpleName())) {
			Scene scene = new BookmarkScene(sceneManager);
			scene.setAction(new OpenAction(scene));
			scene.setLayer(scene.getLayer() + 1);

			sceneManager.append(scene);
		} else {
			((BookmarkScene) sceneManager.findSceneOfClass(BookmarkScene.class.getSimpleName())).close();
		}
	}

	/**
	 * Always false, so it never disables a button in the isHistoryEnabled or isBookmarkEnabled
	 * checks.
	 */
	private boolean isLocked() {
		return false;
	}

	public void initButtons() {
		NovelsBitmapFactory bmpFactoryInstance = NovelsBitmapFactory.getInstance();

		buttonManager = new UIButtonManager();

		Bitmap buttonImage = bmpFactoryInstance.loadBitmap("commons/x00_01_footer_android.png");

		// The footer height becomes the bar height that draw and update read back from
		// ScenarioPreferences, so this must run before either of them.
		ScenarioPreferences.getInstance().setIndex(buttonImage.getHeight());
		// Design sizes are given against a 640-unit base and multiplied by
		// getEndScenarioCount()/640; for example, 1280 gives a scale of 2.0 and buttons of 220 by
		// 160.
		float resolutionScale = (float) (GlobalPreferences.getInstance().getEndScenarioCount()) / 640;
		int buttonBase = getHeight2() - buttonImage.getHeight();
		// Vertical inset that centres the scaled 80-unit button in the footer; for example, a
		// footer 200 high with a 160-high button gives 20.
		int buttonAreaHeightEdge = (buttonImage.getHeight() - (int) (80 * resolutionScale)) / 2;
		int buttonWidth = (int) (110 * resolutionScale);
		int buttonHeight = (int) (80 * resolutionScale);

		int buttonNum = 3;
		// Spreads the three buttons with equal gaps, counting both outer edges. With 1280 and a
		// width of 220, (1280-660)/4 = 155, so the buttons start at x 155, 530 and 905, and the
		// last one ends 155 before 1280.
		int defaultMargin = (GlobalPreferences.getInstance().getEndScenarioCount() - buttonWidth * buttonNum)
			/ (buttonNum + 1);

		historyButton = new ImageButton(buttonWidth * 0 + defaultMargin * 1, buttonBase + buttonAreaHeightEdge,
		                                buttonWidth, buttonHeight);
		historyButton.setImage(0,
		                bmpFactoryInstance.loadBitmapScaled("commons/x00_01_history_android.png", resolutionScale));
		historyButton.setImage(1,
		                bmpFactoryInstance.loadBitmapScaled("commons/x00_01_history_on_android.png", resolutionScale));

		// When this preference string is "true", bookmark and my-page get normal and pressed
		// images; otherwise both of their states use the disabled image.
		if (GlobalPreferences.getInstance().getDefaultString("isCommonPrologue").equals("true")) {
			bookmarkButton = new ImageButton(buttonWidth * 1 + defaultMargin * 2, buttonBase + buttonAreaHeightEdge,
			                                 buttonWidth, buttonHeight);
			bookmarkButton.setImage(0,
			                 bmpFactoryInstance.loadBitmapScaled("commons/x00_01_bookmark_android.png",
			                                                     resolutionScale));
			bookmarkButton.setImage(1,
			                 bmpFactoryInstance.loadBitmapScaled("commons/x00_01_bookmark_on_android.png",
			                                                     resolutionScale));

			mypageButton = new ImageButton(buttonWidth * 2 + defaultMargin * 3, buttonBase + buttonAreaHeightEdge,
			                               buttonWidth, buttonHeight);
			mypageButton.setImage(0,
			               bmpFactoryInstance.loadBitmapScaled("commons/x00_01_mypage_android.png", resolutionScale));
			mypageButton.setImage(1,
			               bmpFactoryInstance.loadBitmapScaled("commons/x00_01_mypage_on_android.png", resolutionScale));
		} else {
			bookmarkButton = new ImageButton(buttonWidth * 1 + defaultMargin * 2, buttonBase + buttonAreaHeightEdge,
			                                 buttonWidth, buttonHeight);
			bookmarkButton.setImage(0,
			                 bmpFactoryInstance.loadBitmapScaled("commons/x00_01_bookmark_disabled_android.png",
			                                                     resolutionScale));
			bookmarkButton.setImage(1,
			                 bmpFactoryInstance.loadBitmapScaled("commons/x00_01_bookmark_disabled_android.png",
			                                                     resolutionScale));

			mypageButton = new ImageButton(buttonWidth * 2 + defaultMargin * 3, buttonBase + buttonAreaHeightEdge,
			                               buttonWidth, buttonHeight);
			mypageButton.setImage(0,
			               bmpFactoryInstance.loadBitmapScaled("commons/x00_01_mypage_disabled_android.png",
			                                                   resolutionScale));
			mypageButton.setImage(1,
			               bmpFactoryInstance.loadBitmapScaled("commons/x00_01_mypage_disabled_android.png",
			                                                   resolutionScale));
		}

		ImageButton menuBase = new ImageButton(0, getHeight2() - buttonImage.getHeight(), buttonWidth,
		                                       buttonHeight + 5);
		menuBase.setImage(0, buttonImage);

		// Ids 1 to 3 are the keys that draw looks the buttons up by and that update switches on.
		buttonManager.setButtonId(1, historyButton);
		buttonManager.setButtonId(2, bookmarkButton);
		buttonManager.setButtonId(3, mypageButton);
	}

	@Override
	public void draw(SceneArgs e, PointF diff) {
		Paint sPaint = new Paint();
		sPaint.setColor(Color.BLACK);
		sPaint.setTypeface(Typeface.SERIF);

		int x = (int) (0 + diff.x);
		int y = getHeight2() - ScenarioPreferences.getInstance().getIndex();
		int width = getWidth2();
		int height = ScenarioPreferences.getInstance().getIndex();

		// Only the scene directly after the head is inspected. If it has an action, noRequest is
		// false and noCommunication is true, so the bar is hidden. Otherwise the values come from
		// whether it has no request and whether it asks for the menu hidden.
		ChainsObject startChain = sceneManager.getHead().getNext();
		boolean isAction = ((Scene) startChain).getAction() != null;
		boolean noRequest = !isAction ? ((Scene) startChain).getRequest() == null : false;
		boolean noCommunication = isAction ? true : ((Scene) startChain).isMenuHidden();

		boolean isCommonPrologue = GlobalPreferences.getInstance().getDefaultString("isCommonPrologue")
			.equals("true");

		ImageButton hButton = (ImageButton) buttonManager.findButton(1);
		hButton.setActive(isHistoryEnabled(isAction, noRequest, noCommunication));

		ImageButton bButton = (ImageButton) buttonManager.findButton(2);
		bButton.setActive(isBookmarkEnabled(isAction, noRequest, noCommunication, isCommonPrologue));

		ImageButton mButton = (ImageButton) buttonManager.findButton(3);
		// My page follows the prologue preference alone, whatever the current scene is.
		mButton.setActive(isCommonPrologue);

		// The footer image is stretched to the full width and the stored bar height, shifted
		// horizontally by diff.x. When noCommunication holds, nothing is drawn and hidden is set.
		if (!noCommunication) {
			hidden = false;

			NovelsBitmapFactory bmpFactoryInstance = NovelsBitmapFactory.getInstance();
			Bitmap indexImage = bmpFactoryInstance.loadBitmap("commons/x00_01_footer_android.png");
			e.drawBitmapRegion(indexImage, new Rect(0, 0, indexImage.getWidth(), indexImage.getHeight()),
			    new Rect(x, y, x + width, y + height), sPaint);
			buttonManager.draw(e, diff);
		} else {
			hidden = true;
		}
	}

	@Override
	public boolean update(SceneArgs e) {
		buttonManager.onFrame(e);

		// The released id picks the action, and a release on a disabled button is ignored. Opening
		// a panel clears the touch, so the bar consumes it.
		switch (buttonManager.getReleasedId()) {
			case 1:
				if (historyButton.isEnabled()) {
					openHistory();
					e.clearTouch();
				}
				break;

			case 2:
				if (bookmarkButton.isEnabled()) {
					openBookmark();
					e.clearTouch();
				}
				break;
			case 3:
				if (mypageButton.isEnabled()) {
					// startMypage is posted with runOnUiThread so it runs on the Android UI
					// thread. This case leaves the touch uncleared.
					final BaseActivity activity = (BaseActivity) StartActivity.setupHeader();
					activity.runOnUiThread(new Runnable() { public void run() { activity.startMypage(null); } });
				}
				break;
			default:
				break;
		}

		// While the bar is visible, any touch inside its rectangle is cleared, so the bar also
		// takes touches on its empty space.
		if (!hidden && e.isTouchInside(0, getHeight2() - ScenarioPreferences.getInstance().getIndex(), getWidth2(),
		                   ScenarioPreferences.getInstance().getIndex())) {
			e.clearTouch();
		}

		// Returns false while any button is held down.
		return !buttonManager.hasPressedButton();
	}

	/**
	 * Enabled only when the front scene has no action, has no pending request and does not hide
	 * the menu.
	 */
	public boolean isHistoryEnabled(boolean isAction, boolean noRequest, boolean noCommunication) {
		return !isLocked() && !isAction && noRequest && !noCommunication;
	}

	/**
	 * Same conditions as history, plus the prologue preference being true.
	 */
	public boolean isBookmarkEnabled(boolean isAction, boolean noRequest, boolean noCommunication,
	                                 boolean isCommonPrologue) {
		return !isLocked() && !isAction && noRequest && !noCommunication && isCommonPrologue;
	}

	/**
	 * Closes the history panel if one is present and reports whether it did; false means none was
	 * found.
	 */
	public boolean closeHistory() {
		HistoryScene scene = (HistoryScene) sceneManager.findSceneOfClass(HistoryScene.class.getSimpleName());
		if (scene != null) {
			scene.close();
			return true;
		}
		return false;
	}

	/**
	 * Bookmark counterpart of closeHistory, with the same return meaning.
	 */
	public boolean closeBookmark() {
		BookmarkScene scene = (BookmarkScene) sceneManager.findSceneOfClass(BookmarkScene.class.getSimpleName());
		if (scene != null) {
			scene.close();
			return true;
		}
		return false;
	}

	@Override
	public void release() {
		sceneManager = null;
	}

}
