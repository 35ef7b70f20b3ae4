/*
 * Shows a mail notice with two buttons: one opens MailBoxActivity after closing this screen and
 * StartActivity, and the other just closes this screen. The background is an asset image named by
 * a string resource when one loads; otherwise a text message is shown over a default image. The
 * button images are decoded from assets. The back key's release is sent to confirmExit instead of
 * normal handling.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.scenario.StartActivity;

import java.io.IOException;

/**
 * メールが届いたことを伝える画面を生成する。
 */
public class YouHaveGotMailActivity extends BaseActivity {

	/**
	 * Returns null when the resource string is null or empty, and also when opening or reading the
	 * asset throws. That way onCreate's single null check covers every failure.
	 */
	public Drawable setupHeader() {
		// you_got_mail_img で指定された画像をassetsから読み込む。未指定の場合はnullを返す。
		String path = resourceHelper.getStringResource("you_got_mail_img");
        if(path == null || path.length() == 0) {
        	return null;
        }
		// とってきたpathから画像をよびこむ。
		try {
			return Drawable.createFromStream(this.getResources().getAssets().open(path), "");
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//trueの場合、キーの処理を終了し、子へキーイベントを送信しない。
		boolean ret = false;
		// Only the release of the back key goes to confirmExit, and the method then returns false
		// without passing that event to the superclass. The back press-down and all other keys go
		// through the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_UP)) {
			confirmExit();
		}else{
			ret = super.dispatchKeyEvent(event);
		}
		//falseの場合、このメソッドの実装で処理を行わない場合、
		// Android フレームワークで更に発展させる必要があるキーイベント。
		return ret;
	}

	/**
	 * Decodes a bitmap from the given asset path. An IOException leaves the result null, and
	 * onCreate sets whatever comes back straight onto the button.
	 */
	public Bitmap showContinueDialog(String path) {
		Bitmap bitmapContinueButton = null;
		try {
			bitmapContinueButton = BitmapFactory.decodeStream(getResources().getAssets().open(path));
		} catch (IOException e) {
			
		}
		return bitmapContinueButton;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(resourceHelper.getLayoutId("you_have_got_mail_activity_layout"));
	    TextView getMailMessageText = (TextView)findViewById(getIdResource("tv_getMailMessageText"));
	  	ImageView mailBkImage = (ImageView)findViewById(getIdResource("iv_mailBkImage"));
		
		Drawable drawable = this.setupHeader();
		if (drawable == null) {
			getMailMessageText.setVisibility(View.VISIBLE);
			getMailMessageText.setText(resourceHelper.getStringResource("you_have_got_mail_message"));
			getMailMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(20));
			getMailMessageText.setTextColor(getColorResource("site_color"));
			mailBkImage.setImageDrawable(resourceHelper.getDrawable("x02_01_base"));
		} else {
			getMailMessageText.setVisibility(View.GONE);
			mailBkImage.setImageDrawable(drawable);
		}
	    

	    //メールボックスへボタン
		ImageView buttonGoto = (ImageView) findViewById(getIdResource("iv_gotoMailBoxBtn"));
		// Both buttons are sized from the drawable just set, using half the screen width, for
		// example 540 on a 1080-pixel-wide screen.
		buttonGoto.setImageBitmap(null);
	    Bitmap bitmapGoto = showContinueDialog("commons/x00_01_btn_mail_goto.png");
		buttonGoto.setImageBitmap(bitmapGoto);
		// ボタン横幅画面合わせ
		setImageLayout(
				buttonGoto,
				buttonGoto.getDrawable(),
				SgpUtility.getScreenWidth(this) / 2,
				new Integer[]{5,0,5,5}); 
		buttonGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// モード移行
				Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
				// The characterId extra is forwarded unchanged from this screen's own intent.
				intent.putExtra("characterId", getIntent().getStringExtra("characterId"));
				// 画面さきに起動MailBoxActivityへ切り替えるので、事前にStartActivityを破棄する。
				StartActivity startActovoty = (StartActivity)StartActivity.setupHeader();
				startActovoty.finish();
				// finish() does not end this method, so startActivity below still runs after both
				// screens have been asked to close.
				finish();
				startActivity(intent);
			}
		});
	    //あとで読むボタン
		ImageView buttonidl = (ImageView) findViewById(getIdResource("iv_skipMailBoxBtn"));
		buttonidl.setImageBitmap(null);
		Bitmap bitmapContinueButtonidl = showContinueDialog("commons/x00_01_btn_mail_skip.png");
		buttonidl.setImageBitmap(bitmapContinueButtonidl);
		// ボタン横幅画面合わせ
		setImageLayout(
				buttonidl,
				buttonidl.getDrawable(),
				SgpUtility.getScreenWidth(this) / 2,
				new Integer[]{5,30,5,5}); 
		buttonidl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 画面を閉じる
				YouHaveGotMailActivity.this.finish();
				// Called right after finish so that closing uses the in_down and out_down
				// animations instead of the default transition.
				overridePendingTransition(resourceHelper.getResourceId("in_down", "anim"), resourceHelper.getResourceId("out_down", "anim"));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
