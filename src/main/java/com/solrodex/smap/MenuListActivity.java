/*
 * Builds the menu from three parallel arrays, wiring each button's image, size and target screen.
 * All taps go through one shared listener that reads the target class from the button's tag. The
 * back key asks to confirm exit instead of leaving.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * メニュー一覧画面を生成する。
 */
public class MenuListActivity extends BaseActivity {
	/** メニューボタンのmargin */
	private static final int[] buttonMargins = {6, 6, 6, 0};

	/** メニューボタンのID */
	private static final String[] buttonIds = {
		"iv_openingMovie", "iv_quickStartGuide", "iv_settings", "iv_friendBonus", "iv_faq", "iv_policies"};

	/** メニューボタンの画像 */
	private static final String[] buttonImages = {
		"x04_01_btn_movie", "x04_01_btn_guide", "x04_01_btn_setting", "x04_01_btn_friendbonus", "x04_01_btn_faq", "x04_01_btn_policy"};

	/** メニューボタンの遷移先 */
	private static final Class<?>[] screens = {
		OpeningMovieActivity.class, StartupGuideListActivity.class, SettingsActivity.class,
		InviteActivity.class, FaqListActivity.class, PoliciesActivity.class};

	/** クリックイベント. */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the target class set in onCreate, so one listener serves all six buttons.
			Class<?> screen = (Class<?>) v.getTag();
			Intent intent = new Intent(getApplication(), screen);
			if (screen == OpeningMovieActivity.class) {
				// オープニングムービーの再生(再生後はメニューへ戻る)
				intent.putExtra("request_code", 1);
			}
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(config.getLayoutId("menu_activity_layout"));
		setupHeaderBackMypage("page_title_menu", null);

		// Index i pairs buttonIds, buttonImages and screens, so the three arrays must keep the
		// same order and length. A shorter image or screen array would throw here.
		for (int i = 0; i < buttonIds.length; i++) {
			ImageView button = (ImageView) findViewById(getIdResource(buttonIds[i]));
			button.setImageDrawable(config.getDrawable(buttonImages[i]));
			// Each button is 308 by 37 units with the shared margins.
			setViewLayout(button, 308, 37, buttonMargins);
			button.setTag(screens[i]);
			button.setOnClickListener(clickListener);
		}
		LinearLayout menu = (LinearLayout) findViewById(getIdResource("ll_menu"));
		menu.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// BACKキーはアプリ終了の確認(終了時はマイページを経由する)
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			confirmExit();
			// Returning false without calling super keeps the release of BACK from running the
			// default back handling; the press still passes through.
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
