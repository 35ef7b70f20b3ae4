/*
 * Shows the user's purchase history, fetched once from the server and merged with locally pending
 * purchases. onStart triggers a single POST whose JSON response handleHistoryResponse turns into
 * tab-separated rows (invitation code, order id, item name, date) in historyItems. refreshList
 * puts pending purchases and a "reflect" marker row at the top and may add a trailing "more"
 * marker. It then hands the rows to HistoryListAdapter, which renders marker rows as banners and
 * data rows as entries. A non-OK status or bad JSON shows a dialog whose button returns via
 * handleBack.
 */
package com.solrodex.sgp.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金履歴表示Activity
 */
public class SgpHistoryActivity extends SgpBaseActivity {
	/**
	 * Guards onStart so the history request is sent only once per activity instance, even though
	 * onStart runs again after each return to the foreground.
	 */
	private boolean historyRequested=false;
	private SgpBillingUtility billingUtility=null;

	/**
	 * Number of entries the server reports in total; refreshList compares it with the rows
	 * actually received to decide whether a "more" row is needed.
	 */
	private int totalCount=0;
	/**
	 * Tab-separated rows plus the literal marker strings "reflect" and "more"; it stays null until
	 * a response arrives, and refreshList creates it if still null.
	 */
	private ArrayList<String> historyItems=null;
	private String unreflectedCaption=null;
	private String reflectMessage=null;
	private String moreMessage=null;

	/**
	 * A status of 0 means a network failure; any other status becomes a server-error message whose
	 * code suffix is the status, with negatives reported as 500. A non-null message is shown as
	 * given.
	 */
	private void showError(final int statusCode,String message){
		if(billingUtility!=null){
			billingUtility.dispose();
		}
		if(message==null){
			if(statusCode==0){
				//通信異常
				message=activity.getString(R.string.SGP_MSG_ERR_NETWORK)+"\nCODE:SGPHA01";
			}else{
				//サーバーエラー
				int code=statusCode;
				if(code<0){
					code=500;
				}
				message=activity.getString(R.string.SGP_MSG_ERR_OTHER)+"\nCODE:SGPHA"+String.format(Locale.US,"%d",code);
			}
		}
		SgpUtility.showDialog(activity,new SgpUtility.onDialogFinishedListener(){
			@Override
			public void onButtonClicked(int buttonIndex) {
				handleBack();
			}
		},message);
	}

	/**
	 * A null response leaves resultValue at 0, so it is reported as a network error. A missing
	 * "status" member makes get throw JSONException, which lands in the catch with status -1.
	 */
	private void handleHistoryResponse(JSONObject response){
		try{
			boolean has=false;
			int resultValue=0;

			// Reset before parsing so a failed or 404 response cannot leave an old count that
			// would trigger a "more" row.
			totalCount=0;

			//レスポンスチェック
			if(response!=null){
				//メンバが存在するか
				has=response.has("status");
				//メンバを取得
				Object data = response.get("status");
				//値が取得できたか
				if (has && data!=null) {
					//値を格納
					resultValue=(Integer)data;
				}
			}
			// 200 fills the list from entry.list only when entry.count is positive. 404 is treated
			// as "no history" and gives an empty list. Every other status goes to the error
			// dialog.
			if(resultValue==200){
				//メンバが存在するか
				has=response.has("entry");
				//メンバを取得
				if (has) {
					JSONObject entry = (JSONObject)response.get("entry");

					has=entry.has("count");
					if(has){
						totalCount=entry.getInt("count");
					}

					if(totalCount>0){
						has=entry.has("list");

						if (has) {
							JSONArray list = (JSONArray)entry.get("list");
							if(list!=null){
								historyItems=new ArrayList<String>();
								for(int i=0;i<list.length();i++){
									JSONObject history=list.getJSONObject(i);
									// Field order here fixes the column indexes the adapter reads:
									// [0] invitation code, [1] order id, [2] item name, [3] date.
									String itemString=history.getString("invitation_code")+"\t"+history.getString("order_id")+"\t"+history.getString("item_name")+"\t"+history.getString("date");
									historyItems.add(itemString);
								}
							}
						}
					}
				}
				refreshList();
			}else if(resultValue==404){
				historyItems=new ArrayList<String>();
				refreshList();
			}else{

				showError(resultValue,null);			}
		}catch(JSONException e){
			showError(-1,e.getMessage());
		}
	}

