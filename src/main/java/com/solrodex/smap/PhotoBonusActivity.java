package com.solrodex.smap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.ui.InvisibleTextAdapter;
import com.solrodex.smap.ui.UnreadImageView;
import com.solrodex.smap.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 招待ボーナスの写真一覧(すべて / 招待した / 招待された)
 */
public class PhotoBonusActivity extends BaseActivity {
	private static final int[] spinnerPadding = { 6, 10, 6, 6 };
	private static final int[] categoryMarkPadding = { 6, 4, 3, 6 };
	private static final int[] categoryTitlePadding = { 0, 6, 6, 0 };
	private static final int[] linePadding = { 6, 0, 6, 6 };
	private static final int[] photoPadding = { 6, 0, 5, 6 };
	private static final int[] unreadPadding = { 0, 3, 3, 0 };
	private static final int[] textBasePadding = { 0, 0, 6, 6 };
	private static final int[] textPadding = { 10, 0, 10, 12 };

	Spinner categorySpinner;
	ListView bonusListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(config.getLayoutId("photo_bonus_activity_layout"));
		setupHeaderBackMypage("page_title_photo_bonus", null);

		categorySpinner = (Spinner) findViewById(getIdResource("spn_categorySelect"));
		List<String> categories = Arrays.asList(config.getString("text_label_photo_bonus_all_photo"),
				config.getString("text_label_photo_bonus_inviter"), config.getString("text_label_photo_bonus_invitee"));
		categorySpinner.setAdapter(new InvisibleTextAdapter(this, config.getLayoutId("custam_spinner_item"),
				getIdResource("tv_text1"), categories));
		categorySpinner.setBackgroundDrawable(config.getDrawable("x02_07_allphoto"));
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				bonusListView.setAdapter(new BonusPhotoAdapter());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setViewLayout(categorySpinner, 308, 18, spinnerPadding);
		bonusListView = (ListView) findViewById(getIdResource("lv_bonusInviter"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// 未読マークを更新する
		bonusListView.setAdapter(new BonusPhotoAdapter());
	}

	/**
	 * 選択中の分類の写真(招待した側 = "1"、招待された側 = "0")
	 */
	class BonusPhotoAdapter extends BaseAdapter implements View.OnClickListener {
		final ArrayList<InvitationBasicStillItem> items = new ArrayList<InvitationBasicStillItem>();
		final ArrayList<String> stillTypes = new ArrayList<String>();

		BonusPhotoAdapter() {
			InvitationBasicItem invitation = LoadDataManager.getInstance().getInvitation();
			int selected = categorySpinner.getSelectedItemPosition();
			if (invitation != null && selected != 2) {
				for (InvitationBasicStillItem still : invitation.getSecondaryStills()) {
					items.add(still);
					stillTypes.add("inviter");
				}
			}
			if (invitation != null && selected != 1) {
				for (InvitationBasicStillItem still : invitation.getPrimaryStills()) {
					items.add(still);
					stillTypes.add("invitee");
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(PhotoBonusActivity.this).inflate(config.getLayoutId("photo_bonus_listview_layout"), null);
				setViewLayout(row.findViewById(getIdResource("iv_categoryMark")), 14, 14, categoryMarkPadding);
				setViewMargins(row.findViewById(getIdResource("tv_categoryTitle")), categoryTitlePadding);
				setViewLayout(row.findViewById(getIdResource("iv_line")), 308, 1, linePadding);
				setViewLayout(row.findViewById(getIdResource("rl_photo")), 103, 154, photoPadding);
				setViewLayout(row.findViewById(getIdResource("iv_photo")), 103, 154, new int[4]);
				setViewLayout(row.findViewById(getIdResource("uiv_photoUnread")), 14, 14, unreadPadding);
				setViewLayout(row.findViewById(getIdResource("rl_textBase")), 200, 154, textBasePadding);
				setViewLayout(row.findViewById(getIdResource("iv_textBase")), 200, 154, new int[4]);
				setViewMargins(row.findViewById(getIdResource("tv_episodeName")), textPadding);
				setViewMargins(row.findViewById(getIdResource("tv_photoTitle")), textPadding);
			}
			InvitationBasicStillItem item = items.get(position);
			String stillType = stillTypes.get(position);

			// 分類が変わる行にだけ見出しを表示する
			LinearLayout title = (LinearLayout) row.findViewById(getIdResource("layout_title"));
			if (position == 0 || !stillType.equals(stillTypes.get(position - 1))) {
				title.setVisibility(View.VISIBLE);
				((ImageView) row.findViewById(getIdResource("iv_categoryMark"))).setImageDrawable(config.getDrawable("x00_00_category_mark"));
				TextView categoryTitle = (TextView) row.findViewById(getIdResource("tv_categoryTitle"));
				categoryTitle.setText(config.getString("text_label_photo_bonus_" + stillType));
				categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
				categoryTitle.setTextColor(getColorResource("site_color"));
			} else {
				title.setVisibility(View.GONE);
			}
			((ImageView) row.findViewById(getIdResource("iv_line"))).setImageDrawable(config.getDrawable("x02_01_line"));
			((ImageView) row.findViewById(getIdResource("iv_textBase"))).setImageDrawable(config.getDrawable("x02_07_textbase_content"));

			ImageView photo = (ImageView) row.findViewById(getIdResource("iv_photo"));
			UnreadImageView unread = (UnreadImageView) row.findViewById(getIdResource("uiv_photoUnread"));
			unread.setImageDrawable(config.getDrawable("x02_01_unread"));
			if (item.isLocked()) {
				// 未取得(鍵)
				photo.setImageDrawable(config.getDrawable("x00_photo_key"));
				unread.stopFade();
			} else {
				Bitmap bm = FileUtils.readScaledBitmap(PhotoBonusActivity.this, item.getStillKeyName(),
						getFilesDir().getAbsolutePath() + "/content/");
				if (bm != null) {
					photo.setImageBitmap(bm);
				} else {
					photo.setImageDrawable(config.getDrawable("x00_photo_tap"));
				}
				if (item.isRead()) {
					unread.animateIn();
				} else {
					unread.stopFade();
				}
			}
			TextView episodeName = (TextView) row.findViewById(getIdResource("tv_episodeName"));
			episodeName.setText(item.getAcquireCondition());
			episodeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
			episodeName.setTextColor(getColorResource("photo_chapter_title_color"));
			TextView photoTitle = (TextView) row.findViewById(getIdResource("tv_photoTitle"));
			photoTitle.setText(item.getStillTitle());
			photoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(9));
			photoTitle.setTextColor(getColorResource("photo_title_color"));

			row.setTag(Integer.valueOf(position));
			row.setOnClickListener(this);
			return row;
		}

		/**
		 * 取得済みの写真を拡大表示する
		 */
		@Override
		public void onClick(View view) {
			int position = ((Integer) view.getTag()).intValue();
			InvitationBasicStillItem item = items.get(position);
			if (!item.isLocked()) {
				Intent intent = new Intent(getApplicationContext(), PhotoEnlargeActivity.class);
				intent.putExtra("still_type", stillTypes.get(position));
				intent.putExtra("photo_still_id", item.getStillId());
				startActivity(intent);
				item.setUnReadFlg(1);
			}
		}
	}
}
