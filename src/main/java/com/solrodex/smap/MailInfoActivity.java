/*
 * Lists one mailbox banner for each visible character that has a mailbox image name; tapping a row
 * opens MailBoxActivity with that character's ID. onCreate wires the list once. onResume rebuilds
 * the filtered list and a new adapter each time, so banners and badges follow current data. A
 * row's badge animates only when the database reports an unread acquired mail for that character
 * under the current auth code.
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

import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.ui.UnreadImageView;
import com.solrodex.smap.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * キャラクター別メールボックス一覧
 */
public class MailInfoActivity extends BaseActivity {

	/**
	 * These are four padding values in unscaled units, handed to setViewLayout for the row and the
	 * badge.
	 */
	private static final int[] mailBoxRowPadding = {6, 6, 6, 0};
	private static final int[] unreadBadgePadding = {0, 3, 3, 0};

	private ListView mailBoxListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(config.getLayoutId("mail_info_activity_layout"));
		setupHeaderBackMypage("page_title_mail_info", null);
		mailBoxListView = (ListView) findViewById(getIdResource("lv_mailList"));
		mailBoxListView.setScrollingCacheEnabled(false);
		mailBoxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The clicked item is the CharacterItem the adapter holds at that position.
				CharacterItem characterItem = (CharacterItem) adapterView.getItemAtPosition(position);
				Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
				intent.putExtra("characterId", characterItem.getCharacterId());
				startActivity(intent);
			}
		});
		// Only the top gets padding, scaled through scaleToScreen like other sizes.
		mailBoxListView.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
	}

	@Override
	public void onResume() {
		super.onResume();
		// メールボックスのバナーがあるキャラクター(未読マークは再表示のたびに更新)
		List<CharacterItem> characters = new ArrayList<CharacterItem>();
		for (CharacterItem item : LoadDataManager.getInstance().getCharacters()) {
			if (StringUtils.isNotBlank(item.getMailBoxKeyName()) && isCharacterVisible(item)) {
				characters.add(item);
			}
		}
		mailBoxListView.setAdapter(new MailBoxListAdapter(this, characters));
	}

	/**
	 * メールボックス一覧リスト
	 */
	private class MailBoxListAdapter extends ArrayAdapter<CharacterItem> {

		private final String contentDirPath;

		public MailBoxListAdapter(Context context, List<CharacterItem> characters) {
			super(context, 0, characters);
			// The path is built once per adapter; banner images are loaded from this content
			// directory.
			this.contentDirPath = context.getFilesDir().getAbsolutePath() + "/content/";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each field below has to be set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(config.getLayoutId("mail_info_listview_layout"), null);
			}
			CharacterItem item = getItem(position);
			View layout = convertView.findViewById(getIdResource("mailBoxListBase"));
			ImageView banner = (ImageView) convertView.findViewById(getIdResource("iv_mailBase"));
			UnreadImageView unread = (UnreadImageView) convertView.findViewById(getIdResource("uiv_unread"));
			Bitmap bitmap = FileUtils.loadBitmap(item.getMailBoxKeyName(), contentDirPath);
			if (bitmap != null) {
				banner.setImageBitmap(bitmap);
			}
			unread.setImageDrawable(config.getDrawable("x02_01_unread"));
			// Both branches are needed because a recycled row may still carry the previous
			// character's badge animation.
			if (DatabaseManager.getInstance().hasUnreadAcquiredMailForCharacter(appBean.getAuthCode(), item.getCharacterId())) {
				unread.animateIn();
			} else {
				unread.stopFade();
			}
			// The row is sized at 308 by 70 units, the same as its banner.
			setViewLayout(layout, 308, 70, mailBoxRowPadding);
			// A fresh int[4] is all zeros, so the banner gets no padding.
			setViewLayout(banner, 308, 70, new int[4]);
			setViewLayout(unread, 14, 14, unreadBadgePadding);
			return convertView;
		}
	}
}
