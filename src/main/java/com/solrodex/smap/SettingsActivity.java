/*
 * Builds the settings screen from image views and two text fields, and binds its buttons to the
 * shared Option singleton. onCreate resolves the five choice-button ids, lays out the titles and
 * name fields, and attaches one click listener to all five choice buttons. It then draws both
 * button groups from the current options. A click stores the new choice in Option first and only
 * then redraws its group, because the redraw methods read the selection back from Option rather
 * than from the clicked view. The change button checks the typed names and saves them through
 * Option.setFullName only when every check passes.
 */
package com.solrodex.smap;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.SoundManagerUtils;

/**
 * 設定画面を生成する。
 */
public class SettingsActivity extends BaseActivity {
	/** タイトル行のpadding */
	private static final int[] titlePadding = {6, 10, 6, 15};

	/** 変更ボタンのpadding */
	private static final int[] changeButtonPadding = {85, 15, 85, 10};
	
	// MARK: Controls
	private ImageView normalSpeedButton;
	private ImageView fastSpeedButton;
	private ImageView instantSpeedButton;
	
	private ImageView bgmOnButton;
	private ImageView bgmOffButton;
	
	/** ボタンID. */
	int normalButtonId;
	int fastButtonId;
	int fullButtonId;	
	int bgmOnButtonId;
	int bgmOffButtonId;

	/** クリックイベント. */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Option opts = Option.getInstance();
			int id = v.getId();
			
