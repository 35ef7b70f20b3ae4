/*
 * Builds the invitation screen and handles its buttons. onCreate first resolves the button
 * resource ids into fields, then inflates the layout, gives each view its drawable and size, and
 * attaches one shared click listener that dispatches on those ids. The copy button puts the player
 * name on the clipboard through whichever clipboard API the running SDK level supports. The OK
 * button sends the typed code to InviteRegistrationApi once a network check and an empty-input
 * check pass, and the bonus button opens PhotoBonusActivity. Registration results come back
 * through a listener that maps each result code to a message dialog.
 */
package com.solrodex.smap;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.InviteRegistrationApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.GlobalPreferences;

public class InviteActivity extends BaseActivity {

	/**
	 * Four-value arrays passed unchanged to setViewLayout; the Twitter and mail buttons share one
	 * array, and the invitation-text and bonus-text arrays hold the same values.
	 */
	private static final int[] paddingTwitterMail = { 10, 0, 0, 0 };
	private static final int[] paddingFacebook = { 32, 0, 0, 0 };
	private static final int[] paddingOkButton = { 85, 10, 85, 10 };
	private static final int[] paddingMessageText = { 6, 0, 6, 0 };
	private static final int[] paddingInvitationText = { 6, 10, 6, 0 };
	private static final int[] paddingBonusText = { 6, 10, 6, 0 };
	private static final int[] paddingBonusButton = { 29, 20, 29, 0 };
	private static final int[] paddingTextSmall = { 6, 10, 6, 10 };

	/**
	 * Resource ids set at the start of onCreate, before any listener is attached, so clickListener
	 * compares each tapped view against real ids rather than the default 0.
	 */
	int copyBtnId, bonusBtnId, okBtnId;
	int facebookBtnId, twitterBtnId, mailBtnId;

	/**
	 * Returns true for any non-null, non-empty string, so a code of only spaces still passes and
	 * is sent on; null or empty input makes setupDeleteButton show the input-error dialog instead.
	 */
	private boolean showContinueDialog(String code) {
		if (code == null || code.length() == 0 || code.length() == 0)
			return false;
		return true;
	}

