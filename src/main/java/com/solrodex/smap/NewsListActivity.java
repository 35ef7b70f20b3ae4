/*
 * Lists news items from the shared load manager and opens the detail screen for a tapped item. The
 * adapter draws each row as a two-line title whose background shows its read state. Tapping a row
 * sets its unread flag to 1 and passes its file key as newsId to NewsDetailActivity. On resume,
 * the adapter is rebuilt from the current news list and the scroll position is restored, so the
 * tapped row is drawn again with its new state.
 */
package com.solrodex.smap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.NewsItem;

import java.util.List;

/**
 * お知らせリスト画面
 */
public class NewsListActivity extends BaseActivity {

	private ListView listView;
	private ArrayAdapter<NewsItem> adapter;
	/**
	 * Assigned in onCreate before the adapter is created, because the adapter's getView inflates
	 * each row with it.
	 */
	private LayoutInflater _inflater;
	private static final int[] itemPadding = new int[] { 6, 6, 6, 0 };
	/**
	 * Differs from itemPadding only in the second entry, 10 instead of 6, which gives the first
	 * row extra space.
	 */
	private static final int[] firstItemPadding = new int[] { 6, 10, 6, 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット
		setContentView(d.getLayoutId("news_list_activity_layout"));

		setupHeaderBack("page_title_news_info", null);

		_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		listView = (ListView) findViewById(d.getIdentifier("lv_newsList", "id"));
		adapter = new NewsListsAdapter(this, LoadDataManager.getInstance().getNews());
		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);
		// The listener returned here opens the detail screen for the tapped item.
		listView.setOnItemClickListener(setupHeader());
	}

	@Override
	protected void onDestroy() {
		listView = null;
		adapter = null;
		_inflater = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// getChildAt(0) is null when no rows are laid out, as on an empty list or the first resume
		// straight after onCreate. In that case the refresh is skipped.
		super.onResume();
		// リフレッシュ処理
		if (null != listView.getChildAt(0)) {
			// リストの現在位置を取得する
			int n = listView.getFirstVisiblePosition();
			// The scroll position and pixel offset of the first visible row are saved. For
			// example, row 5 scrolled 12 px above the top gives n=5 and top=-12, and
			// setSelectionFromTop puts row 5 back at -12 in the new adapter.
			int top = listView.getChildAt(0).getTop();
			// アダプターを設定する
			listView.setAdapter(new NewsListsAdapter(this, LoadDataManager.getInstance().getNews()));
			// 元の 位置にスクロールする
			listView.setSelectionFromTop(n, top);
		}
	}

	private AdapterView.OnItemClickListener setupHeader() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, which returns the NewsItem
				// at that index.
				NewsItem news = (NewsItem) parent.getItemAtPosition(position);

				if (news != null) {
					// Marks the item read, so rows drawn later from this object get the read
					// background.
					news.setUnReadFlg(1);
					Intent intent = new Intent(getApplication(), NewsDetailActivity.class);
					intent.putExtra("newsId", news.getFileKeyName());
					startActivity(intent);
				}
			}
		};
	}

	private void applyItemPadding(View converterView, int position) {
		TextView tv_newsItem = (TextView) converterView.findViewById(getIdResource("tv_newsItem"));
		if (position == 0) {
			setViewLayout(tv_newsItem, 308, 37, firstItemPadding);
		} else {
			setViewLayout(tv_newsItem, 308, 37, itemPadding);
		}
	}

	/**
	 * A raw ArrayAdapter subclass that keeps its own reference to the list and reads it directly
	 * for the count, the items and the row data.
	 */
	private class NewsListsAdapter extends ArrayAdapter {

		private final List<NewsItem> items;

		public NewsListsAdapter(Context context, List<NewsItem> items) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the default view.
			super(context, 0, items);
			this.items = items;
		}

		public NewsItem getNewsItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getNewsItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View abstractView = convertView;
			if (abstractView == null) {
				// Padding is applied only when a row is first inflated, using the position it was
				// inflated for. A recycled convertView keeps that padding.
				abstractView = _inflater.inflate(d.getLayoutId("news_listview_layout"), null);
				applyItemPadding(abstractView, position);
			}

			NewsItem item = items.get(position);

			TextView title = (TextView) abstractView.findViewById(d.getIdentifier("tv_newsItem", "id"));
			title.setEllipsize(TextUtils.TruncateAt.END);
			// Limited to two lines with an end ellipsis, so a long title is cut at the end of its
			// second line.
			title.setLines(2);
			title.setText(item.getTitle());
			title.setTextColor(getColorResource("news_list_color"));

			// 未読の場合は背景色を変える
			int nIsRead = item.getUnReadFlg();

			// A flag of 0 means unread. Any other value, including the 1 set on tap, gets the read
			// background.
			if (nIsRead == 0) {
				title.setBackgroundResource(getDrawableResource("x02_04_newsbase_unread"));
			} else {
				title.setBackgroundResource(getDrawableResource("x02_04_newsbase"));
			}

			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
			title.setPadding(scaleToScreen(10), scaleToScreen(0), scaleToScreen(0), scaleToScreen(0));

			return abstractView;
		}

	}

}
