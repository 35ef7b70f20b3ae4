/*
 * Shows a screen with two image buttons, one for the privacy policy and one for the terms of use.
 * Each button gets its image and its layout from resource names. Each button is then sized to 308
 * by 37 through setViewLayout with its own margin array. A tap on either button starts that
 * button's own activity with a plain intent.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class PoliciesActivity extends BaseActivity  {
	/**
	 * Margin values handed to setViewLayout for the terms button. The privacy array differs only
	 * in its second entry, 10 instead of 6.
	 */
	public static final int termsButtonMargins[]   = {6, 6, 6, 0};
    public static final int privacyButtonMargins[] = {6, 10, 6, 0};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面生成
        setContentView(ResourceHelper.getLayoutResource("policies_activity_layout"));
        // タイトルバー設定
        setupHeaderBackMypage("page_title_policy", null);
        // Privacy Policy
        ImageView privacyButton= (ImageView) findViewById(getIdResource("iv_privavyBtn"));
        privacyButton.setImageDrawable(ResourceHelper.getDrawableResource("x04_11_btn_privacy"));
        // Both buttons share the same 308 by 37 size, so only the margin array sets them apart.
        setViewLayout(privacyButton, 308, 37, privacyButtonMargins);
        privacyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				// The intent carries no extras, so PrivacyPolicyActivity chooses its own content.
				Intent intent = new Intent(PoliciesActivity.this.getApplication(), PrivacyPolicyActivity.class);
	            startActivity(intent);
            }
        });
        
		// Terms Of Use
		ImageView termsButton = (ImageView)findViewById(getIdResource("iv_termsOfUseBtn"));
		termsButton.setImageDrawable(ResourceHelper.getDrawableResource("x04_11_btn_term"));
		setViewLayout(termsButton, 308, 37, termsButtonMargins);
		termsButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// The intent here also carries no extras, matching the privacy button.
		    	Intent intent = new Intent(PoliciesActivity.this.getApplication(), TermsOfUseActivity.class);
                startActivity(intent);
		    }
		});
	}
}
