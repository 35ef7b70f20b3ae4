/*
 * Shows a character's photos as a sectioned list, switching between a story tab (stills grouped by
 * scenario) and a collection tab (stills grouped by photo album). A spinner lists "All Photos"
 * plus one entry per group, and the list is rebuilt from LoadDataManager whenever the tab, the
 * spinner selection or the resumed screen changes. Two inner adapters flatten the groups into
 * parallel item and section-title lists, and both size their rows through bindItemViews. The
 * collection adapter also fetches and caches store prices for albums. After a purchase,
 * onIabSuccess2 registers the album with the server.
 */
package com.solrodex.smap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrodex.smap.api.PurchaseRegistPhotoAlbumApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.ui.InvisibleTextAdapter;
import com.solrodex.smap.ui.UnreadImageView;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailActivity extends BaseBillingActivity {
	/**
	 * Its selection decides which group the list builders show, so it must hold an adapter before
	 * either list builder runs.
	 */
	Spinner scenarioSpinner;
	ListView photoListView;
	ImageView storyButton;
	ImageView collectionButton;

	/**
	 * Resolved in onCreate before the layout is set, and compared against clicked view ids by the
	 * tab listener.
	 */
	int storyButtonId;
	int collectionButtonId;
	/**
	 * Chooses both the spinner contents and the list adapter; the tab listener must set it before
	 * calling createSpinnerAdapter.
	 */
	boolean storyMode = true; // true means story Mode / false is collection
								// mode
	String characterId;
	/**
	 * Static, so these flags are shared by every instance of this activity in the process.
	 */
	static boolean pendingDownload = false;
	static boolean albumDownloading = false;

	private String characterName;
	private ArrayList<String> spinnerItems;
	private View.OnClickListener tabClickListener;

	/**
	 * Four-value arrays passed to setViewLayout or setViewMargins, alongside the width and height
	 * numbers given at each call.
	 */
	private final int[] storyButtonPadding = { 6, 10, 8, 0 };
	private final int[] collectionButtonPadding = { 0, 10, 6, 0 };
	private final int[] spinnerPadding = { 6, 10, 6, 6 };
	private final int[] categoryMarkPadding = { 6, 4, 3, 6 };
	private final int[] categoryTitlePadding = { 0, 6, 6, 0 };
	private final int[] linePadding = { 6, 0, 6, 6 };
	private final int[] photoPadding = { 6, 0, 5, 6 };
	private final int[] unreadPadding = { 0, 3, 3, 0 };
	private final int[] priceLabelPadding = { 10, 15, 10, 0 };
	private final int[] textBasePadding = { 0, 0, 6, 6 };
	private final int[] storyTextPadding = { 10, 0, 10, 12 };
	private final int[] collectionTextPadding = { 10, 0, 10, 0 };

	/**
	 * Sizes and styles one freshly inflated row; the adapters call it only when a new row is
	 * inflated, so recycled rows keep this setup and getView only fills in content.
	 */
	private void bindItemViews(View view) {
		RelativeLayout rl_photo = (RelativeLayout) view.findViewById(getIdResource("rl_photo"));
		RelativeLayout rlTextBase = (RelativeLayout) view.findViewById(getIdResource("rl_textBase"));

		ImageView categoryMark = (ImageView) view.findViewById(getIdResource("iv_categoryMark"));
		ImageView line = (ImageView) view.findViewById(getIdResource("iv_line"));
		ImageView photo = (ImageView) view.findViewById(getIdResource("iv_photo"));
		ImageView textBase = (ImageView) view.findViewById(getIdResource("iv_textBase"));

		TextView categoryTitle = (TextView) view.findViewById(getIdResource("tv_categoryTitle"));
		TextView episodeName = (TextView) view.findViewById(getIdResource("tv_episodeName"));
		TextView photoTitle = (TextView) view.findViewById(getIdResource("tv_photoTitle"));
		TextView priceLabel = (TextView) view.findViewById(getIdResource("tv_priceLabel"));

		UnreadImageView photoUnread = (UnreadImageView) view.findViewById(getIdResource("uiv_photoUnread"));

		/*----- Layout setting - Category -----*/
		// layout setting
		setViewLayout(categoryMark, 14, 14, categoryMarkPadding);
		setViewMargins(categoryTitle, categoryTitlePadding);
		// font setting
		categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		categoryTitle.setGravity(Gravity.TOP);
		Paint p = categoryTitle.getPaint();
		// A negative top padding equal to the font descent pulls the category title's glyphs
		// upward by that many pixels.
		categoryTitle.setPadding(0, -(int) p.descent(), 0, 0);
		/*-------------------------------------*/

		/*----- Layout setting & Bitmap aspect - PhotoItem -----*/
		// layout setting
		setViewLayout(line, 308, 1, linePadding);
		setViewLayout(rl_photo, 103, 154, photoPadding);
		// A new int[4] is all zeros, so the image fills its 103x154 container with no extra
		// spacing.
		setViewLayout(photo, 103, 154, new int[4]);
		setViewLayout(photoUnread, 14, 14, unreadPadding);
		setViewMargins(priceLabel, priceLabelPadding);
		// font setting
		priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		// layout setting
		setViewLayout(rlTextBase, 200, 154, textBasePadding);
		setViewLayout(textBase, 200, 154, new int[4]);

		String packageName = getPackageName();
		// Takes the last segment of the package name, e.g. "a.b.csbepX" gives "csbepX", to pick
		// per-app text margins.
		String star = packageName.substring(packageName.lastIndexOf(".") + 1);
		if (star.startsWith("csbep")) {
			appBean.getLogger().debug(className, "::::古城の場合");

			// item layout setting
			setViewMargins(episodeName, new int[] { 26, 0, 26, 12 });
			// item font setting
			episodeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));

			// item layout setting
			setViewMargins(photoTitle, new int[] { 26, 0, 26, 12 });
			// item font setting
			photoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(9));
		} else {
			appBean.getLogger().debug(className, "::::古城以外の場合");

			// item layout setting
			setViewMargins(episodeName, storyTextPadding);
			// item font setting
			episodeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));

			// item layout setting
			setViewMargins(photoTitle, collectionTextPadding);
			// item font setting
			photoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(9));
		}
		/*------------------------------------------------------*/
	}

	/**
	 * Both branches build the same spinner adapter type and layout; only the name list differs,
	 * and spinnerItems is replaced on every call.
	 */
	public ArrayAdapter<String> createSpinnerAdapter() {
		ArrayAdapter<String> adapter;

		if (storyMode) {
			spinnerItems = buildScenarioNames();

			adapter = new InvisibleTextAdapter(this,
					resourceHelper.getLayoutId("custam_spinner_item"),
					resourceHelper.getIdentifier("tv_text1", "id"), spinnerItems);
		} else {
			spinnerItems = buildAlbumNames();
			adapter = new InvisibleTextAdapter(this,
					resourceHelper.getLayoutId("custam_spinner_item"),
					resourceHelper.getIdentifier("tv_text1", "id"), spinnerItems);
		}

		return adapter;
	}

	/**
	 * Puts "All Photos" first, then one title per scenario that has stills; e.g. scenarios A (3
	 * stills), B (0), C (1) give ["All Photos", A, C].
	 */
	public ArrayList<String> buildScenarioNames() {
		ArrayList<String> ret = new ArrayList<String>();

		List<ScenarioItem> scenarios = LoadDataManager.getInstance()
				.getScenarios(characterId);
		ScenarioItem curScenario;
		ret.add("All Photos");

		for (int i = 0; i < scenarios.size(); i++) {
			curScenario = scenarios.get(i);
			// Scenarios without stills are left out, so the spinner offers no group that would
			// produce an empty list.
			if (curScenario.getStills().size() != 0) {
				ret.add(getScenarioTitle(curScenario));
			}
		}

		return ret;
	}

	/**
	 * Unlike buildScenarioNames, every album is listed, including albums with no stills.
	 */
	public ArrayList<String> buildAlbumNames() {
		ArrayList<String> ret = new ArrayList<String>();

		List<PhotoAlbumItem> albums = LoadDataManager.getInstance().getPhotoAlbums(characterId);
		ret.add("All Photos");

		PhotoAlbumItem curAlbum;
		for (int i = 0; i < albums.size(); i++) {

			curAlbum = albums.get(i);
			ret.add(curAlbum.getTitle());

		}

		return ret;
	}

	/**
	 * Flattens every still of every scenario into one list, filtered by the spinner's current
	 * text; sectionKeys gets the scenario title at the same index as each still, which getView
	 * uses for headers.
	 */
	public StoryPhotoAdapter createStoryPhotoAdapter() {

		List<ScenarioItem> scenarios = LoadDataManager.getInstance()
				.getScenarios(characterId);
		ArrayList<ScenarioStillItem> items = new ArrayList<ScenarioStillItem>();
		ArrayList<String> sectionKeys = new ArrayList<String>();
		Spinner s = (Spinner) findViewById(resourceHelper.getIdentifier("spn_scenarioSelect", "id"));

		// The selection is matched by string, so it must be the exact "All Photos" literal or a
		// title built by getScenarioTitle.
		String selectedItem = (String) s.getSelectedItem();

		for (int i = 0; i < scenarios.size(); i++) {
			ScenarioItem curScenario = scenarios.get(i);
			for (int j = 0; j < curScenario.getStills().size(); j++) {
				ScenarioStillItem curStill = (ScenarioStillItem) curScenario.getStills().get(j);
				// if this item should be included
				if (selectedItem.equals("All Photos")) {
					items.add(curStill);
					sectionKeys.add(getScenarioTitle(curScenario));
				} else if (selectedItem.equals(getScenarioTitle(curScenario))) {
					items.add(curStill);
					sectionKeys.add(getScenarioTitle(curScenario));
				}
			}
		}
		StoryPhotoAdapter ret = new StoryPhotoAdapter(this, items, sectionKeys);
		return ret;
	}

	/**
	 * Renders the story list; items and sectionKeys are parallel lists and must stay the same
	 * length.
	 */
	class StoryPhotoAdapter extends BaseAdapter {
		final PhotoDetailActivity owner = PhotoDetailActivity.this;
		Context context;
		ArrayList<ScenarioStillItem> items;
		private ArrayList<String> sectionKeys;
		private View.OnClickListener clickListener;

		public StoryPhotoAdapter(Context context,
				ArrayList<ScenarioStillItem> items, ArrayList<String> sectionKeys) {
			this.context = context;
			this.items = items;
			this.sectionKeys = sectionKeys;

			// One listener is shared by all rows; it receives this adapter, and each row's tag
			// carries its position.
			clickListener = new PhotoDetailActivityStoryPhotoClickListener(this);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(context).inflate(resourceHelper.getLayoutId("photo_detail_listview_layout"), null);
				bindItemViews(row);
			}
			ScenarioStillItem item = items.get(position);

			LinearLayout ll_title = (LinearLayout) row.findViewById(resourceHelper.getIdentifier("title_layout", "id"));
			// if this item is the same category as last item, hide the title
			if (position == 0 || !sectionKeys.get(position).equals(sectionKeys.get(position - 1))) {
				ll_title.setVisibility(View.VISIBLE);

				ImageView categoryMark = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_categoryMark", "id"));
				categoryMark.setImageDrawable(resourceHelper.getDrawable("x00_00_category_mark"));

				TextView categoryTitle = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_categoryTitle", "id"));
				categoryTitle.setText(sectionKeys.get(position));
				categoryTitle.setTextColor(getColorResource("site_color"));
			} else {
				ll_title.setVisibility(View.GONE);
			}
			// Rows are recycled, so the tag and listener are set again on every bind to point at
			// the current position.
			row.setTag(position);
			row.setOnClickListener(clickListener);

			ImageView line = (ImageView) row.findViewById(getIdResource("iv_line"));
			line.setImageDrawable(resourceHelper.getDrawable("x02_01_line"));
			ImageView photo = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_photo", "id"));
			ImageView textBase = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_textBase", "id"));
			textBase.setImageDrawable(resourceHelper.getDrawable("x02_07_textbase_content"));

			TextView episodeNameTV = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_episodeName", "id"));
			TextView photoTitleTV = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_photoTitle", "id"));

			photo.setTag(position);

			UnreadImageView unreadImage = (UnreadImageView) row.findViewById(resourceHelper.getIdentifier("uiv_photoUnread", "id"));
			unreadImage.setImageDrawable(resourceHelper.getDrawable("x02_01_unread"));
			// The unread indicator is hidden and its animation cleared on every bind so a recycled
			// row does not keep the previous item's state.
			unreadImage.setVisibility(View.GONE);
			unreadImage.setAnimation(null);

			// Status 0 is an available still; a locked one shows the key image, otherwise its
			// cached thumbnail is loaded from the cache's stillCache/Thumbnail folder.
			if (item.getStatus() == 0) {
				if (item.isLocked()) {
					photo.setImageDrawable(resourceHelper.getDrawable("x00_photo_key"));
				} else {
					if (item.isRead()) {
						unreadImage.animateIn();
					} else {
						unreadImage.stopFade();
					}
					String filePath = item.getDecodedImageName();
					Bitmap bm = FileUtils.readScaledBitmap(context, filePath,
							getCacheDir().getAbsolutePath()
									+ "/stillCache/Thumbnail/");
					if (bm != null) {
						photo.setImageBitmap(null);
						photo.setImageBitmap(bm);
					} else {
						// With no cached thumbnail the tap placeholder is shown instead.
						photo.setImageDrawable(resourceHelper.getDrawable("x00_photo_tap"));
					}
				}
			} else if (item.getStatus() == 1) {
				photo.setImageResource(resourceHelper.getIdentifier("x00_photo_comingsoon", "drawable"));
				// Status 1 shows the coming-soon image and removes the click listener, so that row
				// does not respond to taps.
				row.setOnClickListener(null);
			}

			episodeNameTV.setText(item.getChapterTitle());
			episodeNameTV.setTextColor(getColorResource("photo_chapter_title_color"));

			photoTitleTV.setText(item.getStillTitle());
			photoTitleTV.setTextColor(getColorResource("photo_title_color"));

			return row;
		}

	}

	/**
	 * ダウンロードしたシナリオDBから静止画を取り出し、サムネイルを作成する
	 * @param dbFilePath シナリオDBのパス
	 */
	void refreshStory(String dbFilePath) {
		// A null name list makes no calls; otherwise createThumbnail is called once for each still
		// name from the scenario DB.
		List<String> names = getStillNames(dbFilePath);
		for (int i = 0; names != null && i < names.size(); i++) {
			FileUtils.createThumbnail(this, names.get(i));
		}
	}

	/**
	 * ダウンロードしたアルバムDBから静止画を取り出し、サムネイルを作成する
	 * @param dbFilePath アルバムDBのパス
	 */
	void updateAlbumState(String dbFilePath) {
		// Same loop as refreshStory, but the names come from getStillFileNames for an album DB.
		List<String> names = getStillFileNames(dbFilePath);
		for (int i = 0; names != null && i < names.size(); i++) {
			FileUtils.createThumbnail(this, names.get(i));
		}
	}

	/**
	 * Builds the collection list the same way as createStoryPhotoAdapter, using album titles for
	 * both the filter and the section keys.
	 */
	public CollectionPhotoAdapter createCollectionPhotoAdapter() {
		List<PhotoAlbumItem> albums = LoadDataManager.getInstance().getPhotoAlbums(characterId);
		ArrayList<PhotoAlbumStillItem> items = new ArrayList<PhotoAlbumStillItem>();
		ArrayList<String> sectionKeys = new ArrayList<String>();
		Spinner mode = (Spinner) findViewById(resourceHelper.getIdentifier("spn_scenarioSelect", "id"));

		String selectedItem = (String) mode.getSelectedItem();

		for (int i = 0; i < albums.size(); i++) {
			PhotoAlbumItem curAlbum = albums.get(i);
			for (int j = 0; j < curAlbum.getStills().size(); j++) {
				PhotoAlbumStillItem curStill = (PhotoAlbumStillItem) curAlbum.getStills().get(j);
				// An album's stills are added only under "All Photos" or when its title equals the
				// selected text.
				if (selectedItem.equals("All Photos")) {
					items.add(curStill);
					sectionKeys.add(curAlbum.getTitle());
				} else if (selectedItem.equals(curAlbum.getTitle())) {
					items.add(curStill);
					sectionKeys.add(curAlbum.getTitle());
				}
			}
		}
		CollectionPhotoAdapter ret = new CollectionPhotoAdapter(this, items,
				sectionKeys);
		return ret;
	}

	/**
	 * Renders the collection list; besides the parallel items and sectionKeys it keeps a lazily
	 * created price cache that lives as long as this adapter.
	 */
	class CollectionPhotoAdapter extends BaseAdapter {
		final PhotoDetailActivity owner = PhotoDetailActivity.this;
		Context context;
		ArrayList<PhotoAlbumStillItem> items;
		private ArrayList<String> sectionKeys;
		private View.OnClickListener clickListener;
		private ArrayList<Price> prices;

		public CollectionPhotoAdapter(Context context,
				ArrayList<PhotoAlbumStillItem> items,
				ArrayList<String> sectionKeys) {
			this.context = context;
			this.items = items;
			this.sectionKeys = sectionKeys;
			clickListener = new PhotoDetailActivityCollectionPhotoClickListener(this);
		}

		/**
		 * Looks the album up by product id and loads its sample image from the app's files/content
		 * folder; returns null when the album has no sample key name.
		 */
		private Bitmap loadThumbnail(String albumProductId) {
			Bitmap result = null;
			PhotoAlbumItem album = LoadDataManager.getInstance().findPhotoAlbumInAll(albumProductId);
			String sampleKeyName = album.getSampleKeyName();
			if (sampleKeyName != null) {
				String dir = getFilesDir().getAbsolutePath() + "/content/";
				result = FileUtils.loadBitmap(sampleKeyName, dir);
			}
			return result;
		}

		/**
		 * Decides section starts by album product id rather than by the title in sectionKeys; e.g.
		 * ids [x, x, y] give true, false, true.
		 */
		private boolean isFirstInSection(int position) {
			boolean result;
			if (position == 0) {
				result = true;
			} else {
				PhotoAlbumStillItem item = items.get(position);
				PhotoAlbumStillItem prev = items.get(position - 1);
				String curAlbumID = item.getAlbumProductId();
				String prevAlbumID = prev.getAlbumProductId();
				if (curAlbumID.equals(prevAlbumID)) {
					result = false;
				} else {
					result = true;
				}
			}
			return result;
		}

		/**
		 * Returns an empty string when no price is known; otherwise fills the format resource with
		 * the album's still count and the price string, e.g. 12 stills at a store price.
		 */
		private String buildPriceText(String albumProductID) {
			PhotoAlbumItem album = LoadDataManager.getInstance().findPhotoAlbumInAll(albumProductID);
			String price = getPrice(albumProductID);
			String result;
			if (price == null) {
				result = "";
			} else {
				int stillCount = album.getStills().size();
				result = String.format(
						resourceHelper.getString("text_format_photo_detail_album_price"),
						Integer.valueOf(stillCount), price);
			}
			return result;
		}

		/**
		 * Checks the cache first, then asks getSkuDetails for this single id and takes "price"
		 * from the first JSON result.
		 */
		private String getPrice(String productId) {
			String ret = null;
			if (prices == null) {
				prices = new ArrayList<Price>();
			}
			boolean found = false;
			for (int i = 0; i < prices.size(); i++) {
				Price item = prices.get(i);
				if (productId.equals(item.getProductId())) {
					found = true;
					ret = item.getPrice();
					break;
				}
			}

			// A failed or empty lookup is not cached, so the next bind for that album asks the
			// store again.
			if (!found) {
				ArrayList<String> productIds = new ArrayList<String>();
				productIds.add(productId);
				ArrayList<String> result = getSkuDetails(productIds);
				if (result != null && result.size() != 0) {
					try {
						JSONObject jsonItem = new JSONObject(result.get(0));
						Price item = new Price();
						item.setProductId(productId);
						item.setPrice(jsonItem.getString("price"));
						prices.add(item);
						ret = item.getPrice();
					} catch (JSONException e) {
					}
				}
			}

			return ret;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(context).inflate(
						resourceHelper.getLayoutId("photo_detail_listview_layout"), null);
				bindItemViews(row);
			}
			PhotoAlbumStillItem item = items.get(position);
			// As in the story adapter, the row tag holds the position for the shared click
			// listener.
			row.setTag(Integer.valueOf(position));
			row.setOnClickListener(clickListener);

			LinearLayout ll_title = (LinearLayout) row.findViewById(resourceHelper
					.getIdentifier("title_layout", "id"));
			// If this item is the same category as last item, hide the title
			if (position == 0 || !sectionKeys.get(position).equals(sectionKeys.get(position - 1))) {
				ll_title.setVisibility(View.VISIBLE);

				ImageView categoryMark = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_categoryMark", "id"));
				categoryMark.setImageDrawable(resourceHelper.getDrawable("x00_00_category_mark"));

				TextView categoryTitle = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_categoryTitle", "id"));
				categoryTitle.setText(sectionKeys.get(position));
			} else {
				ll_title.setVisibility(View.GONE);
			}

			ImageView line = (ImageView) row.findViewById(getIdResource("iv_line"));
			line.setImageDrawable(resourceHelper.getDrawable("x02_01_line"));
			ImageView photo = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_photo", "id"));
			ImageView textBase = (ImageView) row.findViewById(resourceHelper.getIdentifier("iv_textBase", "id"));
			textBase.setImageDrawable(resourceHelper.getDrawable("x02_07_textbase_content"));

			TextView episodeNameTV = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_episodeName", "id"));
			TextView photoTitleTV = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_photoTitle", "id"));

			photo.setTag(Integer.valueOf(position));

			UnreadImageView unreadImage = (UnreadImageView) row.findViewById(resourceHelper.getIdentifier("uiv_photoUnread", "id"));
			unreadImage.setImageDrawable(resourceHelper.getDrawable("x02_01_unread"));
			unreadImage.setAnimation(null);

			// For an available still, a cached thumbnail means the image is shown and the price
			// label cleared.
			if (item.getStatus() == 0) {
				String filePath = item.getDecodedTitle();
				Bitmap bm = FileUtils.readScaledBitmap(context, filePath,
						getCacheDir().getAbsolutePath()
								+ "/stillCache/Thumbnail/");
				if (bm != null) {
					TextView priceLabel = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_priceLabel", "id"));
					priceLabel.setText(null);
					photo.setImageBitmap(null);
					photo.setImageBitmap(bm);
				} else {
					// Without a thumbnail the price text is shown; the first row of an album shows
					// the album's sample image, and later rows show the buy placeholder.
					TextView priceLabel = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_priceLabel", "id"));
					priceLabel.setText(buildPriceText(item.getAlbumProductId()));
					if (isFirstInSection(position)) {
						Bitmap albumCoverBitmap = loadThumbnail(item.getAlbumProductId());
						// If the sample image cannot be loaded, the photo view keeps whatever
						// image it already had.
						if (albumCoverBitmap != null) {
							photo.setImageBitmap(null);
							photo.setImageBitmap(albumCoverBitmap);
						}
					} else {
						photo.setImageDrawable(resourceHelper.getDrawable("x00_photo_buy"));
					}
				}
			} else if (item.getStatus() == 1) {
				TextView priceLabel = (TextView) row.findViewById(resourceHelper.getIdentifier("tv_priceLabel", "id"));
				priceLabel.setText(null);
				photo.setImageResource(resourceHelper.getIdentifier("x00_photo_comingsoon", "drawable"));
			}

			// The unread indicator depends on both the album's purchase state and the still's read
			// flag, fetched fresh on each bind.
			if (LoadDataManager.getInstance().findPhotoAlbum(characterId, item.getAlbumProductId()).isPurchased()
					&& item.isRead()) {
				unreadImage.animateIn();
			} else {
				unreadImage.stopFade();
			}

			// The collection list puts the photo number where the story list puts the chapter
			// title.
			episodeNameTV.setText(item.getPhotoNo());
			episodeNameTV.setTextColor(getColorResource("photo_chapter_title_color"));

			photoTitleTV.setText(item.getStillTitle());
			photoTitleTV.setTextColor(getColorResource("photo_title_color"));

			return row;
		}

		/**
		 * Pairs a product id with the price string as given in the store's JSON, for the adapter's
		 * cache.
		 */
		class Price {
			private String productId;
			private String price;

			public String getProductId() {
				return productId;
			}

			public void setProductId(String productId) {
				this.productId = productId;
			}

			public String getPrice() {
				return price;
			}

			public void setPrice(String price) {
				this.price = price;
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These only look up resource ids, so they can run before setContentView; the views
		// themselves are found after it.
		storyButtonId = getIdResource("iv_storyBtn");
		collectionButtonId = getIdResource("iv_collectionBtn");
		setContentView(resourceHelper.getLayoutId("photo_detail_activity_layout"));
		Intent intent = getIntent();
		characterId = intent.getStringExtra("characterId");

		LoadDataManager db = LoadDataManager.getInstance();
		characterName = db.getCharacterName(characterId);
		setupHeaderBackMypage("page_title_photo_detail", new String[] { characterName });
		tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// The "on"/"off" tag marks the active tab, so clicking the tab that is already
				// active does nothing.
				if (id == storyButtonId) {
				    String saved = v.getTag().toString();
                    if ("off".equals(saved)) {
                        storyButton.setImageResource(getDrawableResource("x02_07_btn_story_on"));
                        collectionButton
                                .setImageResource(getDrawableResource("x02_07_btn_collection_off"));
                        storyButton.setTag("on");
                        collectionButton.setTag("off");
                        // storyMode must change before createSpinnerAdapter, which branches on it,
                        // and the spinner must get its new adapter before the list is built from
                        // its selection.
                        storyMode = true;
                        scenarioSpinner.setAdapter(createSpinnerAdapter());
                        photoListView.setAdapter(createStoryPhotoAdapter());
                    }
				} else if (id == collectionButtonId) {
                    String saved = v.getTag().toString();
					if ("off".equals(saved)) {
						storyButton
								.setImageResource(getDrawableResource("x02_09_btn_story_off"));
						collectionButton
								.setImageResource(getDrawableResource("x02_09_btn_collection_on"));
						storyButton.setTag("off");
						collectionButton.setTag("on");
						storyMode = false;
						scenarioSpinner.setAdapter(createSpinnerAdapter());
						photoListView.setAdapter(createCollectionPhotoAdapter());
					}
				}
			}
		};
		storyButton = (ImageView) findViewById(storyButtonId);
		storyButton.setOnClickListener(tabClickListener);
		storyButton.setTag("on");
		storyButton.setImageResource(getDrawableResource("x02_07_btn_story_on"));
		collectionButton = (ImageView) findViewById(collectionButtonId);
		collectionButton.setOnClickListener(tabClickListener);
		collectionButton.setTag("off");
		collectionButton.setImageResource(getDrawableResource("x02_07_btn_collection_off"));
		// Characters without photo albums get no tabs at all and stay in story mode.
		if (db.hasPhotoAlbum(characterId)) {
			storyButton.setVisibility(View.VISIBLE);
			collectionButton.setVisibility(View.VISIBLE);
		} else {
			storyButton.setVisibility(View.GONE);
			collectionButton.setVisibility(View.GONE);
		}

		scenarioSpinner = (Spinner) findViewById(resourceHelper.getIdentifier("spn_scenarioSelect", "id"));
		scenarioSpinner.setAdapter(createSpinnerAdapter());
		scenarioSpinner.setBackgroundDrawable(resourceHelper.getDrawable("x02_07_allphoto"));
		// onCreate gives the list no adapter itself; the list is filled when the spinner reports a
		// selection, and again on each later selection.
		AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (storyMode) {
					photoListView.setAdapter(createStoryPhotoAdapter());
				} else {
					photoListView.setAdapter(createCollectionPhotoAdapter());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};
		scenarioSpinner.setOnItemSelectedListener(selectListener);
		setViewLayout(storyButton, 150, 51, storyButtonPadding);
		setViewLayout(collectionButton, 150, 51, collectionButtonPadding);
		setViewLayout(scenarioSpinner, 308, 18, spinnerPadding);

		photoListView = (ListView) findViewById(resourceHelper.getIdentifier("lv_photo", "id"));
	}

	@Override
	public void onIabSuccess2(final String jo, final String sig) {
		logInfo("onIabSuccess(): jo: " + jo + " sig: " + sig);
		PhotoDetailActivityAlbumPurchaseListener listener = new PhotoDetailActivityAlbumPurchaseListener(this);
		try {
			JSONObject jso = new JSONObject(jo);
			String productId = JsonParseUtils.optString(jso, "productId");
			logInfo("onIabSuccess()_PurchaseRegistPhotoAlbumApi: productId: " + productId);
			PurchaseRegistPhotoAlbumApi api = new PurchaseRegistPhotoAlbumApi(PhotoDetailActivity.this);
			api.registerPurchase(listener, productId, sig, jo);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the adapter picks up purchase and read changes made elsewhere; this is
		// skipped while the list shows no rows.
		if (photoListView.getChildAt(0) != null) {
			// keep the scroll position while the adapter is rebuilt
			int index = photoListView.getFirstVisiblePosition();
			int top = photoListView.getChildAt(0).getTop();
			if (storyMode) {
				photoListView.setAdapter(createStoryPhotoAdapter());
			} else {
				photoListView.setAdapter(createCollectionPhotoAdapter());
			}

			photoListView.setSelectionFromTop(index, top);
		}
	}
}