			if (id == normalButtonId) {
				if (opts.getScrollSpeed() != Option.ScrollSpeed.Normal) {
					Option.getInstance().setScrollSpeed(Option.ScrollSpeed.Normal);
					setupBackButton();
				}
			} else if (id == fastButtonId) {
				if (opts.getScrollSpeed() != Option.ScrollSpeed.Fast) {
					Option.getInstance().setScrollSpeed(Option.ScrollSpeed.Fast);
					setupBackButton();
				}
			} else if (id == fullButtonId) {
				if (opts.getScrollSpeed() != Option.ScrollSpeed.Batch) {
					Option.getInstance().setScrollSpeed(Option.ScrollSpeed.Batch);
					setupBackButton();
				}
			} else if (id == bgmOnButtonId) {
				if (opts.getBgm() != Option.Bgm.On) {
					Option.getInstance().setBgm(Option.Bgm.On);
					setupDeleteButton();
					SoundManagerUtils.getInstance().onPause(activity);
				}
			} else if (id == bgmOffButtonId) {
				if (opts.getBgm() != Option.Bgm.Off) {
					Option.getInstance().setBgm(Option.Bgm.Off);
					setupDeleteButton();
					SoundManagerUtils.getInstance().startPauseHandler(activity);
				}
			}
		}
	};

	/**
	 * スクロール速度ボタンの表示を更新する
	 */
	final void setupBackButton() {
		// Redraws the three scroll-speed buttons from the stored speed: the selected one gets its
		// "_on" image and the other two get "_off". Every case then sizes all three with a quarter
		// of the screen width, for example 270 on a 1080-pixel-wide screen, and the {0, 5, 0, 5}
		// array. setImageLayout is given the drawable just set through getDrawable, so it must run
		// after setImageResource. Any other speed value leaves the images as they are.
		Option.ScrollSpeed sp = Option.getInstance().getScrollSpeed();
		switch (sp) {		
		case Normal:
			normalSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_normal_on", "drawable"));
			fastSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_fast_off", "drawable"));
			instantSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_instant_off", "drawable"));
			
			// 画像サイズを指定する
			setImageLayout(normalSpeedButton, normalSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(fastSpeedButton, fastSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(instantSpeedButton, instantSpeedButton.getDrawable(), 
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			break;
		case Fast:
			normalSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_normal_off", "drawable"));
			fastSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_fast_on", "drawable"));
			instantSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_instant_off", "drawable"));
			
			// 画像サイズを指定する
			setImageLayout(normalSpeedButton, normalSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(fastSpeedButton, fastSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(instantSpeedButton, instantSpeedButton.getDrawable(), 
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			break;
		case Batch:
			normalSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_normal_off", "drawable"));
			fastSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_fast_off", "drawable"));
			instantSpeedButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_instant_on", "drawable"));
			
			// 画像サイズを指定する
			setImageLayout(normalSpeedButton, normalSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(fastSpeedButton, fastSpeedButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(instantSpeedButton, instantSpeedButton.getDrawable(), 
					SgpUtility.getScreenWidth(activity) / 4,
					new Integer[]{0, 5, 0, 5});
			break;
		default:
			break;
		}
	}
	
	/**
	 * BGMボタンの表示を更新する
	 */
	final void setupDeleteButton() {
		// Follows the same pattern for the two BGM buttons, keyed on the stored Bgm value, but
		// sizes each with a third of the screen width, for example 360 on a 1080-pixel-wide
		// screen. A value other than On or Off leaves both images unchanged.
		Option.Bgm bgmStatus = Option.getInstance().getBgm();

		switch (bgmStatus) {
		case On:
			bgmOnButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_on_on", "drawable"));
			bgmOffButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_off_off", "drawable"));
			
			// 画像サイズを指定する
			setImageLayout(bgmOnButton, bgmOnButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 3,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(bgmOffButton, bgmOffButton.getDrawable(),
					SgpUtility.getScreenWidth(activity)  / 3,
					new Integer[]{0, 5, 0, 5});
			break;
		case Off:
			bgmOnButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_on_off", "drawable"));
			bgmOffButton.setImageResource(resourceHelper.getResourceId("x04_05_btn_off_on", "drawable"));
			
			// 画像サイズを指定する
			setImageLayout(bgmOnButton, bgmOnButton.getDrawable(),
					SgpUtility.getScreenWidth(activity) / 3,
					new Integer[]{0, 5, 0, 5});
			setImageLayout(bgmOffButton, bgmOffButton.getDrawable(), 
					SgpUtility.getScreenWidth(activity) / 3,
					new Integer[]{0, 5, 0, 5});
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ID生成
		normalButtonId = resourceHelper.getResourceId("iv_nomalBtn", "id");
		fastButtonId = resourceHelper.getResourceId("iv_fastBtn", "id");
		fullButtonId = resourceHelper.getResourceId("iv_fullBtn", "id");
		bgmOnButtonId = resourceHelper.getResourceId("iv_onBtn", "id");
		bgmOffButtonId = resourceHelper.getResourceId("iv_offBtn", "id");
		
		// Viewを指定
		setContentView(resourceHelper.getLayoutId("settings_activity_layout"));
		
		// ヘッダを設定
		String textKey = "page_title_setting";
		setupHeaderBackMypage(textKey, null);

		// ソフトキーボードを初期表示しない
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// SPEEDタイトル
		ImageView speedTitleView = (ImageView)findViewById(getIdResource("iv_speedTitle"));
		speedTitleView.setImageDrawable(resourceHelper.getDrawable("x04_05_text_00"));
		setViewLayout(speedTitleView, 308, 14, titlePadding);
		
		// ライン画像
		ImageView lineView = (ImageView)findViewById(getIdResource("iv_line1"));
		lineView.setImageDrawable(resourceHelper.getDrawable("x02_01_line"));
		
		// BGMタイトル
		ImageView bgmTitleView = (ImageView)findViewById(getIdResource("iv_bgmTitle"));
		bgmTitleView.setImageDrawable(resourceHelper.getDrawable("x04_05_text_01"));
		setViewLayout(bgmTitleView, 308, 14, titlePadding);
		
		// Looks up the five choice buttons with the ids resolved above, which are the same values
		// the click listener compares against. Each cast assumes the layout declares these as
		// ImageViews.
		normalSpeedButton = (ImageView)findViewById(normalButtonId);
		fastSpeedButton = (ImageView)findViewById(fastButtonId);
		instantSpeedButton = (ImageView)findViewById(fullButtonId);
		
		bgmOnButton = (ImageView)findViewById(bgmOnButtonId);
		bgmOffButton = (ImageView)findViewById(bgmOffButtonId);
		
		// All five share clickListener, so which branch runs depends only on the view id.
		normalSpeedButton.setOnClickListener(clickListener);
		fastSpeedButton.setOnClickListener(clickListener);
		instantSpeedButton.setOnClickListener(clickListener);
		
		bgmOnButton.setOnClickListener(clickListener);
		bgmOffButton.setOnClickListener(clickListener);
			
		// アカウント連携欄を非表示
		LinearLayout layoutLinkYourAccounts = (LinearLayout)findViewById(resourceHelper.getResourceId("layout_linkYourAccounts", "id"));
		layoutLinkYourAccounts.setVisibility(View.GONE);
		
		// 他アカウント利用欄を非表示
		LinearLayout layoutUseOtherAccount = (LinearLayout)findViewById(resourceHelper.getResourceId("layout_useOtherAccount", "id"));
		layoutUseOtherAccount.setVisibility(View.GONE);
		
		// 線表示
		ImageView lineView2 = (ImageView)findViewById(getIdResource("iv_line2"));
		lineView2.setImageDrawable(resourceHelper.getDrawable("x02_01_line"));
		
		// ネームタイトル
		ImageView nameTitleView = (ImageView)findViewById(getIdResource("iv_nameTitle"));
		nameTitleView.setImageDrawable(resourceHelper.getDrawable("x04_05_text_02"));
		setViewLayout(nameTitleView, 308, 14, titlePadding);
		
		// ファーストネーム背景画像
		ImageView firstNameView = (ImageView)findViewById(getIdResource("iv_firstName"));
		firstNameView.setImageDrawable(resourceHelper.getDrawable("x01_09_first_name"));
		// Both name background images are sized to the screen width minus 24, for example 1056 on
		// a 1080-pixel-wide screen. The last-name image gets a larger top value (15 against 10).
		setImageLayout(firstNameView, firstNameView.getDrawable(),
				SgpUtility.getScreenWidth(activity) - 24,
				new Integer[]{0, 10, 0, 0});
		
		// ラストネーム背景画像
		ImageView lastNameView = (ImageView)findViewById(getIdResource("iv_lastName"));
		lastNameView.setImageDrawable(resourceHelper.getDrawable("x01_09_last_name"));
		setImageLayout(lastNameView, lastNameView.getDrawable(), 
				SgpUtility.getScreenWidth(activity) - 24,
				new Integer[]{0, 15, 0, 0});
		
		// ファーストネーム
		EditText firstNameEditText = (EditText)findViewById(resourceHelper.getResourceId("et_firstName", "id"));
		// The fields start with the names currently stored in Option. The size from
		// calculateTextSize(10) is applied in raw pixels (COMPLEX_UNIT_PX), so the platform does
		// not scale it again by density or font settings.
		firstNameEditText.setText(Option.getInstance().getFirstName());
		firstNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		setViewMargins(firstNameEditText, new int[]{26, 10, 26, 0});
		
		// ラストネーム
		EditText lastNameEditText = (EditText)findViewById(resourceHelper.getResourceId("et_lastName", "id"));
		lastNameEditText.setText(Option.getInstance().getLastName());
		lastNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		setViewMargins(lastNameEditText, new int[]{26, 10, 26, 0});
		
		// 最大長テキスト
		ImageView maxlengthView = (ImageView)findViewById(getIdResource("iv_maxlength"));
		maxlengthView.setImageDrawable(resourceHelper.getDrawable("x01_09_text_01"));
		setViewLayout(maxlengthView, 308, 14, new int[]{6, 0, 6, 0});

		// 変更ボタン
		ImageView changeButtonView = (ImageView)findViewById(resourceHelper.getResourceId("iv_changeBtn", "id"));
		changeButtonView.setImageDrawable(resourceHelper.getDrawable("x04_05_btn_change"));
		// The handler re-reads both fields by id at click time, so it gets what the user has
		// typed. The checks run in a fixed order and only the first failure is reported:
		// isValidLength on both names, then isNotInLoadedList on the first name, then
		// isNotInPendingList on the last name. The last two errors share one format string, with
		// the rejected name inserted by String.format. Option is updated, and the success message
		// shown, only when all three checks pass.
		changeButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 画面編集値からローカル変数へ変換
				String first = ((EditText)findViewById(resourceHelper.getResourceId("et_firstName", "id"))).getText().toString();
				String last = ((EditText)findViewById(resourceHelper.getResourceId("et_lastName", "id"))).getText().toString();
				if (!isValidLength(first, last)) {
					// 文字数の範囲外
					//設定名変更エラーメッセージ[表示]
					SgpUtility.showMessageDialog(activity, resourceHelper.getStringResource("dialog_msg_settings_name_change_error"));
				}
				else if (!isNotInLoadedList(first)) {
					// ファーストネームがNGワードに該当する
					//設定名変更NGワードエラー（ファーストネーム）メッセージ[表示]
					String format = resourceHelper.getStringResource("dialog_msg_settings_name_ngword_error");
					SgpUtility.showMessageDialog(activity, String.format(format, first));
				}
				else if (!isNotInPendingList(last)) {
					// ラストネームがNGワードに該当する
					//設定名変更NGワードエラー（ラストネーム）メッセージ[表示]
					String format = resourceHelper.getStringResource("dialog_msg_settings_name_ngword_error");
					SgpUtility.showMessageDialog(activity, String.format(format, last));
				}
				else {
					// 名前更新
					Option.getInstance().setFullName(first, last);
					//設定名変更完了メッセージ[表示]
					SgpUtility.showMessageDialog(activity, resourceHelper.getStringResource("dialog_msg_settings_name_change"));
				}
			}
		});
		setViewLayout(changeButtonView, 150, 51, changeButtonPadding);

		// サウンドが無効の場合にはBGM設定を非表示にする。
		if (!isSoundTypeOn()) {
			// When isSoundTypeOn returns false, only the BGM section is hidden. Its buttons are
			// already bound, and setupDeleteButton below still sets their images while they are
			// hidden.
			LinearLayout bgmView = (LinearLayout)findViewById(resourceHelper.getResourceId("layout_bgm", "id"));
			bgmView.setVisibility(View.GONE);
		}
		
		// スクロールスピードボタン表示
		setupBackButton();
		
		// BGMボタン表示
		setupDeleteButton();
	}
	
}
