/*
 * Shows three bookmark slots and a cancel button over a dimmed page, saves the current game state
 * into the slot that is tapped, and keeps the slot array in step with a server. Construction reads
 * the stored array, builds the four buttons and starts a server load, whose result
 * BookmarkLoadListener reconciles. Each draw re-reads the stored array and renders text for each
 * slot inside its button bounds. update polls the released button id: ids 1–3 go to saveToSlot,
 * which snapshots preference values, stores and uploads the array, and opens a BookmarkSaveScene;
 * id 4 closes the scene.
 */
package com.solrodex.smap.scenario.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.api.BookmarkApi;
import com.solrodex.smap.api.BookmarkApiResult;
import com.solrodex.smap.api.BookmarkRegistApi;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.novels.TouchManager;
import com.solrodex.smap.scenario.novels.actions.CloseAction;
import com.solrodex.smap.scenario.novels.actions.OpenAction;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.SceneManager;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkScene extends Scene {

	/**
	 * Set in initialize to the screen width divided by 25. lineHeight is the font's top-to-bottom
	 * extent at that size, and both feed the slot layout.
	 */
	private float fontSize;
	private float lineHeight;

	private UIButtonManager buttonManager;
	private TouchManager touchManager;

	/**
	 * args, originX, originY and textPaint are cached by draw for drawSavedSlots, which reads them
	 * from the fields instead of taking them as parameters.
	 */
	private SceneArgs args = null;
	private int originX = 0;
	private int originY = 0;

	private Paint textPaint = null;

	/**
	 * Points to this instance and is set in initialize. BookmarkLoadListener passes it to the
	 * conflict dialog.
	 */
	BookmarkScene self = null;

	/**
	 * Slot array whose entries are scene snapshot objects or nulls. A null, empty or all-null
	 * array counts as having no local bookmarks. It is reassigned from preferences on every draw.
	 */
	JSONArray bookmarks = null;
	/**
	 * Server copy kept during a conflict and read back by restoreSavedBookmarks. Both fields stay
	 * null until a conflict occurs.
	 */
	JSONArray savedBookmarks = null;
	BookmarkApiResult savedResult = null;
	// following buttons are also members of manager
	// and shouldn't be freed by ourselves.
	private ImageButton slot1Button = null;
	private ImageButton slot2Button = null;
	private ImageButton slot3Button = null;
	private ImageButton cancelButton = null;

	private SceneManager sceneManager = null;

	/**
	 * Field initializers run before the constructor body, so the listener already exists when
	 * initialize starts the server load.
	 */
	BookmarkApi.OnBookmarkLoadFinishedListener loadListener = new BookmarkLoadListener(this);

	/**
	 * initialize runs before sceneManager is assigned. Only saveToSlot reads sceneManager, and it
	 * does so later.
	 */
	public BookmarkScene(SceneManager sceneManager)
	{
		initialize();
		this.sceneManager = sceneManager;
	}

	/**
	 * FontMetrics.top is negative, so bottom minus top gives the full positive line extent for the
	 * size.
	 */
	private float measureTextHeight(float textSize)
	{
		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);

		float topY = textPaint.getFontMetrics().top;
		float bottomY = textPaint.getFontMetrics().bottom;

		return (bottomY - topY);
	}

	/**
	 * Centres text horizontally at offsetX plus half the page width and places it vertically from
	 * the slot button's bounds. A null bookmark, or one missing any key, prints "No Bookmark". A
	 * chapter number of "0" leaves chapterCount empty, which selects the one-line or two-line
	 * layout.
	 */
	private void drawBookmarkSlot(JSONObject bookmark, String slotLabel, SceneArgs args, int offsetX, int offsetY, Paint textPaint, ImageButton slot)
			throws JSONException
	{
		String slotName = "BookMark " + slotLabel;
		String chapterCount = "";
		String playerCharaName = "";
		String chapterName = "";

		Context context = GlobalPreferences.getInstance().getContext();
		if (bookmark != null) {
			try {
				playerCharaName = bookmark.getString("NOW_ADV_CHARACTER");
				if (BaseActivity.isMcwEnabled(context)) {
					// In this mode every occurrence of the character name followed by a space is
					// removed from the title.
					chapterName = bookmark.getString(ScenarioConstants.chapterTitleKey).replace(playerCharaName + " ", "");
				} else {
					chapterName = bookmark.getString(ScenarioConstants.chapterTitleKey);
				}
				if(!bookmark.getString(ScenarioConstants.chapterNoKey).equals("0")) {
					// The chapter number is inserted into a format string from SgpConfig.
					chapterCount = String.format(SgpConfig.getInstance(context).getString("text_format_bookmark_chapter"),bookmark.getString(ScenarioConstants.chapterNoKey));
				} else {
					chapterCount = "";
				}
			} catch (JSONException e) {
				// A single missing key discards the whole bookmark, including fields already read,
				// so the slot shows as empty.
				bookmark = null;
			}
		}

		// measure the whole grid and divide the space between items:
		// the space left after four text lines is split into nine gaps.
		float boxHeight = slot.getBounds().height() * 1.0f;
		// Example: a 200px box with 30px lines leaves 80px, so each gap is about 8.9px.
		float spareLineHeight = (boxHeight - 4.0f * lineHeight) / 9.0f;

		int nCenterWidth = offsetX + (ScenarioConstants.defaultPage / 2);

		// Bookmark 1/2/3 as title
		args.drawTextCenteredSized(slotName, nCenterWidth, offsetY +(int)(slot.getBounds().top + spareLineHeight + lineHeight), textPaint, 0, fontSize);

		// The single line sits one gap plus three line heights below the slot top.
		if (bookmark == null) {
			args.drawTextCenteredSized("No Bookmark", nCenterWidth, offsetY + (int)(slot.getBounds().top + 1 * spareLineHeight + lineHeight * 3), textPaint, 0, fontSize);
		} else if ("".equals(chapterCount)) {
			// With prologue character display on, the name is drawn at four gaps plus two lines
			// and the title at six gaps plus three lines.
			if(!BaseActivity.isPrologueCharaDisplayEnabled(GlobalPreferences.getInstance().getContext())) {
				args.drawTextCenteredSized(chapterName, nCenterWidth, offsetY + (int)(slot.getBounds().top + 1 * spareLineHeight + lineHeight * 3), textPaint, 0, fontSize);
			} else {
				// player char name
				args.drawTextCenteredSized(playerCharaName, nCenterWidth, offsetY + (int)(slot.getBounds().top + 4 * spareLineHeight + lineHeight * 2), textPaint, 0, fontSize);
				// chapter name
				args.drawTextCenteredSized(chapterName, nCenterWidth, offsetY + (int)(slot.getBounds().top + 6 * spareLineHeight + lineHeight * 3), textPaint, 0, fontSize);
			}
		} else {
			// player char name
			args.drawTextCenteredSized(playerCharaName, nCenterWidth, offsetY + (int)(slot.getBounds().top + 1 * spareLineHeight + lineHeight * 2), textPaint, 0, fontSize);
			// chapter name
			args.drawTextCenteredSized(chapterName, nCenterWidth, offsetY + (int)(slot.getBounds().top + 1 * spareLineHeight + lineHeight * 3), textPaint, 0, fontSize);
			// chapter count
			args.drawTextCenteredSized(chapterCount, nCenterWidth, offsetY + (int)(slot.getBounds().top + 1 * spareLineHeight + lineHeight * 4), textPaint, 0, fontSize);

		}
	}

	/**
	 * Returns true when no element is non-null, which includes a zero-length array. Example:
	 * [null, {...}, null] returns false at index 1. The caller must pass a non-null array.
	 */
	boolean isEmptyArray(JSONArray array) {
		boolean is_empty = true;
		for (int i = 0; i < array.length(); i++) {
			if (!array.isNull(i)) {
				is_empty = false;
				break;
			}
		}
		return is_empty;
	}

	/**
	 * If an entry is not an object, getJSONObject throws, and no slot is drawn for this frame
	 * because the throws come before any drawing.
	 */
	private void drawSavedSlots() throws JSONException {
		JSONObject bookmarkSlot1 = null;
		JSONObject bookmarkSlot2 = null;
		JSONObject bookmarkSlot3 = null;
		bookmarks = ScenarioPreferences.getInstance().getBookmarkArray();

		// fill JSON Object by saved bookmark data
		if (bookmarks != null && !bookmarks.isNull(0))
			bookmarkSlot1 = bookmarks.getJSONObject(0);
		if (bookmarks != null && !bookmarks.isNull(1))
			bookmarkSlot2 = bookmarks.getJSONObject(1);
		if (bookmarks != null && !bookmarks.isNull(2))
			bookmarkSlot3 = bookmarks.getJSONObject(2);

		drawBookmarkSlot(bookmarkSlot1, "1", args, originX, originY, textPaint, slot1Button);
		drawBookmarkSlot(bookmarkSlot2, "2", args, originX, originY, textPaint, slot2Button);
		drawBookmarkSlot(bookmarkSlot3, "3", args, originX, originY, textPaint, slot3Button);
	}

	public void initialize()
	{
		// This is loaded before the server request so the listener can compare local and server
		// copies.
		bookmarks = ScenarioPreferences.getInstance().getBookmarkArray();
		self = this;

		// Buttons 1–3 are the slots and 4 is cancel. The null check keeps an existing manager if
		// initialize runs again.
		if (buttonManager == null) {
			buttonManager = new UIButtonManager();
			buttonManager.setButtonId(1, new ImageButton());
			buttonManager.setButtonId(2, new ImageButton());
			buttonManager.setButtonId(3, new ImageButton());
			buttonManager.setButtonId(4, new ImageButton());
		}

		loadButtons();

		// bottom equals defaultIndex, so the scroll size and the reset point both come out as
		// zero.
		float bottom = ScenarioConstants.defaultIndex;
		touchManager = new TouchManager();
		touchManager.setSize(0, (int)(bottom - ScenarioConstants.defaultIndex));
		touchManager.setBounds(new Rect(0, 72,
				ScenarioConstants.defaultPage, ScenarioConstants.defaultIndex - 108));
		touchManager.resetTo(new PointF(0, bottom - ScenarioConstants.defaultIndex));

		// The load's result is delivered to loadListener, which may replace bookmarks or open the
		// conflict dialog.
		new BookmarkApi(GlobalPreferences.getInstance().getContext()).loadBookmarks(loadListener);

		Context context = GlobalPreferences.getInstance().getContext();
		// fontSize and lineHeight must be set before the first draw, because drawBookmarkSlot lays
		// out text from them.
		fontSize = SgpUtility.getScreenWidth(context) / 25;
		lineHeight = measureTextHeight(fontSize);
	}

	/**
	 * Draws the dimmed page, the caption and the buttons, then the slot text. Because the text
	 * comes last, it lands on top of the button images.
	 */
	@Override
	public void draw(SceneArgs args, PointF offset)
	{
		int nOrgX = (int)offset.x;
		int nOrgY = (int)offset.y;

		Rect page = new Rect(nOrgX, nOrgY,
				nOrgX + ScenarioConstants.defaultPage,
				nOrgY + ScenarioConstants.defaultIndex);

		Paint windowPaint = new Paint();
		windowPaint.setColor(Color.BLACK);
		windowPaint.setAlpha(ALPHA_THREE_QUARTER);
		windowPaint.setTypeface(Typeface.SERIF);
		args.drawRectArea(page, windowPaint);

		final String caption = "Save to which of the following bookmarks?";
		args.drawTextCenteredSized(caption,
				nOrgX + (ScenarioConstants.defaultPage / 2),
				nOrgY + 50,
				null,
				0,
				fontSize);

		if (buttonManager != null) {
			buttonManager.draw(args, offset);
		}

		Paint textPaint = new Paint();
		textPaint.setColor(GlobalPreferences.getInstance().getPageIndex());
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(Typeface.SERIF);

		// These must be assigned before drawSavedSlots runs, since it reads them from fields.
		this.args = args;
		this.textPaint = textPaint;
		originX = nOrgX;
		originY = nOrgY;
		// A JSON error skips slot text for this frame only, and the next draw tries again.
		try {
			drawSavedSlots();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends and stores the same current-time stamp with the array. The stored term id is not
	 * touched.
	 */
	public void saveBookmarks(JSONArray bookmarks) {
		long date = System.currentTimeMillis();
		BookmarkRegistApi bookmarkApi = new BookmarkRegistApi(
				GlobalPreferences.getInstance().getContext());
		bookmarkApi.registBookmarks(null, bookmarks, String.valueOf(date));
		ScenarioPreferences.getInstance().setBookmarkArray(bookmarks);
		ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(date));
	}

	/**
	 * Advances touch and button handling each frame, then acts on the released button id. Returns
	 * false in every case.
	 */
	@Override
	public boolean update(SceneArgs args)
	{
		if (touchManager != null) {
			touchManager.update(args, null);
		}

		if (buttonManager != null) {
			buttonManager.onFrame(args);
		}
		// Ids 1–3 save to the matching slot. Id 4 is checked separately and closes the scene.
		if (buttonManager.getReleasedId() == 1) {
			saveToSlot(1);
		} else if (buttonManager.getReleasedId() == 2) {
			saveToSlot(2);
		} else if (buttonManager.getReleasedId() == 3) {
			saveToSlot(3);
		}
		if (buttonManager.getReleasedId() == 4) {
			close();
		}
		return false;
	}

	/**
	 * All three slots share the one bookmark bitmap for both button states and are stacked from
	 * y=100 with 35px gaps. Cancel sits at 100 + (slot height + 70) * 3. Example: a 120px slot
	 * places the slots at 100, 255 and 410, and cancel at 670.
	 */
	protected void loadButtons()
	{
		NovelsBitmapFactory factory = NovelsBitmapFactory.getInstance();
		Bitmap slot1 = factory.loadBitmapFit("commons/x00_01_btn_bookmark.png",
				GlobalPreferences.getInstance().getEndScenarioCount() - 70.0f,
				GlobalPreferences.getInstance().getStillCount());

		Bitmap cancel = factory.loadBitmapFit("commons/x00_01_btn_cancel.png",
				GlobalPreferences.getInstance().getEndScenarioCount() - 70.0f,
				GlobalPreferences.getInstance().getStillCount());

		slot1Button = (ImageButton)buttonManager.findButton(1);
		slot1Button.setImage(0, slot1);
		slot1Button.setImage(1, slot1);
		{
			int marginX = 35;
			int marginY = 100 + ( slot1.getHeight() + 35 ) * 0;
			int sizeX = slot1.getWidth();
			int sizeY = slot1.getHeight();
			slot1Button.setBounds(marginX, marginY, sizeX, sizeY);
		}

		slot2Button = (ImageButton)buttonManager.findButton(2);
		slot2Button.setImage(0, slot1);
		slot2Button.setImage(1, slot1);
		{
			int marginX = 35;
			int marginY = 100 + ( slot1.getHeight() + 35 ) * 1;
			int sizeX = slot1.getWidth();
			int sizeY = slot1.getHeight();
			slot2Button.setBounds(marginX, marginY, sizeX, sizeY);
		}

		slot3Button = (ImageButton)buttonManager.findButton(3);
		slot3Button.setImage(0, slot1);
		slot3Button.setImage(1, slot1);
		{
			int marginX = 35;
			int marginY = 100 + ( slot1.getHeight() + 35 ) * 2;
			int sizeX = slot1.getWidth();
			int sizeY = slot1.getHeight();
			slot3Button.setBounds(marginX, marginY, sizeX, sizeY);
		}

		cancelButton = (ImageButton)buttonManager.findButton(4);
		cancelButton.setImage(0, cancel);
		cancelButton.setImage(1, cancel);
		{
			int marginX = 35;
			int marginY = 100 + ( slot1.getHeight() + 70 ) * 3;
			int sizeX = cancel.getWidth();
			int sizeY = cancel.getHeight();
			cancelButton.setBounds(marginX, marginY, sizeX, sizeY);
		}
	}

	/**
	 * Builds a snapshot from GlobalPreferences string values and writes it at index nSlotNumber-1,
	 * so slots are numbered 1–3. The snapshot covers the character and chapter, scene state, mail
	 * data, per-layer image keys, sound keys when sound is on, and the exp_params and auto-save
	 * objects. It then stores the term id, array and a timestamp, uploads the array, and appends a
	 * BookmarkSaveScene if none is present.
	 */
	public void saveToSlot(int nSlotNumber) {

		GlobalPreferences pref = GlobalPreferences.getInstance();
		JSONObject sceneCache = new JSONObject();
		try {
			// character / chapter title / chapter number
			String[] globalKeys = {
					"NOW_ADV_CHARACTER",
					ScenarioConstants.chapterTitleKey,
					ScenarioConstants.chapterNoKey
			};

			for (int i = 0; i < globalKeys.length; i++) {
				try {
					// A failing key is skipped and the remaining keys are still copied.
					sceneCache.put(globalKeys[i], pref.getDefaultString(globalKeys[i]));
				} catch (JSONException ignored) {}
			}

			// key list for retrieving scene data
			String sceneArgKeys[] = {
					ScenarioConstants.nowDbFileNameKey,
			   		ScenarioConstants.nowDbFilePathKey,
					ScenarioConstants.nowAdvFileNameKey,
					ScenarioConstants.nowAdvReadLineKey,
					ScenarioConstants.colorBackgroundKey,
					ScenarioConstants.winVisibleKey,
					ScenarioConstants.winNameKey,
					ScenarioConstants.winTypeKey,
					ScenarioConstants.isSelectFlagKey,
					ScenarioConstants.selectEndLineKey,
					ScenarioConstants.winTextKey,
					ScenarioConstants.historyTextKey };
			for (int i = 0; i < sceneArgKeys.length; i++) {
				try {
					sceneCache.put(sceneArgKeys[i], pref.getDefaultString(sceneArgKeys[i]));
				} catch (JSONException ignored) {}
			}
			// key list for retrieving mail data
			String mailKeys[] = {
					"pref_key_mail_acquisition_screen",
					"pref_key_mail_auth_code",
					"pref_key_mail_id",
					"pref_key_mail_character_id",
					"pref_key_mail_scenairo_id",
					"pref_key_mail_adv_name",
					"pref_key_mail_title",
					"pref_key_mail_recive_time",
					"pref_key_mail_send_name"
			};
			for(int i = 0; i < mailKeys.length; i++) {
				try {
					sceneCache.put(mailKeys[i], pref.getDefaultString(mailKeys[i]));
				} catch (JSONException ignored) {}
			}

			// layer key list
			final int layerCount = Integer.parseInt(SgpConfig.getInstance(pref.getContext()).getString("layer_count"));
			// The four layer key lists are built for the same layer count and read at the same
			// index below.
			final List<String> layerSrcKeys = ScenarioConstants.buildSrcKeys(layerCount);
			final List<String> layerXKeys = ScenarioConstants.buildXKeys(layerCount);
			final List<String> layerYKeys = ScenarioConstants.buildYKeys(layerCount);
			final List<String> layerFlipKeys = ScenarioConstants.buildFlipKeys(layerCount);

			// retrieve layer image data
			for (int i = 0; i < layerSrcKeys.size(); i++) {
				sceneCache.put(layerSrcKeys.get(i), pref.getDefaultString(layerSrcKeys.get(i)));
				sceneCache.put(layerYKeys.get(i), pref.getDefaultString(layerYKeys.get(i)));
				sceneCache.put(layerFlipKeys.get(i), pref.getDefaultString(layerFlipKeys.get(i)));
				sceneCache.put(layerXKeys.get(i), pref.getDefaultString(layerXKeys.get(i)));
			}

			if (BaseActivity.isSoundEnabled(GlobalPreferences.getInstance().getContext())) {
				// The five sound key arrays are read in parallel, up to the length of
				// soundSrcKeys.
				for (int i = 0; i < ScenarioConstants.soundSrcKeys.length; i++) {
					sceneCache.put(ScenarioConstants.soundSrcKeys[i], pref.getDefaultString(ScenarioConstants.soundSrcKeys[i]));
					sceneCache.put(ScenarioConstants.soundVolumeKeys[i], pref.getDefaultString(ScenarioConstants.soundVolumeKeys[i]));
					sceneCache.put(ScenarioConstants.soundLoopKeys[i], pref.getDefaultString(ScenarioConstants.soundLoopKeys[i]));
					sceneCache.put(ScenarioConstants.soundWaitKeys[i], pref.getDefaultString(ScenarioConstants.soundWaitKeys[i]));
					sceneCache.put(ScenarioConstants.soundChannelKeys[i], pref.getDefaultString(ScenarioConstants.soundChannelKeys[i]));
				}
			}

			// Save the exp_params data in Bookmark
			try {
				String key = "exp_params";
				// exp_params is stored as a nested object. A value that does not parse becomes an
				// empty object.
				JSONObject sgpParams = new JSONObject(pref.getDefaultString(key));
				sceneCache.put(key, sgpParams);
			} catch (JSONException e) {
				String key = "exp_params";
				sceneCache.put(key, new JSONObject());
			}

			// Save the Auto-Save data in Bookmark
			try {
				String key = "pref_key_auto_save";
				// As with exp_params, an auto-save value that does not parse is stored as an empty
				// object.
				JSONObject autoSaveData = new JSONObject(pref.getDefaultString(key));
				sceneCache.put(key, autoSaveData);
			} catch (JSONException e) {
				String key = "pref_key_auto_save";
				sceneCache.put(key, new JSONObject());
			}

			// if bookmarks is null then create empty JSONArray for bookmarks
			bookmarks = bookmarks==null? new JSONArray() : bookmarks;
			// if bookmarks array is empty , initialize it with null values
			if (bookmarks == null || bookmarks.length() == 0) {
				// An empty array becomes three entries, with the snapshot at slot-1 and nulls
				// elsewhere. Example: slot 2 gives [null, snapshot, null].
				for (int i=0; i<3; i++) {
					if (i == nSlotNumber-1) {
						bookmarks.put(i, sceneCache);
					} else {
						bookmarks.put(i, null);
					}
				}
			} else {
				// A non-empty array is overwritten in place. JSONArray.put pads a shorter array
				// with nulls up to the index.
				bookmarks.put(nSlotNumber-1, sceneCache);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		long now = System.currentTimeMillis();
		// The term id is recorded so that the next server load can compare it in its conflict
		// test.
		StartActivity activity = (StartActivity) StartActivity.setupHeader();
		ScenarioPreferences.getInstance().setBookmarkTermId(
				activity.appBean.getTermId());
		ScenarioPreferences.getInstance().setBookmarkArray(bookmarks);
		ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(now));
		BookmarkRegistApi bookmarkApi = new BookmarkRegistApi(
				pref.getContext());
		// The same timestamp is stored locally and sent with the upload.
		bookmarkApi.registBookmarks(null, bookmarks, String.valueOf(now));

		// At most one BookmarkSaveScene is present at a time. Its layer is raised by one from its
		// own initial value.
		if(!sceneManager.hasSceneOfClass(BookmarkSaveScene.class.getSimpleName())) {
			Scene scene = new BookmarkSaveScene(this);
			scene.setAction(new OpenAction(scene));
			scene.setLayer(scene.getLayer() + 1);
			sceneManager.append(scene);
		}
	}

	public void close()
	{
		setAction(new CloseAction(this));
	}

	/**
	 * update reads buttonManager's released id directly, so update must not run after this method.
	 */
	@Override
	public void release()
	{
		if (buttonManager != null) {
			buttonManager.clear();
			buttonManager = null;
		}
		System.gc();
	}

	@Override
	public boolean isChildActive()
	{
		return true;
	}

	/**
	 * Uploads the current local array with a fresh timestamp and records the start activity's term
	 * id, the array and that timestamp. It is the counterpart of restoreSavedBookmarks.
	 */
	public void syncBookmarks() {
		long now = System.currentTimeMillis();
		BookmarkRegistApi bookmarkApi = new BookmarkRegistApi(
				GlobalPreferences.getInstance().getContext());
		bookmarkApi.registBookmarks(null, bookmarks, String.valueOf(now));
		StartActivity activity = (StartActivity) StartActivity.setupHeader();
		ScenarioPreferences.getInstance().setBookmarkTermId(
				activity.appBean.getTermId());
		ScenarioPreferences.getInstance().setBookmarkArray(bookmarks);
		ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(now));
	}

	/**
	 * Requires a prior conflict to have set savedBookmarks and savedResult. It adopts that server
	 * copy locally without uploading anything.
	 */
	public void restoreSavedBookmarks() {
		bookmarks = savedBookmarks;
		ScenarioPreferences.getInstance().setBookmarkTermId(savedResult.getTermId());
		ScenarioPreferences.getInstance().setBookmarkArray(bookmarks);
		ScenarioPreferences.getInstance().setBookmarkDate(String.valueOf(savedResult.getBookmarkDate()));
	}
};