	/**
	 * setupHeader calls this only on SDK level 11 and above, where ClipData exists. The clip holds
	 * getPlayerName() again, not whatever is currently in the shown code field.
	 */
	@TargetApi(11)
	public void setupMypageButton() {
		/* ClipboardManager setPrimaryClip */
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("invitation code", getPlayerName());
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Fallback for SDK levels below 11, using the older text clipboard to copy the same player
	 * name.
	 */
	@SuppressWarnings("deprecation")
	public void setupBackButton() {
		android.text.ClipboardManager clipboard;
		clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(getPlayerName());
	}

	public void setupDeleteButton() {

		// Reads the code typed into et_invitationCode and registers it; the outcome is reported
		// through the listener below.
		InviteRegistrationApi api = new InviteRegistrationApi(this);

		InviteRegistrationApi.OnInvitationFinishedListener onUserInfoFinishedListener = new InviteRegistrationApi.OnInvitationFinishedListener() {
			@Override
			public void onRegistrationResult(int resultCode, boolean dataRead) {
				// Code 0 is success: it shows the photo-unlock message and stores -1 as the last
				// access time. Codes 1, 2 and 4 have their own messages; 9 and every other code
				// show the generic error.
				switch (resultCode) {
				case 0:
					SgpUtility.showMessageDialog(activity,
							config.getString("dialog_msg_invite_photo_unlock"));
					GlobalPreferences.getInstance().setLastAccessTime(-1L);
					break;
				case 1:
					SgpUtility.showMessageDialog(activity,
							config.getString("dialog_msg_invite_linked_error"));
					break;
				case 2:
					SgpUtility.showMessageDialog(activity,
							config.getString("dialog_msg_invite_id_input_error"));
					break;
				case 4:
					SgpUtility.showMessageDialog(activity,
							config.getString("dialog_msg_invite_notbuy_error"));
					break;

				case 9:
					SgpUtility.showMessageDialog(activity,
							config.getString("SGP_MSG_ERR_OTHER"));
					break;

				default:
					SgpUtility.showMessageDialog(activity,
							config.getString("SGP_MSG_ERR_OTHER"));
					break;
				}
			}
		};
		/* 入力された内容で招待コードを登録する */
		EditText editText = (EditText) this
				.findViewById(config.getIdentifier("et_invitationCode", "id"));
		String invitationCode = editText.getText().toString();
		// First and last name are read from the Option singleton at the moment of the tap.
		if (showContinueDialog(invitationCode)) {
			// 登録する
			api.registerInvitation(onUserInfoFinishedListener, invitationCode,
					Option.getInstance().getFirstName(),
					Option.getInstance().getLastName());
		} else {
			// 入力確認をするアラートを表示させる
			SgpUtility.showMessageDialog(activity,
					config.getString("dialog_msg_invite_id_input_error"));
		}
	}

	public void setupHeader() {
		// On SDK level 10, for example, the else branch runs and the deprecated clipboard is used.
		if (Build.VERSION.SDK_INT >= 11) {
			setupMypageButton();

		} else {
			/* ClipboardManager setText */
			setupBackButton();
		}
		// The completion dialog is shown after either branch, since neither clipboard call reports
		// a failure here.
		SgpUtility.showMessageDialog(activity,
				config.getString("dialog_msg_invite_copy_complete"));
	}

	public void setupSaveButton(){
		Intent intent = new Intent(getApplication(), PhotoBonusActivity.class);
		// If PhotoBonusActivity cannot be resolved the exception is only printed, so the tap has
		// no visible effect.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			final int id = view.getId();
			// Ids are checked in order and at most one branch runs; a view whose id matches none
			// of the six does nothing.
			if (id == copyBtnId) {
				// 招待コードコピー
				setupHeader();
			} else if (id == facebookBtnId) {
				// facebookで招待
				shareToFacebook();
			} else if (id == twitterBtnId) {
				// twitterで招待
				shareToTwitter();
			} else if (id == mailBtnId) {
				// メールで招待
				shareByMail();
			} else if (id == bonusBtnId) {
				// ボーナス画面へ
				setupSaveButton();
			} else if (id == okBtnId) {
				// 確定
				if (SgpUtility.isNetworkConnected(getApplicationContext())) {
					// Registration is attempted only when a connection is reported; otherwise the
					// connect-error dialog appears and the typed code stays in the field.
					setupDeleteButton();
				} else {
					SgpUtility.showMessageDialog(activity, config.getString("dialog_msg_invite_connect_error"));
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These lookups need only resources, so they can run before setContentView, and they must
		// precede the setOnClickListener calls below.
		copyBtnId = getIdResource("iv_copyBtn");
		bonusBtnId = getIdResource("iv_bonusBtn");
		okBtnId = getIdResource("iv_okBtn");
		facebookBtnId = getIdResource("iv_facebookBtn");
		twitterBtnId = getIdResource("iv_twitterBtn");
		mailBtnId = getIdResource("iv_mailBtn");

		setContentView(config.getLayoutId("invite_activity_layout"));

		/* ヘッダー */
		setupHeaderBackMypage("page_title_invite", null);

		/* キーボードを常に非表示にする */
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/* テキスト1 */
		ImageView ivInviteInfo = (ImageView) findViewById(getIdResource("iv_inviteInfo"));
		ivInviteInfo.setImageDrawable(config.getDrawable("x04_04_text_00"));
		setViewLayout(ivInviteInfo, 308, 100, paddingTextSmall);

		/* タイトル1 */
		ImageView ivInviteTitle = (ImageView) findViewById(getIdResource("iv_inviteTitle"));
		ivInviteTitle.setImageDrawable(config.getDrawable("x04_04_friendbonus"));
		// Width is screen width minus 24, e.g. 696 on a 720-pixel-wide screen.
		setImageLayout(
				ivInviteTitle,
				ivInviteTitle.getDrawable(),
				(SgpUtility.getScreenWidth(activity) - 24),
				new Integer[] { 0, 20, 0, 10 });

		/* 招待コード */
		final String invitationCode = getPlayerName();

		EditText etInvitationCode = (EditText) findViewById(config.getIdentifier(
				"et_inviteCode", "id"));
		// Shows the player's own code in et_inviteCode, a separate field from et_invitationCode,
		// where a code to register is typed.
		etInvitationCode.setText(invitationCode);
		etInvitationCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calculateTextSize(10));
		setViewMargins(etInvitationCode, new int[] { 26, 0, 0, 0 });

		ImageView ivCopyBtn = (ImageView) findViewById(copyBtnId);
		ivCopyBtn.setImageDrawable(config.getDrawable("x04_04_copy"));
		ivCopyBtn.setOnClickListener(clickListener);
		setViewMargins(ivCopyBtn, new int[] { 5, 0, 26, 0 });

		/* タイトル2 */
		ImageView ivInviteNoTitle = (ImageView) findViewById(getIdResource("iv_inviteNoTitle"));
		ivInviteNoTitle.setImageDrawable(config.getDrawable("x04_04_friends"));
		setImageLayout(
				ivInviteNoTitle,
				ivInviteNoTitle.getDrawable(),
				(SgpUtility.getScreenWidth(activity) - 24),
				new Integer[] { 0, 20, 0, 10 });

		/* 招待人数 */
		int inviteCount = 0;
		// The count stays 0 when either the manager or its invitation data is null.
		LoadDataManager manager = LoadDataManager.getInstance();
		if (manager != null) {
			InvitationBasicItem invitation = manager.getInvitation();
			if (invitation != null) {
				inviteCount = invitation.getInvite();
			}
		}
		EditText tvInviteNum = (EditText) findViewById(config.getIdentifier("et_inviteNum",
				"id"));
		tvInviteNum.setText(String.valueOf(inviteCount));
		tvInviteNum.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calculateTextSize(10));
		setViewMargins(tvInviteNum, new int[] { 26, 0, 26, 0 });

		/* 招待時のメッセージ */
		ImageView ivInviteMessageText = (ImageView) findViewById(getIdResource("iv_inviteMessageText"));
		ivInviteMessageText.setImageDrawable(config.getDrawable("x04_04_methods"));
		setViewLayout(ivInviteMessageText, 308, 35, paddingMessageText);

		/* 招待コード入力 */
		EditText etInvitationCode_2 = (EditText) findViewById(config.getIdentifier(
				"et_invitationCode", "id"));
		// Only size and margins are set here; the field starts empty and its text is read later by
		// setupDeleteButton.
		etInvitationCode_2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calculateTextSize(10));
		setViewMargins(etInvitationCode_2, new int[] { 26, 10, 26, 0 });

		// All six buttons share clickListener; which action runs depends only on the view id.
		ImageView ivFacebookBtn = (ImageView) findViewById(facebookBtnId);
		ivFacebookBtn.setImageDrawable(config.getDrawable("x02_01_facebook"));
		ivFacebookBtn.setOnClickListener(clickListener);
		setViewLayout(ivFacebookBtn, 34, 34, paddingFacebook);

		ImageView ivTwitterBtn = (ImageView) findViewById(twitterBtnId);
		ivTwitterBtn.setImageDrawable(config.getDrawable("x02_01_twitter"));
		ivTwitterBtn.setOnClickListener(clickListener);
		setViewLayout(ivTwitterBtn, 34, 34, paddingTwitterMail);

		ImageView ivMailBtn = (ImageView) findViewById(mailBtnId);
		ivMailBtn.setImageDrawable(config.getDrawable("x02_01_mail"));
		ivMailBtn.setOnClickListener(clickListener);
		setViewLayout(ivMailBtn, 34, 34, paddingTwitterMail);

		/* 線 */
		ImageView ivInvitationLine = (ImageView) findViewById(getIdResource("iv_invitationLine"));
		ivInvitationLine.setImageDrawable(config.getDrawable("x02_01_line"));

		/* 招待コード入力テキスト */
		ImageView ivInvitationText = (ImageView) findViewById(getIdResource("iv_invitationText"));
		ivInvitationText.setImageDrawable(config.getDrawable("x04_04_text_01"));
		setViewLayout(ivInvitationText, 308, 50, paddingInvitationText);

		/* OKボタン */
		ImageView ivOkBtn = (ImageView) findViewById(okBtnId);
		ivOkBtn.setImageDrawable(config.getDrawable("x04_04_btn_ok"));
		ivOkBtn.setOnClickListener(clickListener);
		setViewLayout(ivOkBtn, 150, 51, paddingOkButton);

		/* 線 */
		ImageView ivBonusLine = (ImageView) findViewById(getIdResource("iv_bonusLine"));
		ivBonusLine.setImageDrawable(config.getDrawable("x02_01_line"));

		/* ボーナスのテキスト */
		ImageView ivBonusText = (ImageView) findViewById(getIdResource("iv_bonusText"));
		ivBonusText.setImageDrawable(config.getDrawable("x04_04_text_02"));
		setViewLayout(ivBonusText, 308, 14, paddingBonusText);

		/* ボーナスのボタン */
		ImageView ivBonusBtn = (ImageView) findViewById(bonusBtnId);
		// The last button wired; a tap opens the bonus screen through setupSaveButton.
		ivBonusBtn.setImageDrawable(config.getDrawable("x04_04_btn_bonus"));
		ivBonusBtn.setOnClickListener(clickListener);
		setViewLayout(ivBonusBtn, 261, 44, paddingBonusButton);

	}

}