	class DataComparator implements Comparator {
		@Override
		public int compare(Object o1,Object o2) {
			// Orders SkuDetails ascending by product id string.
			return ((SkuDetails)o1).getProductId().compareTo(((SkuDetails)o2).getProductId()); 		//昇順
		}
	}

	//履歴リスト表示
	private void refreshList(){
		SgpPfSender sender=new SgpPfSender(this);
		boolean moreButton=false;
		final ListView listView=(ListView)findViewById(R.id.sgpHistoryListView);
		LinearLayout progress=(LinearLayout)activity.findViewById(R.id.sgpHistoryProgress);
		progress.setVisibility(View.GONE);
		String[] entryArray=null;

		// Pending purchases are read even when the server returned nothing, so they still appear
		// when the history request failed.
		HashMap<String,String> map=sender.getPendingPurchases();
		if(historyItems==null){
			//サーバーから履歴情報が取得できなかった場合でも、
			//ローカルに情報がある場合もあるので、新しく作成する
			historyItems=new ArrayList<String>();
		}else{
			//すべて取得できたか確認
			if(totalCount>historyItems.size()){
				//すべて取得できなかった
				moreButton=true;
			}
		}
		// In mode 2, unless more server data exists, the list is padded to 10 rows with dummy
		// entries; 3 real rows get dummies numbered 4 to 10. moreButton is then forced on.
		if(config.getMode()==2 && moreButton==false){
			//すべて取得済みでない場合はダミーデータを表示する
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd日 HH:mm:ss",Locale.getDefault());
			for(int i=historyItems.size();i<10;i++){
				historyItems.add(appBean.getInvitationCode()+"\t"+"DummyOrderID:"+String.valueOf(i+1)+"\t"+"DummyItem(Debug)"+"\t"+simpleDateFormat.format(Calendar.getInstance().getTime())	);
			}
			moreButton=true;
		}
		//未反映課金が存在する場合、ここで表示
		if(map!=null && map.size()>0 ){
			// Inserted at index 0 before the loop, so each pending row added below at index 0 ends
			// up above the "reflect" banner; HashMap key order sets the order among pending rows.
			historyItems.add(0,"reflect");

			String value=null;
			ArrayList<SkuDetails> list=(ArrayList<SkuDetails>)appBean.getObject("SkuDetailsList");
			for(String key : map.keySet()){
				value=map.get(key);
				try {
					JSONObject json=new JSONObject(value);
					String itemString=value;
					// Without signatureItems the raw stored JSON string itself becomes the row
					// text.
					if(json.has("signatureItems")==true){
						JSONObject signatureItem=json.getJSONObject("signatureItems");

						String product=null;
						String invitationCode=null;
						if(json.has("invitationCode")){
							invitationCode=json.getString("invitationCode");
						}
						if(invitationCode==null){
							invitationCode="unknown";
						}
						String productItem="unknown";
						if(signatureItem.has("productId")){
							product=signatureItem.getString("productId");
							if(list!=null){
								for(int i=0;i<list.size();i++){
									if(list.get(i).getProductId().compareTo(product)==0){
										productItem=list.get(i).getTitle();
										// Keeps the SKU title only up to " (", so "Gem Pack (Some
										// App)" shows as "Gem Pack"; a title starting with " (" (p
										// == 0) is kept whole.
										int p=productItem.indexOf(" (");
										if(p>0){
											productItem=productItem.substring(0,p);
										}
										break;
									}
								}
							}
						}
						// The date column is left empty on purpose; split drops the trailing empty
						// field, so the adapter sees three fields and shows the unreflected
						// caption in alert colours.
						itemString=invitationCode+"\t"+signatureItem.getString("orderId")+"\t"+productItem+"\t";
					}
					historyItems.add(0,itemString);
				} catch (JSONException e) {
					// A pending entry that is not valid JSON is logged and left out of the list.
					e.printStackTrace();
				}
			}
		}else if(config.getMode()==2){
			//未反映アイテムダミーを表示
			historyItems.add(0,"reflect");
			// In mode 2 with no real pending purchases, a dummy pending row and banner are shown
			// so the layout can be checked.
			String itemString=appBean.getInvitationCode()+"\t"+"DummyOrderID"+"\t"+"DummyItem(Debug)"+"\t";
			historyItems.add(0,itemString);
		}

		if(moreButton){
			historyItems.add("more");
		}
		entryArray=historyItems.toArray(new String[0]);
		// A new adapter is built over an array snapshot, so later changes to historyItems do not
		// show until refreshList runs again.
		listView.setAdapter(new HistoryListAdapter<>(this,entryArray));
	}

