/*
 * Builds an Android screen that lists purchasable coin items and the user's coin balance, and
 * starts purchases. onCreate chooses one of two layouts depending on whether a billing face image
 * is configured, styles the title, the back button and, in that layout, the face, message and
 * notes. On the first onStart an optional caution dialog runs, then showVersionDialog creates and
 * initialises SgpBillingUtility. loadProductList and loadBalance fetch data, and the balance
 * callback calls showBillingList, which feeds a sorted array to BillingListAdapter.
 * billingUtility, balance and layoutMode are shared by all these callbacks, and any failure goes
 * through showError, which disposes the utility and leaves the screen through handleBack.
 */
package com.solrodex.sgp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.SgpUtility.onDialogFinishedListener;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpBillingUtility.BuyItemListener;
import com.solrodex.sgp.billing.SgpBillingUtility.GetBalanceListener;
import com.solrodex.sgp.billing.SgpBillingUtility.GetProductListListener;
import com.solrodex.sgp.billing.SgpBillingUtility.InitListener;
import com.solrodex.sgp.billing.SgpBillingUtility.SkuRecord;
import com.solrodex.sgp.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SgpBillingActivity extends SgpBaseActivity {

	/**
	 * Each margin array holds left, top, right, bottom in the order setMargins takes them, in
	 * units of a 640-wide design that SgpUtility.scaleWidth converts before use.
	 */
	private static final int[] faceMargins = { 20, 20, 20, 30 }; // フェイス画像の余白

	private static final int[] charMessageMargins = { 0, 20, 0, 0 }; // caption_billing_char_messageの余白

	private static final int[] attentionMargins = { 20, 20, 20, 0 }; // caption_billing_notes(1,2,3)の余白

	private static final int[] cancelButtonMargins = { 0, 20, 0, 20 }; // 戻るボタンの余白

	/**
	 * Set on the first onStart so the caution dialog and billing setup run only once, not on every
	 * return to the foreground.
	 */
	private boolean started = false;

	/**
	 * Stays null until showVersionDialog runs, and is nulled again by showError and onDestroy;
	 * showVersionDialog and loadBalance both test it for null before using it.
	 */
	SgpBillingUtility billingUtility = null;

	/**
	 * onCreate sets this to -1 as it finishes, meaning not fetched yet; showBillingList shows a
	 * balance only when it is 0 or more. On the init result -2 path the list is drawn with -1, so
	 * no balance appears.
	 */
	int balance = 0;

	/**
	 * Becomes 2 when DRAWABLE_BILLING_FACE is set, else stays 0; it picks the layout file, the
	 * base onCreate variant, and whether the balance is appended to the character message (2) or
	 * added as a list row (0).
	 */
	private int layoutMode = 0;

    /**
     * A non-null mes is shown as is. Otherwise errCode 0 gives the network message with SGPBA01,
     * and any other code gives the generic message with the code appended, negatives replaced by
     * 500. For example, 3 shows CODE:SGPBA3 and -1 shows CODE:SGPBA500. The utility is disposed
     * first, and the dialog button leaves via handleBack.
     */
    private void showError(int errCode,String mes) {
		if (null != billingUtility) {
			billingUtility.dispose();
		}
		billingUtility = null;

		String errmsg = null;

		if( null != mes ){
			errmsg = mes;
		}else{
			if (0 == errCode) {
				// オフライン
				errmsg = activity.getString(R.string.SGP_MSG_ERR_NETWORK);
				errmsg += "\nCODE:SGPBA01";
			} else {
				// その他エラー
				if (0 > errCode) {
					//ライブラリが想定外のエラーコードをかえしてきた場合、表示用にエラーコードを作り出す
					errCode = 500;
				}
				errmsg = activity.getString(R.string.SGP_MSG_ERR_OTHER);
				errmsg += "\nCODE:SGPBA" + String.format(Locale.US, "%d", errCode);
			}
			
		}

		SgpUtility.showDialog(activity,
				new onDialogFinishedListener() {

					@Override
					public void onButtonClicked(int btnType) {
						handleBack();
					}
		}, errmsg);
    }

    /**
     * Returns at once if a utility already exists, so a second call cannot start init twice. Init
     * result 200 goes on to loadProductList; -2 with an enabled billing option skips the fetches
     * and draws the list directly; anything else is an error.
     */
    final void showVersionDialog() {
		if (null != billingUtility) {
			// すでにインスタンス化済み
			return;
		}

		billingUtility = new SgpBillingUtility(this);
		if( null == billingUtility ){
			//billingLibrary インスタンス化エラー
			showError(-1, null);
			return;
		}

		// BillingUtilityを初期化
		billingUtility.init(new InitListener() {

            @Override
            public void onInitFinished(int res, String errMsg) {
                // 初期化結果
                switch (res) {
                case 200:
                    // 販売リストを受け取りに行く
                    loadProductList();
                    break;
                default:
                    // With result -2 and an enabled billing option, the list is built from
                    // whatever getSkuDetailsList holds. The balance is still -1 here, so no
                    // balance is shown.
                    if (res == -2 &&
                        appBean.getBillingOption() != null &&
                        appBean.getBillingOption().isEnabled()) {
                        showBillingList();
                    } else {
                        // エラー
                        showError(res,errMsg);
                    }
                    break;
                }
            }

        });

    }

    /**
     * Requests the product list, and its callback only reacts to failures; a 200 result draws
     * nothing itself, because the list is drawn from the balance callback.
     */
    final void loadProductList() {

	// 商品リストを受け取りに行く
	billingUtility.getProductList(new GetProductListListener() {

	    @Override
	    public void onGetProductListFinished(int res,String errMsg) {
		switch( res ){
		case 200:
		    break;
		default:
		    // エラー
		    showError(res,errMsg);
		    break;
		} 
	    }
	});
	// Runs right after getProductList is issued, not from its callback, so both requests are
	// outstanding together.
	loadBalance();
    }
    
    /**
     * The null check matters because a failed product-list callback may already have called
     * showError, which nulls billingUtility. A balance of 200 is stored before showBillingList
     * reads it.
     */
    private void loadBalance(){
	if( null !=  billingUtility ){
	    billingUtility.getBalance( new GetBalanceListener() {

		@Override
		public void onGetBalanceFinished(int res,int balance_) {
		    switch(res){
		    case 200:
			balance = balance_;
			showBillingList();
			break;
		    default:
			// エラー
			showError(res, null);
			break;
		    }
		    
		}
	    });
	}
    }

	/**
	 * Builds the row array from the utility's SKU details plus an optional balance entry, sorts it
	 * by product id, hides the progress view and installs a new adapter. With no SKU list and no
	 * balance, the array stays empty and the list shows no rows.
	 */
	final void showBillingList() {
		if (null != billingUtility) {
			
			ListView listView = (ListView)findViewById(R.id.sgpBillingListView);
			
			ArrayList<SkuDetails> skuList = billingUtility.getSkuDetailsList();
			// ArrayListはそのままsetAdapterに渡せないので、配列に変換して渡す
            SkuDetails[] dataArray = new SkuDetails[0];
            // 残高取得済みの場合、残高を表示する
            if( balance >= 0 )
            {
                switch(layoutMode){
                case 2:
                    // Mode 2 shows the balance by appending it to the character message, which
                    // onCreate ended with two newlines, so it appears after a blank line.
                    String str = String.format(Locale.US,activity.getString(R.string.SGP_CAPTION_BALANCE_COIN),
                        balance,config.getValue("COIN_UNIT"));
                    TextView tv = (TextView)findViewById(R.id.sgpBillingCharMessage);
                    tv.setText(tv.getText()+str);
                   break;
               default:
                   if( null == skuList )
                   {
                       skuList = new ArrayList<SkuDetails>();
                   }
                   // In the default layout the balance becomes an extra row whose type is
                   // "balance", which getView draws with the balance design. Its price argument
                   // carries the balance as text.
                   skuList.add(new SkuDetails("balance","balance","balance",String.valueOf(balance),null,null));
                   break;
                }
            }
			if( null != listView && null != skuList ) {
                dataArray = new SkuDetails[skuList.size()];
                for (int i=0; i<skuList.size(); i++) {
                    dataArray[i] = skuList.get(i);
                }
				//昇順にソートする
				Arrays.sort(dataArray, new DataComparator());

			}
			//進行表示を消す
			LinearLayout progress = (LinearLayout)activity.findViewById(R.id.sgpBillingProgress);
			progress.setVisibility(View.GONE);

			listView.setAdapter( new BillingListAdapter<SkuDetails>(this,dataArray) );
		}
	}
	
	/**
	 * Compares by product id with String.compareTo, which is case-sensitive, so "Z…" sorts before
	 * "a…". The raw Comparator casts both arguments to SkuDetails.
	 */
	class DataComparator implements Comparator {
		
		@Override
		public int compare(Object arg0, Object arg1) {
			SkuDetails obj0 = (SkuDetails)arg0;
			SkuDetails obj1 = (SkuDetails)arg1;
			
			String obj0productid = obj0.getProductId();
			String obj1productid = obj1.getProductId();

				return obj0productid.compareTo(obj1productid);
		}
    }
	
	//-------------------------
	//       BillingListAdapter
	//-------------------------
	class BillingListAdapter<T> extends BaseAdapter {
        /**
         * Holds the sorted array exactly as passed; getCount is its length and getItemId is simply
         * the position.
         */
        private final LayoutInflater inflater;
        private final T[] items;
        public BillingListAdapter(Context context, T[] _items){
            this.inflater = LayoutInflater.from(context);
            items = _items;
        }

        @Override public int    getCount()             {return items.length;}
        @Override public T      getItem(int position)  {return items[position];}
        @Override public long   getItemId(int position){return position;}

        /**
         * A fresh row is inflated on every call and convertView is not used, so each row is set up
         * from scratch. The ViewHolder is only stored as a tag.
         */
        @Override 
        public View getView(int position, View convertView, ViewGroup parent){
        	
        	int listType = 0;
        	ViewHolder holder = null;

        	View listView = inflater.inflate(R.layout.sgp_billing_listview_layout, null);
        	// An empty map stands in for a missing record map, so every product lookup returns
        	// null and product rows stay as plainly inflated layouts.
        	HashMap<String,SkuRecord> recordMap = billingUtility.getSkuRecords();
			if( null == recordMap ){
				recordMap = new HashMap<String,SkuRecord>();
			}
			SkuDetails item = (SkuDetails)getItem(position);
			if( null != item) {

				//リストタイプを設定
				if( item.getType().compareTo("balance") == 0 ){
					//残高用デザイン
					listType = 1;
					holder = new ViewHolder();
					
					holder.icon = (ImageView) listView.findViewById(R.id.sgpBillingIcon);
					holder.icon.setVisibility(View.GONE);
					
					holder.buyButton =  (Button) listView.findViewById(R.id.sgpBillingBtn);
					holder.buyButton.setVisibility(View.GONE);
					
					holder.itemText = (TextView) listView.findViewById(R.id.sgpBillingItem);
					holder.itemText.setText(String.format(Locale.US,activity.getString(R.string.SGP_CAPTION_BALANCE_COIN),
							balance,config.getValue("COIN_UNIT")));
					// Height is scaled from 50 on a 960-high design and text size from 28 on a
					// 640-wide design, so the row grows with the screen.
					holder.itemText.setHeight(SgpUtility.scaleHeight(activity, 960, 50));
					holder.itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX,SgpUtility.scaleToScreenWidth(activity,640,28));
                    // An empty or missing POSSESS_POINT_TEXT_COLOR falls back to opaque white; a
                    // configured value must be a string Color.parseColor accepts.
                    String text_color = config.getValue("POSSESS_POINT_TEXT_COLOR");
                    if( null != text_color && text_color.length() > 0) {
                        holder.itemText.setTextColor(Color.parseColor(text_color));
                    } else {
                        holder.itemText.setTextColor(Color.parseColor("#ffffffff"));
                    }
                    holder.itemText.setGravity(Gravity.CENTER);

					holder.subItemText = (TextView) listView.findViewById(R.id.sgpBillingSubItem);
					holder.subItemText.setVisibility(View.GONE);

				}
				else{
					//アイテム購入用デザイン
					final SkuRecord record = recordMap.get(item.getProductId());
					// A product with no SkuRecord leaves holder null, so that row gets no tag, no
					// background and no base click listener.
					if( null != record ){
						holder = new ViewHolder();

						//アイコン表示
						holder.icon = (ImageView) listView.findViewById(R.id.sgpBillingIcon);
						String path = config.getBillingIcon();
						if( null != path && path.length() > 0) {
							Drawable drawable;
							drawable = config.loadDrawable(path);
							holder.icon.setImageDrawable(drawable);
						}
						
						//購入ボタン
						holder.buyButton =  (Button) listView.findViewById(R.id.sgpBillingBtn);
						
						//ボタン設定
						String buyTextColor = config.getBillingButtonTextColor();
						if( null != buyTextColor && buyTextColor.length() > 0) {
							holder.buyButton.setTextColor(Color.parseColor(buyTextColor));
						}
						String buyBackground = config.getBillingButtonBackground();
						if(  null != buyBackground && buyBackground.length() > 0) {
							Drawable drawable;
							drawable = config.loadDrawable(buyBackground);
							holder.buyButton.setBackgroundDrawable(drawable);
							holder.buyButton.invalidate();
						}
						// Status 0 means the item can be sold: the button shows the price and
						// starts a purchase. Any other status hides the button, and later code
						// shows the in-preparation caption.
						if( record.status == 0 ){
							holder.buyButton.setText(item.getPrice());
							holder.buyButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick( View v ){
									// An already purchased item is refused through showError(1),
									// which shows the generic message with CODE:SGPBA1, disposes
									// the utility and leaves the screen.
									if( record.purchased ){
										// 購入済みの場合はエラーダイアログを表示
										showError(1, null);
									}
									else{
										//購入要求
										billingUtility.buyItem(new BuyItemListener(){
											@Override
											public void onBuyItemFinished(int res, String errMsg) {
												// 0 reuses the network error path (SGPBA01) and 1, a
												// user cancel, leaves the screen as it is. Other
												// codes show errMsg, or the generic message with
												// SGPBA02, then go back; this path does not dispose
												// billingUtility itself.
												switch( res ){
												case 0:
													showError(0, null);
													break;
												case 1:
													//キャンセルのため、なにもしない
													break;
												default:
													//エラー処理
													String title = null;
													if( null == errMsg){
														title = activity.getString(R.string.SGP_MSG_ERR_OTHER);
														title += "\nCODE:SGPBA02";
													}
													else{
														title = errMsg;
													}
													SgpUtility.showDialog(activity, new onDialogFinishedListener() {
														@Override
														public void onButtonClicked(int arg0) {
															handleBack();
														}
													}, title);
													break;
												}
											}
										}, item.getProductId());
									}
								}
							});
						}
						else{
							//準備中状態は非表示にする
							holder.buyButton.setVisibility(View.GONE);
						}
						
						//サブアイテム(商品名)設定
						//サブアイテム表示
						holder.subItemText = (TextView) listView.findViewById(R.id.sgpBillingSubItem);
						// The title is cut before its first "(" only when that is not at index 0.
						// For example, "100 Coins (Game)" becomes "100 Coins " with its trailing
						// space kept, while "(x)" and titles with no bracket stay unchanged.
						String titleText = item.getTitle();
						int bracketSP = titleText.indexOf("(");
						if( bracketSP > 0 ){
							titleText = titleText.substring(0,bracketSP);
						}
						holder.subItemText.setText(titleText);
						
						//アイテム名、付与コイン数設定
						holder.itemText = (TextView) listView.findViewById(R.id.sgpBillingItem);
						// A purchased sellable item shows its description; an unpurchased one
						// shows the coins it grants, formatted from record.coin and COIN_UNIT.
						if( record.status == 0 ){
							//購入済みでなければアイテムの説明ではなく付与できるポイントを表示する
							if( record.purchased ){
								holder.itemText.setText(item.getDescription());
							}
							else{
								String coinStr = activity.getString(R.string.SGP_CAPTION_GRANT_COIN);
								String coinUnit = config.getValue("COIN_UNIT");
								holder.itemText.setText(String.format(Locale.US,coinStr,record.coin,coinUnit));
							}
						}
						else{
							//準備中表示にする
							holder.itemText.setText(activity.getString(R.string.SGP_CAPTION_IN_PREPARATION));
						}
					}
				}
				//holderがnullの場合、設定しない
				if( null != holder ){
					listView.setTag(holder);
					// Product rows (type 0) use the configured list background drawable; balance
					// rows (type 1) use POSSESS_POINT_BACKGROUND_COLOR or a dark default.
					switch(listType){
						case 0:
							String path = config.getBillingListBackground();
							listView.setBackgroundDrawable(config.loadDrawable(path));
							break;
						case 1:
							String color = config.getValue("POSSESS_POINT_BACKGROUND_COLOR");
							if( null != color && color.length() > 0 ){
								listView.setBackgroundColor(Color.parseColor(color));
								break;
							}else{
								//デフォルト背景色を設定
								listView.setBackgroundColor(Color.parseColor("#ff482500"));
								break;
							}
						default:
							break;
					}
					
					//RelativeLayoutに空のクリックリスナを登録
					RelativeLayout baseLayout = (RelativeLayout) listView.findViewById(R.id.sgpBillingListBase);
					// Registering a listener makes the row base clickable, so taps on the row go
					// to this empty handler instead of being passed on as list item clicks.
					baseLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							//何もしない
						}
					});
				}
			}
			return listView;
        }
        
        class ViewHolder {
        	ImageView	icon;
        	Button		buyButton;
        	TextView	itemText;
        	TextView	subItemText;
        }
    }

	/**
	 * The billing utility gets the result first; the base class gets it when no utility exists or
	 * the utility reports it did not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		logInfo("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (null == billingUtility || !billingUtility.handleActivityResult(requestCode, resultCode, data)) {
			// IABUtil で処理できない場合、親のActivityResultに投げる。
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			logInfo("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * The layout mode is chosen before any base onCreate runs, so config is read through
	 * SgpConfig.getInstance(this). Mode 2 uses plain super.onCreate with the billing2 layout;
	 * otherwise onCreateCompat(bundle, false) with the standard layout and a title bar.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
	    String face_path = SgpConfig.getInstance(this).getValue("DRAWABLE_BILLING_FACE");
	    if( null != face_path && face_path.length() > 0 ) {
		layoutMode = 2;
	    }

	    switch( layoutMode ){
	    case 2:
		super.onCreate(bundle);
		setContentView(R.layout.sgp_billing2_activity_layout);
		break;
	    default:
		super.onCreateCompat(bundle,false);
		setContentView(R.layout.sgp_billing_activity_layout);
		setupTitleBar();
		break;
	    }
	    //タイトルテキスト設定
	    TextView title = (TextView) findViewById(R.id.sgpBillingTitle);
	    title.setText(config.getBillingTitle());

	    //タイトルフォントサイズ設定
	    title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
		SgpUtility.scaleToScreenWidth(activity, 640, 26));
	    
	    //タイトルテキストカラー設定
	    String txtColor = config.getValue("BILLING_TITLE_COLOR");
	    if( null != txtColor && txtColor.length() > 0) {
		title.setTextColor(Color.parseColor(txtColor));
	    }
	    
	    //タイトル背景を設定
            String path = config.getBillingTitleBackground();
            // The title background is resized to the full screen width and to 63 of a 960-high
            // design before it is set.
            if( null != path && path.length() > 0) {
		Drawable drawable = 
		    SgpUtility.resizeDrawable(activity,
                        config.loadDrawable(path),
                        SgpUtility.getScreenWidth(activity),
			SgpUtility.scaleHeight(activity,960,63));
		title.setBackgroundDrawable(drawable);
            }

	    //戻るボタン
	    final ImageButton cancelButton = (ImageButton)findViewById(R.id.sgpBillingButtonCancel);
	    String cancelButtonPath = config.getBillingCancelButton();
	    if( null != cancelButtonPath && cancelButtonPath.length() > 0 ){
		// Both sides of the back button image use scaleWidth from 267 by 71 on a 640 base, so its
		// aspect ratio holds on any screen; the layout params are then set to the same size.
		int _width = SgpUtility.scaleWidth(activity,640,267);
		int _height = SgpUtility.scaleWidth(activity,640,71);
		Drawable _drawable = 
		    SgpUtility.resizeDrawable(activity,
			config.loadDrawable(cancelButtonPath), _width, _height);
		cancelButton.setImageDrawable(_drawable);
		cancelButton.getLayoutParams().height =
		    SgpUtility.scaleWidth(activity,640,71);
		cancelButton.getLayoutParams().width =
		    SgpUtility.scaleWidth(activity,640,267);
		cancelButton.setScaleType(ScaleType.FIT_CENTER);
		((ViewGroup.MarginLayoutParams)cancelButton.getLayoutParams()).setMargins(
		    SgpUtility.scaleWidth(this, 640, cancelButtonMargins[0]),
		    SgpUtility.scaleWidth(this, 640, cancelButtonMargins[1]),
		    SgpUtility.scaleWidth(this, 640, cancelButtonMargins[2]),
		    SgpUtility.scaleWidth(this, 640, cancelButtonMargins[3]));
		cancelButton.invalidate();
	    }
	    // The back button always gets the handleBack listener, whether or not a custom image is
	    // configured.
	    cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleBack();
            }

	    });

		//モードレイアウトごとに個別処理
		switch( layoutMode ){
			case 2:
				{
					//フェイス画像を設定
					String drawable_path = config.getValue("DRAWABLE_BILLING_FACE");
					// The face image is sized 200 by 180 on the 640 design, both through
					// scaleWidth so the image keeps its proportions.
					int width = SgpUtility.scaleWidth(activity,640,200);
					int height = SgpUtility.scaleWidth(activity,640,180);
					Drawable drawable = SgpUtility.resizeDrawable(activity,config.loadDrawable(drawable_path),width,height);
					ImageView image = (ImageView)findViewById(R.id.sgpBillingImageFace);
					image.setImageDrawable(drawable);
					((ViewGroup.MarginLayoutParams)image.getLayoutParams()).setMargins(
							SgpUtility.scaleWidth(this, 640, faceMargins[0]), 
							SgpUtility.scaleWidth(this, 640, faceMargins[1]), 
							SgpUtility.scaleWidth(this, 640, faceMargins[2]), 
							SgpUtility.scaleWidth(this, 640, faceMargins[3]));

					//caption_billing_char_messageテキスト取得し設定
					drawable_path = config.getValue("CAPTION_BILLING_CHAR_MESSAGE" );
					TextView text = (TextView)findViewById(R.id.sgpBillingCharMessage);
					//末尾に改行をいれる
					drawable_path += "\n\n";
					text.setText(drawable_path);
					((ViewGroup.MarginLayoutParams)text.getLayoutParams()).setMargins(
							SgpUtility.scaleWidth(this, 640, charMessageMargins[0]), 
							SgpUtility.scaleWidth(this, 640, charMessageMargins[1]), 
							SgpUtility.scaleWidth(this, 640, charMessageMargins[2]), 
							SgpUtility.scaleWidth(this, 640, charMessageMargins[3]));

					//テキストカラー設定
					String _color = config.getValue("TEXT_COLOR_BILLING_CHAR_MESSAGE");
					if( null != _color && _color.length() > 0){
						text.setTextColor(Color.parseColor(_color));
					}
					
					//ライン画像を設定
					drawable_path = config.getValue("DRAWABLE_BILLING_LINE");
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					Drawable _drawable = config.loadDrawable(drawable_path);
					ImageView _image = (ImageView)findViewById(R.id.sgpBillingLine);
					_image.setImageDrawable(_drawable);

					//注意書き(1～3)テキスト取得し設定
					String _text1 = config.getValue("SGP_CAPTION_BILLING_NOTES1");
					// The three note strings are joined with a blank line between each into the
					// single attention text view.
					_text1 += "\n\n";
					String _text2 = config.getValue("SGP_CAPTION_BILLING_NOTES2");
					_text1 += _text2;
					_text1 += "\n\n";
					_text2 = config.getValue("SGP_CAPTION_BILLING_NOTES3");
					_text1 += _text2;
					text = (TextView)findViewById(R.id.sgpBillingAttention);
					text.setText(_text1);
					((ViewGroup.MarginLayoutParams)text.getLayoutParams()).setMargins(
							SgpUtility.scaleWidth(this, 640, attentionMargins[0]),
							SgpUtility.scaleWidth(this, 640, attentionMargins[1]),
							SgpUtility.scaleWidth(this, 640, attentionMargins[2]),
							SgpUtility.scaleWidth(this, 640, attentionMargins[3]));

					//テキストカラー設定
					_color = config.getValue("TEXT_COLOR_BILLING_NOTES");
					if( null != _color && _color.length() > 0){
						text.setTextColor(Color.parseColor(_color));
					}
				}
				break;
			default:
				break;
		}

		//残高未取得を示す
		balance = -1;
	}

	/**
	 * Disposing here releases the billing utility when the screen closes; showError may already
	 * have done so and nulled it, hence the null check.
	 */
	@Override
	public void onDestroy() {
		if (null != billingUtility) {
			billingUtility.dispose();
		}
		billingUtility = null;
		super.onDestroy();
	}


    // 初回のonStartのみ処理する
    @Override
    protected void onStart() {
        // started is checked after super.onStart, so the flow below runs once per activity
        // instance.
        super.onStart();


        if ( started == false) {
            started = true;

            // When a caution is required, billing setup waits for the dialog's button. If
            // BILLING_CAUTION_MSG is null, neither the dialog nor showVersionDialog runs, so the
            // progress view is never hidden.
            if ( config.isBillingCautionRequired()) {

            // 課金注意メッセージを表示する。
            // タイトル、メッセージのテキストを取得
            String appTitle = config.getValue("BILLING_CAUTION_TITLE");
            String appMsg = config.getValue("BILLING_CAUTION_MSG");

            if (null != appMsg) {
                SgpUtility.showDialogWithTitle(activity,
                    new onDialogFinishedListener() {
			@Override
			public void onButtonClicked(int arg0) {
			    showVersionDialog();
                        }
                    },
                appMsg, appTitle);
                }

            } else {
                showVersionDialog();
            }
        }
    }

}
