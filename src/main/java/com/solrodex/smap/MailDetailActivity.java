/*
 * Shows one mail in detail. onCreate loads the mail record for the current auth code and marks it
 * read. It then opens the scenario database at the intent's file path, which fills in the item and
 * may supply an image bitmap. An empty note selects picture mode, where only the image is shown at
 * full screen width. Otherwise the header labels and body text are filled in, and the text and
 * frame layouts are hidden. A delayed message 1 then lets the handler build a tiled background
 * frame sized to the measured text block. The handler, mailItem and isMailPicture are shared
 * between onCreate, the handler and the focus callback.
 */
package com.solrodex.smap;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.SgpUtility.onDialogFinishedListener;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * メール詳細
 * </pre>
 */
public class MailDetailActivity extends BaseActivity {
	
	/**
	 * Set in onCreate from whether the note is empty, and read again by the handler to choose
	 * between hiding the frame and building it.
	 */
	boolean isMailPicture = false;

	/**
	 * Message 1 is posted with a 100 ms delay so layout_text has been measured before
	 * buildBaseFrame reads its height.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Other message codes are ignored. This branch can run several times, from
			// recycleBitmap and from each focus gain, so the frame is rebuilt each time.
			if(msg.what ==1){
				LinearLayout layoutText = (LinearLayout)findViewById(getIdResource("layout_text"));
				LinearLayout layoutBase = (LinearLayout)findViewById(getIdResource("layout_base"));
				if(isMailPicture){
					layoutText.setVisibility(View.GONE);
					layoutBase.setVisibility(View.GONE);
				}else{
					buildBaseFrame(layoutText, layoutBase);
					layoutText.setVisibility(View.VISIBLE);
					layoutBase.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	MailItem mailItem;
	
	/**
	 * Returns 2/320 of the screen width, rounded. For example, a width of 1080 gives 1080*2/320 =
	 * 6.75, plus 0.5 is 7.25, so 7 px. It is used as the gap between a label's icon and its text.
	 */
	private int setupHeader(){

		float r = SgpUtility.getScreenWidth(getApplicationContext())*1; 
		return (int) (r*2/320 + 0.5);
	}
	
	/**
	 * Height the view's drawable would take when scaled to displayWidth with its aspect ratio
	 * kept. For example, an intrinsic size of 200x50 at width 1000 gives a ratio of 5, so the
	 * result is 250. The view must already hold a drawable.
	 */
	private int getScaledHeight(ImageView imageview,int displayWidth){
		float ratio = 1.0f*displayWidth/imageview.getDrawable().getIntrinsicWidth();
		return (int)(imageview.getDrawable().getIntrinsicHeight() * ratio) ;
	}
	
	/**
	 * Scales the drawable so its height is scaleHeight and its width keeps the aspect ratio. For
	 * example, a 40x20 icon at height 30 gets a factor of 1.5 and a width of 60. Bounds must be
	 * set here because setCompoundDrawables uses the bounds the drawable already has.
	 */
	private Drawable loadScaledDrawable(String icon,int scaleHeight)
	{
		Drawable d = resourceHelper.getDrawable(icon);

		float height = 1f*scaleHeight/d.getIntrinsicHeight();
		float width  = height * (d.getIntrinsicWidth());

		d.setBounds(0, 0,(int) width,scaleHeight);
		return d;
	}
	
	/**
	 * Fills the body text, then appends the optional bitmap in a new ImageView below it. Both
	 * layouts are made INVISIBLE rather than GONE so they still get measured, and then the frame
	 * build is scheduled.
	 */
	private void recycleBitmap(Bitmap bitmap){
		TextView tvMailText = (TextView)findViewById(getIdResource("tv_mailText"));
		tvMailText.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(30));
		tvMailText.setText(mailItem.getNote());
		tvMailText.setTextColor(getColorResource("mail_color"));
		
		if(bitmap != null){
			LinearLayout layoutText = (LinearLayout)findViewById(getIdResource("layout_text"));
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(null);
			iv.setImageBitmap(bitmap);
			layoutText.addView(iv);
			// Image width is the screen width minus twice the 1/25 text margin, minus 10. For 1080
			// this is 1080 - 43*2 - 10 = 984.
			int width = SgpUtility.getScreenWidth(activity) - 
					(int)(1.0f*SgpUtility.getScreenWidth(activity)/25f)*2 - 10;
			setImageLayout(iv, iv.getDrawable(), width, new Integer[]{5,5,5,5});
		}
		
