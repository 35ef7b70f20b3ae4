package com.solrodex.smap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.ui.UnreadImageView;
import com.solrodex.smap.utils.FileUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 写真一覧
 */
public class PhotoInfoActivity extends BaseActivity {

	private static final int[] photoRowPadding = {6, 6, 6, 0};
	private static final int[] unreadBadgePadding = {0, 3, 3, 0};

	private ListView photoListView;

	private ArrayAdapter<CharacterItem> photoListAdapter;

	private LayoutInflater layoutInflater;

	private AdapterView.OnItemClickListener setupBackButton() {
		return  new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
										int position, long id) {
				CharacterItem characterItem = (CharacterItem)adapterView.getItemAtPosition(position);
				if ((characterItem != null)
						&& (StringUtils.isNotBlank(characterItem.getPhotoStoryKeyName())))
				{
					Intent intent = new Intent(PhotoInfoActivity.this.getApplicationContext(), PhotoDetailActivity.class);
					intent.putExtra("characterId", characterItem.getCharacterId());
					PhotoInfoActivity.this.startActivity(intent);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.resourceHelper.getLayoutResource("photo_info_activity_layout"));
		// ヘッダー
		setupHeaderBackMypage("page_title_photo_info", null);
		this.layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		this.photoListView = (ListView)findViewById(this.resourceHelper.getResourceId("lv_photoList", "id"));
		List<CharacterItem> characters = LoadDataManager.getInstance().getCharacters();
		this.photoListAdapter = new PhotoListsAdapter(this, characters);
		this.photoListView.setAdapter(this.photoListAdapter);
		this.photoListView.setScrollingCacheEnabled(false);
		this.photoListView.setOnItemClickListener(setupBackButton());
	    this.photoListView.setPadding(scaleToScreen(0), scaleToScreen(4),
				scaleToScreen(0), scaleToScreen(0));
	}

	@Override
	public void onResume() {
		super.onResume();

		this.photoListAdapter = new PhotoListsAdapter(this, LoadDataManager.getInstance().getCharacters());

		this.photoListView.setAdapter(this.photoListAdapter);

		this.photoListView.setScrollingCacheEnabled(false);
		this.photoListView.setOnItemClickListener(setupBackButton());
	}

	/**
	 * 写真一覧リスト
	 */
	private class PhotoListsAdapter extends ArrayAdapter {

		private final List<CharacterItem> characters;
		// パスの情報
		private final String photoDirPath;

		public PhotoListsAdapter(Context context, List<CharacterItem> characters) {
			super(context, 0, characters);
			this.characters = characters;
			this.photoDirPath = context.getFilesDir().getAbsolutePath() + "/content/";
		}

		/**
		 * get character
		 * @return CharacterItem
		 */
		public CharacterItem getCharacter(int positon) {
			return this.characters.get(positon);
		}

		@Override
		public int getCount() {
			return this.characters.size();
		}

		@Override
		public Object getItem(int position) {
			return getCharacter(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
			if (convertView == null) {
				convertView = layoutInflater.inflate(resourceHelper.getLayoutResource("photo_info_listview_layout"), null);
			}
			CharacterItem item = this.characters.get(position);
			RelativeLayout layout = (RelativeLayout)convertView.findViewById(getIdResource("rl_photo"));
			ImageView imageViewPhoto = (ImageView)convertView.findViewById(getIdResource("iv_photo"));
			UnreadImageView unreadImageViewPhoto = (UnreadImageView)convertView.findViewById(getIdResource("uiv_photoUnread"));
			if ((StringUtils.isNotBlank(item.getPhotoStoryKeyName()))
					&& (isCharacterVisible(item)))
			{
				Bitmap bitmap = FileUtils.loadBitmap(item.getPhotoStoryKeyName(), this.photoDirPath);
						if (bitmap != null)
						{
							imageViewPhoto.setImageBitmap(null);
							imageViewPhoto.setImageBitmap(bitmap);
							imageViewPhoto.setVisibility(View.VISIBLE);
						}

						unreadImageViewPhoto.setImageDrawable(resourceHelper.getDrawableResource("x02_01_unread"));
						String characterId = item.getCharacterId();
						// 未読フラグ
						if (LoadDataManager.getInstance().hasNewContents(characterId))
							unreadImageViewPhoto.animateIn();
						else
							unreadImageViewPhoto.stopFade();

						setViewLayout(layout, 308, 70,
								PhotoInfoActivity.photoRowPadding);
						setViewLayout(imageViewPhoto, 308,
								70, new int[4]);
						setViewLayout(unreadImageViewPhoto, 14, 14, PhotoInfoActivity.unreadBadgePadding);
			}
			else
			{
				layout.setVisibility(View.GONE);
				imageViewPhoto.setVisibility(View.GONE);
				unreadImageViewPhoto.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
