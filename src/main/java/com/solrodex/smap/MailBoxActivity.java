package com.solrodex.smap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.MailItem;

import java.util.ArrayList;

public class MailBoxActivity extends BaseActivity {
	
	private ListView mailList;
	ArrayList<MailItem> mailItems;
	
	private  final static int[] mailBaseMargins = {0,6,6,0};
	private  final static int[] openCloseMargins = {6,6,0,0};
	private  final static int[] categoryMarkMargins = {15,7,0,7};
	private  final static int[] subjectMargins = {22,0,0,0};
	private  final static int[] senderMargins = {3,0,0,0};
	private  final static int[] receiveTimeMargins = {3,0,0,0};
	
	
	private ArrayList<MailItem> showContinueDialog(String characterId){
		
		ArrayList<MailItem> mailList = null;	
		mailList = DatabaseManager.getInstance().getAcquisitionMailList(appBean.getAuthCode(), characterId);
		
		return mailList;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(resourceHelper.getLayoutId("mail_box_activity_layout"));
		setupHeaderBackMypage("page_title_mail_box", null);

		mailList = (ListView)findViewById(resourceHelper.getResourceId("lv_mailList", "id"));
		mailItems = showContinueDialog(getIntent().getStringExtra("characterId"));
		mailList.setAdapter(new MailListAdapter(this,mailItems));
		
		mailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				MailItem mailItem = mailItems.get(position);
				final Intent mailDetail = new Intent(getApplication(), MailDetailActivity.class);
				mailDetail.putExtra("characterId", mailItem.getSender());
				// The detail screen looks the mail up by this "mailId" extra, so it must carry the
				// image key name.
				mailDetail.putExtra("mailId", mailItem.getImageKeyName());
				// This replaces the intent of this screen. From here on, onResume reads
				// "characterId" from this intent, so a later reload uses the sender as the
				// character id.
				setIntent(mailDetail);
				// A tap while a download is running is ignored. It is not queued.
				if (!isDownloading) {
					isDownloading = true;
					
					new ScenarioDownloadApi(activity, new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
						public void onDownloadFinished(int resultCode, String storagePath, String thumbPath) {
							isDownloading = false;
							// The detail screen opens only when the download returns a path.
							// Otherwise the list stays on screen with no further action.
							if (storagePath != null) {
								mailDetail.putExtra("filePath", storagePath);
								startActivity(mailDetail);
							}
						}
					}).download(mailItem.getSubject());
				}

			}
		});
		
		mailList.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
		
	}
	
	/**
	 * Static, so the flag is shared by every instance of this screen. It lets only one scenario
	 * download run at a time, and the download callback always clears it.
	 */
	static boolean isDownloading=false;

	class MailListAdapter extends BaseAdapter{
		
		private ArrayList<MailItem> mailItems;
		private Context context;
		
		public MailListAdapter(Context context,ArrayList<MailItem> mailItems){
			this.context = context;
			this.mailItems = mailItems;
		}
		public int getCount(){
			return mailItems.size();
		}

		/**
		 * The click handler reads the list by position, so item and id are never used.
		 */
		public Object getItem(int position){
			return null;
		}

		public long getItemId(int position){
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ImageView mailOpenClose;
			ImageView mailBase;
			ImageView categoryMark;
			TextView senderName;
			TextView receiveTime;
			TextView mailSubject;

			// Drawables, sizes and margins are set only when a row is inflated. A recycled row
			// keeps them, so only the views filled per row are looked up again.
			if (convertView == null) {

				LayoutInflater inflate = LayoutInflater.from(context);
				convertView = inflate.inflate(resourceHelper.getLayoutId("mail_box_listview_layout"), null);

				mailOpenClose = (ImageView)convertView.findViewById(resourceHelper.getResourceId("iv_mailOpenClose", "id"));
				mailBase = (ImageView)convertView.findViewById(resourceHelper.getResourceId("iv_mailBase", "id"));
				senderName = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_senderName", "id"));
				receiveTime = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_receiveTime", "id"));
				mailSubject = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_mailSubject", "id"));
				categoryMark =(ImageView)convertView.findViewById(resourceHelper.getResourceId("iv_categoryMark", "id"));

				mailOpenClose.setImageDrawable(resourceHelper.getDrawable("x04_15_e_close"));
				mailBase.setImageDrawable(resourceHelper.getDrawable("x04_15_extra_list"));
				categoryMark.setImageDrawable(resourceHelper.getDrawable("x00_00_category_mark"));
				
				setViewLayout(mailOpenClose, 56, 56, openCloseMargins);
				setViewLayout(mailBase, 252, 56, mailBaseMargins);
				// Zero margins here. The category mark's real margins are applied just below.
				setViewLayout(categoryMark, 14, 14, new int[4]);

				setViewMargins(categoryMark, categoryMarkMargins);
				setViewMargins(senderName, senderMargins);
				setViewMargins(receiveTime, receiveTimeMargins);
				setViewMargins(mailSubject, subjectMargins);

			} else {

				mailOpenClose = (ImageView)convertView.findViewById(resourceHelper.getResourceId("iv_mailOpenClose", "id"));
				mailBase = (ImageView)convertView.findViewById(resourceHelper.getResourceId("iv_mailBase", "id"));
				senderName = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_senderName", "id"));
				receiveTime = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_receiveTime", "id"));
				mailSubject = (TextView)convertView.findViewById(resourceHelper.getResourceId("tv_mailSubject", "id"));

			}

			MailItem mailItem = mailItems.get(position);
			senderName.setText(mailItem.getDetailUrl());
			receiveTime.setText(mailItem.formatReceivedTime());
			mailSubject.setText(mailItem.getTitle());
			
			senderName.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(10));
			receiveTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(10));
			mailSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(10));
			
			int mailColor = getColorResource("mail_color");
			senderName.setTextColor(mailColor);
			receiveTime.setTextColor(mailColor);
			mailSubject.setTextColor(mailColor);
			
			// Both branches are needed because a recycled row keeps the visibility of the row it
			// last showed.
			if (!isMailSendToEnabled()) {
				senderName.setVisibility(View.GONE);
			}else {
				senderName.setVisibility(View.VISIBLE);
			}
			
			
			// Priority 1 shows the open icon and 0 the closed one. Any other value keeps the icon
			// of the recycled row.
			if (1 == mailItem.getPriority()) {

				mailOpenClose.setImageDrawable(resourceHelper.getDrawable("x04_15_e_open"));

			} else if(mailItem.getPriority()==0) {

				mailOpenClose.setImageDrawable(resourceHelper.getDrawable("x04_15_e_close"));

			}
			
			return convertView;
		}
	}
	
	@Override
	public void onResume(){
		
		super.onResume();
		// The first child is null until the list has laid out rows, so the reload runs only when
		// rows exist. The first visible position and its pixel offset are saved first and restored
		// after the new adapter is set, so the scroll position survives.
		if(mailList.getChildAt(0) != null){
			int position = mailList.getFirstVisiblePosition();
			int offset = mailList.getChildAt(0).getTop();
			mailItems = showContinueDialog(getIntent().getStringExtra("characterId"));
			mailList.setAdapter(new MailListAdapter(this,mailItems));
			mailList.setSelectionFromTop(position, offset);
		}
	}

}