	// リストアダプタ
	class HistoryListAdapter<T> extends BaseAdapter {
		class ViewHolder {
			TextView orderIdView;
			TextView itemNameView;
			TextView userView;
			TextView dateView;
		}

		private final T[] items;
		private final LayoutInflater inflater;

		public HistoryListAdapter(Context context,T[] items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public T getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored; the ViewHolder is
			// set as a tag but never read back here.
			View listView = inflater.inflate(R.layout.sgp_history_listview_layout,null);
			LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.sgpHistoryListLayout);
			String dataString=(String)getItem(position);
			String[] entry=null;
			if(dataString!=null){
				// Marker rows have no fields: only the order-id view stays visible, right-aligned,
				// and shows the reflect or more message.
				if(dataString.compareTo("reflect")==0 || dataString.compareTo("more")==0){
					//上下のボタン
					entry=null;
				}else{
					entry=dataString.split("\t");
				}
				ViewHolder holder = new ViewHolder();

				holder.orderIdView = (TextView)listView.findViewById(R.id.sgpHistoryOrderId);
				if(entry!=null ){
					holder.orderIdView.setText(entry[1]);
				}
				holder.itemNameView = (TextView)listView.findViewById(R.id.sgpHistoryItemName);
				if(entry==null ){
					holder.itemNameView.setVisibility(View.GONE);
				}else{
					holder.itemNameView.setText(entry[2]);
				}
				holder.userView = (TextView)listView.findViewById(R.id.sgpHistoryUser);
				if(entry==null ){
					holder.userView.setVisibility(View.GONE);
				}else{
					holder.userView.setText(entry[0]);
				}
				holder.dateView = (TextView)listView.findViewById(R.id.sgpHistoryDate);
				if(entry==null){
					if(dataString.compareTo("reflect")==0 ){
						holder.orderIdView.setText(reflectMessage);
						listLayout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
					}else if(dataString.compareTo("more")==0 ){
						holder.orderIdView.setText(moreMessage);
						holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
					}
					holder.orderIdView.setGravity(Gravity.RIGHT);

					holder.dateView.setVisibility(View.GONE);
				}else{
					String subMesage=unreflectedCaption;
					// A fourth non-empty field marks a server row. Its date is parsed as
					// device-local time and shifted by local minus Tokyo raw offset, so on a UTC
					// device 12:00:00 shows as 03:00:00. Raw offsets ignore daylight saving. A
					// parse failure leaves the calendar at the current time.
					if(entry.length> 3 && entry[3]!=null && entry[3].length()!=0){
						TimeZone timeZone=TimeZone.getTimeZone("Asia/Tokyo");
						int jstOffset=timeZone.getRawOffset();
						int localOffset=TimeZone.getDefault().getRawOffset();

						Calendar calendar=Calendar.getInstance();
						SimpleDateFormat simpleDateFormat;
						simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
						try {
							calendar.setTime(simpleDateFormat.parse(entry[3]));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						calendar.add(Calendar.MILLISECOND,localOffset-jstOffset);

						subMesage=simpleDateFormat.format(calendar.getTime());
					}else{
						// Rows without a date are pending purchases; they get the same dark-red
						// background as the reflect banner, with light text.
						listLayout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.WHITE);
						holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
						holder.userView.setTextColor(Color.WHITE);
						holder.dateView.setTextColor(Color.YELLOW);
					}
					holder.dateView.setText(subMesage);
				}
				listView.setTag(holder);

				//背景
				String imageName=config.getListImageName();
				listView.setBackgroundDrawable(config.loadDrawable(imageName));

				//何もしないダミーのクリックハンドラー
		        RelativeLayout base=(RelativeLayout) listView.findViewById(R.id.sgpHistoryListBase);
		        // An empty listener makes the row base consume taps so they don't fall through to
		        // the list.
		        base.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					}
				});
			}
			return listView;
		}
	}

	/**
	 * Posts the history request to the API base URL plus "get", with app id, key "history", market
	 * type "2" and terminal id; the reply is handled asynchronously in handleHistoryResponse. A
	 * JSONException while building the body is only logged, so no request is sent.
	 */
	public void showVersionDialog(){
		//Historyを取得
		try{
			String url=appBean.getServerInfo().getApiUrl()+"get";
			String appId=appBean.getServerInfo().getAppId();

			//URLに接続
			final SgpHttp http=new SgpHttp(activity);

			JSONObject json=new JSONObject();
			json.put("appId",appId);
			json.put("key","history");
			json.put("marketType","2");
			json.put("termId",appBean.getTermId());

			http.post(new SgpHttp.OnPostFinishedListener(){
				@Override
				public void onPostFinished(JSONObject response){
					handleHistoryResponse(response);
				}
			},url,json);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreateCompat(savedInstanceState, false);
		setContentView(R.layout.sgp_history_activity_layout);
		setupTitleBar();

		TextView view=(TextView)findViewById(R.id.sgpHistoryTitle);
		view.setText(getString(R.string.SGP_TITLE_HISTORY));

		String imageName=config.getTitleImageName();
		if(imageName!=null && imageName.length()>0){
			// Title background is scaled to full screen width and to the text size plus vertical
			// padding as height.
			int height=(int)(view.getTextSize()+view.getPaddingTop()+view.getPaddingBottom());
			view.setBackgroundDrawable(SgpUtility.resizeDrawable(activity,config.loadDrawable(imageName),SgpUtility.getScreenWidth(activity),height));
		}

		//キャンセルボタン
		ImageButton button=(ImageButton)findViewById(R.id.sgpHistoryButtonCancel);
		imageName=config.getCancelButtonImageName();
		if(imageName!=null && imageName.length()>0){
			Drawable drawable=config.loadDrawable(imageName);
			button.setImageDrawable(drawable);
			//ボタンの大きさを画面の高さに合わせる
			float scale;
			float targetHeight;
			float targetWidth;
			// Cancel button height is 8% of screen height and the width keeps the image's aspect
			// ratio: 1920 px gives 153, and a 100x50 image scales by 3.06 to 306 wide.
			targetHeight=(int)(SgpUtility.getScreenHeight(activity)*0.08);
			scale=targetHeight/drawable.getIntrinsicHeight();
			targetWidth=drawable.getIntrinsicWidth()*scale;
			button.getLayoutParams().height=(int)(targetHeight);
			button.getLayoutParams().width=(int)(targetWidth);
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			button.invalidate();
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		// These strings must be loaded before rows render; that holds because the history request
		// is only started in onStart, after onCreate.
		unreflectedCaption=getString(R.string.SGP_CAPTION_UNREFLECTED);
		reflectMessage=getString(R.string.SGP_MSG_INFO_REFLECT);
		moreMessage=getString(R.string.SGP_MSG_INFO_HISTORY_MORE);
	}

	@Override
	public void onDestroy(){
		// Releases the billing helper if one was created, then drops the reference.
		if(billingUtility!=null){
			billingUtility.dispose();
		}
		billingUtility=null;
		super.onDestroy();
	}

	@Override
	protected void onStart(){
		super.onStart();

		//履歴を取得
		if(historyRequested==false){
			historyRequested=true;

			//メイン処理
			showVersionDialog();
		}
	}
}