		LinearLayout layoutText = (LinearLayout)findViewById(getIdResource("layout_text"));
		LinearLayout layoutBase = (LinearLayout)findViewById(getIdResource("layout_base"));
		
		layoutText.setVisibility(View.INVISIBLE);
		layoutBase.setVisibility(View.INVISIBLE);
		if(handler != null){
			handler.sendEmptyMessageDelayed(1, 100);
		}
	}
	
	/**
	 * Builds the background as top piece a and bottom piece c, then inserts middle b pieces until
	 * the pieces' scaled height reaches the text block's height. The cast assumes layout_text sits
	 * in a RelativeLayout.
	 */
	private void buildBaseFrame(LinearLayout layoutText,LinearLayout layoutBase){

		// Clearing first keeps repeated handler runs from stacking old pieces.
		layoutBase.removeAllViews();
		setLayoutMargins(layoutBase, new Integer[]{(int)(1.0f*SgpUtility.getScreenWidth(activity)/35f),
				(int)(1.0f*SgpUtility.getScreenWidth(activity)/35f),
				(int)(1.0f*SgpUtility.getScreenWidth(activity)/35f),
				(int)(1.0f*SgpUtility.getScreenWidth(activity)/35f)});
		
		// The margin is 1/35 of the width on each side. For 1080 this gives 30 (truncated from
		// 30.86), so the pieces are 1020 wide.
		int imageLayoutWidth = SgpUtility.getScreenWidth(activity) - (int)(1.0f*SgpUtility.getScreenWidth(activity)/35f)*2;
		
		ImageView iv1 = new ImageView(this);
		ImageView iv2 = new ImageView(this);
		
		iv1.setImageDrawable(resourceHelper.getDrawable("x04_16_extra_base_a"));
		iv2.setImageDrawable(resourceHelper.getDrawable("x04_16_extra_base_c"));
		setImageLayout(iv1, iv1.getDrawable(), imageLayoutWidth, new Integer[]{0,0,0,0});
		setImageLayout(iv2, iv2.getDrawable(), imageLayoutWidth, new Integer[]{0,0,0,0});
		iv1.setScaleType(ScaleType.FIT_XY);
		iv2.setScaleType(ScaleType.FIT_XY);
		layoutBase.addView(iv1);
		layoutBase.addView(iv2);
		
		int vHeight = getScaledHeight(iv1, imageLayoutWidth);
		vHeight += getScaledHeight(iv2, imageLayoutWidth);
		
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) layoutText.getLayoutParams();
		// The target is the text height plus its vertical margins plus 30, so topMargin changes
		// made in onWindowFocusChanged also enlarge the frame.
		int tTargetHeight = layoutText.getHeight() +
				layoutParams1.topMargin + layoutParams1.bottomMargin + 30;
		
		// For example, with a and c at 100 each, a target of 530 and b at 150, the total goes 200,
		// 350, 500, 650, so three b pieces are added.
		while(vHeight < tTargetHeight){
			ImageView view = new ImageView(this);
			view.setImageDrawable(resourceHelper.getDrawable("x04_16_extra_base_b"));
			setImageLayout(view, view.getDrawable(), imageLayoutWidth, new Integer[]{0,0,0,0});
			view.setScaleType(ScaleType.FIT_XY);
			// Inserting at index 1 keeps a first and c last, whatever number of b pieces is added.
			layoutBase.addView(view,1);
			vHeight += getScaledHeight(view, imageLayoutWidth);
		}
	}
	
	/**
	 * Margins are given in left, top, right, bottom order. A null layout is ignored.
	 */
	private void setLayoutMargins(LinearLayout linearLayout, Integer[] margins) {

		if (linearLayout != null) {
			try {
				RelativeLayout.LayoutParams layoutParams = 
						(RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
				layoutParams.setMargins(
						margins[0], margins[1], margins[2], margins[3]);
				linearLayout.setLayoutParams(layoutParams);

			} catch (ClassCastException e) {
				// RelativeLayout以外の親の場合はマージンを変更しない
			}
		}
	}
	
	/**
	 * Loads the mail for the current auth code and mail id. A priority of 0 counts as unread here,
	 * and the image key name is passed with the read update.
	 */
	private MailItem showContinueDialog(String mailId){

		MailItem mailItem = null;
		DatabaseManager db = DatabaseManager.getInstance();
		mailItem = db.getMail(appBean.getAuthCode(), mailId);
		// 未読の場合は既読に更新する
		if(mailItem.getPriority() == 0){
			db.markMailRead(mailItem.getMailId(), mailItem.getImageKeyName());
		}
		return mailItem;

	}
	
	/**
	 * The scenario database is used as a single instance, so any open one is released before the
	 * one at filePath is opened. mailItem must already be loaded, because fillMailItem takes it
	 * and replaces the field. The bitmap stays null when the image URL is null or empty.
	 */
	private Bitmap buildContinueView(String filePath){

		if(DatabaseScenarioManager.getInstance()!=null){
			DatabaseScenarioManager.getInstance().release();
		}
		
		DatabaseScenarioManager.initWithPath(activity,filePath);
		
		Bitmap bitmap = null;
		mailItem = DatabaseScenarioManager.getInstance().fillMailItem(mailItem);

		if(mailItem.getImageUrl() != null && !"".equals(mailItem.getImageUrl())) {
			bitmap = DatabaseScenarioManager.getInstance().loadScaledBitmap(mailItem.getImageUrl(),1);
		}
		return bitmap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(resourceHelper.getLayoutId("mail_detail_activity_layout"));
		setupHeaderBackDelete("page_title_mail_detail", null);

		// Order matters here: the mail must be loaded before buildContinueView fills it and before
		// the note is checked.
		mailItem = showContinueDialog(getIntent().getStringExtra("mailId"));
		Bitmap bitmap = buildContinueView(getIntent().getStringExtra("filePath"));
		// StringUtils.isEmpty is true for both null and "", so a missing note also selects picture
		// mode.
		isMailPicture = StringUtils.isEmpty(mailItem.getNote());
		resourceHelper.logDebug(className, "isMailPicture : "+isMailPicture);
		LinearLayout layoutText = (LinearLayout)findViewById(getIdResource("layout_text"));
		LinearLayout layoutBase = (LinearLayout)findViewById(getIdResource("layout_base"));
		ImageView mailImg = (ImageView)findViewById(getIdResource("iv_mailImg"));
		
		// In picture mode the text and frame stay hidden. The image spans the full screen width,
		// or is hidden when no bitmap was loaded.
		if(isMailPicture){
			layoutText.setVisibility(View.GONE);
			layoutBase.setVisibility(View.GONE);
			if(bitmap!=null){
				mailImg.setVisibility(View.VISIBLE);
				mailImg.setImageBitmap(bitmap);
				setImageLayout(mailImg, mailImg.getDrawable(), 
						SgpUtility.getScreenWidth(activity), new Integer[]{0,0,0,0});
			}else
				mailImg.setVisibility(View.GONE);
		}else{
			mailImg.setVisibility(View.GONE);
			layoutText.setVisibility(View.VISIBLE);
			layoutBase.setVisibility(View.VISIBLE);
			// Each text margin is 1/25 of the screen width, for example 43 for 1080. This matches
			// the width used for the image in recycleBitmap.
			setLayoutMargins(layoutText, new Integer[]{
					(int)(1.0f*SgpUtility.getScreenWidth(activity)/25f),
					(int)(1.0f*SgpUtility.getScreenWidth(activity)/25f),
					(int)(1.0f*SgpUtility.getScreenWidth(activity)/25f),
					(int)(1.0f*SgpUtility.getScreenWidth(activity)/25f)});
			
			int mailColor = getColorResource("mail_color");
			TextView tvFromLabel 	= (TextView)findViewById(getIdResource("tv_fromLabel"));
			TextView tvReciveData 	= (TextView)findViewById(getIdResource("tv_reciveDataLabel"));
			TextView tvToLabel 		= (TextView)findViewById(getIdResource("tv_toLabel"));
			TextView tvSubjectLabel = (TextView)findViewById(getIdResource("tv_subjectLabel"));
			
			ImageView ivFromUnderLine = (ImageView)findViewById(getIdResource("iv_fromUnderLine"));
			ImageView ivToUnderLine   = (ImageView)findViewById(getIdResource("iv_toUnderLine"));
			ImageView ivSubjectUnderLine  = (ImageView)findViewById(getIdResource("iv_subjectUnderLine"));
			ImageView ivReciveDateUnderLine  = (ImageView)findViewById(getIdResource("iv_reciveDataUnderLine"));

			// When enabled, the FROM line shows the mail's detail URL and the TO line shows the
			// option's first name. Otherwise both lines are hidden and their underline margins are
			// zeroed so no gap remains.
			if (isMailSendToEnabled()) {
				tvFromLabel.setVisibility(View.VISIBLE);
				tvToLabel.setVisibility(View.VISIBLE);
				ivFromUnderLine.setVisibility(View.VISIBLE);
				ivToUnderLine.setVisibility(View.VISIBLE);
				
				tvFromLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(25));
				tvToLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(25));
				tvFromLabel.setText(String.format("FROM : %s",mailItem.getDetailUrl()));
				tvToLabel.setText(String.format("TO : %s", Option.getInstance().getFirstName()));

				// The icon height equals the text size in pixels, so the marker matches the
				// label's text.
				tvFromLabel.setCompoundDrawables(loadScaledDrawable("x00_00_category_mark",
						(int)tvFromLabel.getTextSize()),null
						, null, null);
				tvToLabel.setCompoundDrawables(loadScaledDrawable("x00_00_category_mark",
						(int)tvToLabel.getTextSize()),null
						, null, null);

				tvFromLabel.setGravity(Gravity.CENTER_VERTICAL);
				tvToLabel.setGravity(Gravity.CENTER_VERTICAL);
				tvFromLabel.setCompoundDrawablePadding(setupHeader());
				tvToLabel.setCompoundDrawablePadding(setupHeader());

				tvFromLabel.setTextColor(mailColor);
				tvToLabel.setTextColor(mailColor);
				ivFromUnderLine.setImageDrawable(resourceHelper.getDrawable("x04_16_line"));
				ivToUnderLine.setImageDrawable(resourceHelper.getDrawable("x04_16_line"));
			}else{
				tvFromLabel.setVisibility(View.GONE);
				tvToLabel.setVisibility(View.GONE);
				MarginLayoutParams lp = (MarginLayoutParams) ivFromUnderLine.getLayoutParams();
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				MarginLayoutParams lpo = (MarginLayoutParams) ivToUnderLine.getLayoutParams();
				lpo.topMargin = 0;
				lpo.bottomMargin = 0;
			}

			tvSubjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(25));
			tvReciveData.setTextSize(TypedValue.COMPLEX_UNIT_PX,calculateTextSize(25));
			tvSubjectLabel.setText(String.format("SUBJECT : %s", mailItem.getTitle()));
			tvReciveData.setText(String.format("DATE : %s", mailItem.formatReceivedTime()));
			
			tvSubjectLabel.setCompoundDrawables(loadScaledDrawable("x00_00_category_mark",
					(int)tvSubjectLabel.getTextSize()),null
					, null, null);
			tvReciveData.setCompoundDrawables(loadScaledDrawable("x00_00_category_mark",
					(int)tvReciveData.getTextSize()),null
					, null, null);
			
			tvSubjectLabel.setGravity(Gravity.CENTER_VERTICAL);
			tvReciveData.setGravity(Gravity.CENTER_VERTICAL);
			tvSubjectLabel.setCompoundDrawablePadding(setupHeader());
			tvReciveData.setCompoundDrawablePadding(setupHeader());
			
			tvSubjectLabel.setTextColor(mailColor);
			tvReciveData.setTextColor(mailColor);
			
			ivSubjectUnderLine.setImageDrawable(resourceHelper.getDrawable("x04_16_line"));
			ivReciveDateUnderLine.setImageDrawable(resourceHelper.getDrawable("x04_16_line"));

			// Called last so the body is filled and the frame build is scheduled only after all
			// labels are sized.
			recycleBitmap(bitmap);
		}
	}
	
	/**
	 * Only the positive button marks the mail deleted and closes the screen; any other button
	 * leaves everything unchanged.
	 */
	public void onDelete(View view) {
		SgpUtility.showConfirmDialog(this, new onDialogFinishedListener() {
			
			@Override
			public void onButtonClicked(int buttonTag) {
				if(buttonTag==DialogInterface.BUTTON_POSITIVE){
					DatabaseManager.getInstance().markMailDeleted(mailItem);
					finish();
				}
			}
		}, resourceHelper.getString("dialog_msg_mail_delete"));
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field makes the null checks in recycleBitmap and onWindowFocusChanged skip
		// posting after destruction.
		handler = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			
			LinearLayout l = (LinearLayout)findViewById(getIdResource("layout_text"));
			ImageView ivFromUnderLine = (ImageView)findViewById(getIdResource("iv_fromUnderLine"));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) l.getLayoutParams();
			// Sets the text block's top margin to the screen width minus the underline's measured
			// width, which is known only once the window has focus. The frame is then rebuilt so
			// the taller target height is taken into account.
			lp.topMargin = SgpUtility.getScreenWidth(activity) - ivFromUnderLine.getWidth();
			
			if(handler != null){
				handler.sendEmptyMessageDelayed(1, 100);
			}
		}
	}
}
