/*
 * Lists the startup guides held by LoadDataManager as image rows and opens
 * StartupGuideDetailActivity for the row tapped. onCreate gets the layout inflater before
 * attaching the adapter, because the adapter's getView inflates rows with it. Tapping a row reads
 * the item back through the adapter and passes its file key name as the "guideId" extra. Each row
 * shows a button image loaded from the files/content/ directory.
 */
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

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.StartupGuideItem;
import com.solrodex.smap.utils.FileUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 起動ガイド一覧画面を生成する。
 */
public class StartupGuideListActivity extends BaseActivity {
	/** リスト項目間のpadding */
	private static final int[] imagePadding = {6, 6, 6, 0};
	
	/** リストビュー */
	private ListView listView;
	
	/** 説明文一覧アダプター. */
	private ArrayAdapter<StartupGuideItem> guideAdapter;
	
	/** レイアウトインフレータ */
	private LayoutInflater layoutInflater;
	
	/**
	 * 取説アダプタ
	 */
	private class StartupGuideListAdapter extends ArrayAdapter {
		
		/** 取説リスト */
		private final List<StartupGuideItem> guides;
		/** コンテントディレクトリパス */
		private final String contentDirPath;
		
		/**
		 * 取説アダプタを生成する。
		 * @param context アプリコンテキスト
		 * @param startupGuides 取説リスト
		 */
		public StartupGuideListAdapter(Context context, List<StartupGuideItem> startupGuides) {
			// Passing 0 as the row layout works here only because getView is overridden and never
			// calls the base version.
			super(context, 0, startupGuides);
			// The list is kept by reference, and getCount, getItem and getView all read this field
			// rather than the base class's copy.
			guides = startupGuides;
			// Built once per adapter, this is the directory FileUtils.loadExistingBitmap searches
			// for each row's image.
			contentDirPath = context.getFilesDir().getAbsolutePath() + "/content/";
		}
		
		/**
		 * 説明文アイテムを取得する
		 * @param position 説明文アイテムの位置
		 * @return 説明文アイテム
		 */
		public StartupGuideItem getStartupGuideItem(int position) {
			return guides.get(position);
		}

		/**
		 * 説明文アイテムの数を取得する
		 * @return 説明文アイテムの数
		 */
		@Override
		public int getCount() {
			return guides.size();
		}

		/**
		 * 説明文アイテムを取得する
		 * @param position 説明文アイテムの位置
		 * @return 説明文アイテム
		 */
		@Override
		public Object getItem(int position) {
			return getStartupGuideItem(position);
		}

		/**
		 * 説明文アイテムのビューを取得する
		 * @param position 説明文アイテムの位置
		 * @param convertView 再利用するビュー
		 * @param parent 親ビュー
		 * @return 説明文アイテムのビュー
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				// Only a null convertView inflates a new row, with no parent passed; a recycled
				// row is reused as it is.
				view = layoutInflater.inflate(resourceHelper.getLayoutId("startup_guide_listview_layout"), null);
			} else {
				view = convertView;
			}
			
			StartupGuideItem item = guides.get(position);
			
			// 起動ガイドボタン画像
			ImageView guideImageView = (ImageView) view.findViewById(getIdResource("iv_startupGuideImage"));
			// The image is cleared first so that a recycled row does not keep the previous guide's
			// picture. If the key name is blank or no bitmap loads, the row is left without an
			// image.
			guideImageView.setImageBitmap(null);
			if (StringUtils.isNotBlank(item.getButtonImageKeyName())) {
				// ボタン画像ファイル読み込み
				Bitmap bitmap = FileUtils.loadExistingBitmap(item.getButtonImageKeyName(), contentDirPath);
				if (bitmap != null) {
					guideImageView.setImageBitmap(null);
					guideImageView.setImageBitmap(bitmap);
					guideImageView.setVisibility(View.VISIBLE);
				}
			}
			// ボタン画像のレイアウトを設定
			setViewLayout(guideImageView, 308, 37, imagePadding);

			return view;
		}
	}
	
	private AdapterView.OnItemClickListener setupMypageButton() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, which returns the
				// StartupGuideItem at that position. A null item starts nothing.
				StartupGuideItem item = (StartupGuideItem) parent.getItemAtPosition(position);
				
                if (item!= null) {
                    Intent intent = new Intent(getApplication(), StartupGuideDetailActivity.class);
                    intent.putExtra("guideId", item.getFileKeyName()); 
					startActivity(intent);
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Viewを指定
		setContentView(resourceHelper.getLayoutId("startup_guide_activity_layout"));
		
		// ヘッダを設定
		String textKey = "page_title_guide";
		setupHeaderBackMypage(textKey, null);
		
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (ListView) findViewById(resourceHelper.getResourceId("lv_startupGuideList", "id"));
        guideAdapter = new StartupGuideListAdapter(this, LoadDataManager.getInstance().getStartupGuides());
        listView.setAdapter(guideAdapter);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(setupMypageButton());
        listView.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
	}
	
	@Override
	protected void onDestroy() {
		listView = null;
		guideAdapter = null;
		layoutInflater = null;
		
		super.onDestroy();
	}
}
