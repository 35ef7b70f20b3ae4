/*
 * Shows a name entry screen with first and last name fields and a register button, and hands a
 * valid name to the scenario option store. The button handler reads both fields and runs a length
 * check, then one word-list check per field, stopping at the first failure with a dialog. On
 * success it stores the name, registers incentive "1" stamped with the current time and returns to
 * the start screen. completeRegistration is a second finishing path: it also sets the
 * common-prologue flag, registers incentives "1" and "2", then opens the initial data load screen.
 * The back key opens an exit confirmation.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.GlobalPreferences;

/**
 * 名前登録画面
 */
public class NameRegistrationActivity extends BaseActivity {

	/**
	 * Padding for the title image, passed unchanged to setViewLayout together with its fixed 308
	 * by 77 size.
	 */
	private static final int[] titlePadding = new int[] { 6, 15, 6, 15 };
	private static final int[] buttonPadding = new int[] { 6, 15, 6, 15 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトを設定
		setContentView(d.getLayoutId("name_registration_activity_layout"));

		setupHeader();
		// Keeps the soft keyboard hidden when the screen opens, even though the layout holds text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void setupHeader() {
		ImageView iv_title = (ImageView) findViewById(getIdResource("iv_title"));
		iv_title.setImageDrawable(d.getDrawableId("x01_09_text_00"));
		setViewLayout(iv_title, 308, 77, titlePadding);

		ImageView iv_firstName = (ImageView) findViewById(getIdResource("iv_firstName"));
		iv_firstName.setImageDrawable(d.getDrawableId("x01_09_first_name"));
		// The width is the screen width less 24, so the label stays inside the screen edges. Its
		// second array entry is 30, where the other two labels use 20.
		setImageLayout(iv_firstName, iv_firstName.getDrawable(), SgpUtility.getScreenWidth(activity) - 24,
				new Integer[] { 0, 30, 0, 20 });

		ImageView iv_lastName = (ImageView) findViewById(getIdResource("iv_lastName"));
		iv_lastName.setImageDrawable(d.getDrawableId("x01_09_last_name"));
		setImageLayout(iv_lastName, iv_lastName.getDrawable(), SgpUtility.getScreenWidth(activity) - 24,
				new Integer[] { 0, 20, 0, 20 });

		ImageView iv_maxlength = (ImageView) findViewById(getIdResource("iv_maxlength"));
		iv_maxlength.setImageDrawable(d.getDrawableId("x01_09_text_01"));
		setImageLayout(iv_maxlength, iv_maxlength.getDrawable(), SgpUtility.getScreenWidth(activity) - 24,
				new Integer[] { 0, 20, 0, 20 });

		EditText et_firstName = (EditText) findViewById(getIdResource("et_firstName"));
		// Pre-fills the field with the string stored under first_name, so an untouched field is
		// submitted with that text.
		et_firstName.setText(d.getString("first_name"));
		// The size is given in raw pixels, so calculateTextSize(10) must already return a
		// screen-scaled pixel value.
		et_firstName.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		setViewMargins(et_firstName, new int[] { 26, 0, 26, 0 });

		EditText et_lastName = (EditText) findViewById(getIdResource("et_lastName"));
		et_lastName.setText(d.getString("last_name"));
		et_lastName.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(10));
		setViewMargins(et_lastName, new int[] { 26, 0, 26, 0 });

		ImageView registBtn = (ImageView) findViewById(getIdResource("iv_registBtn"));
		registBtn.setImageDrawable(d.getDrawableId("x01_09_btn_registration"));
		setViewLayout(registBtn, 308, 44, buttonPadding);
		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are read again at click time, so the text being checked is whatever
				// the user has typed since setup.
				String firstName = ((EditText) findViewById(getIdResource("et_firstName"))).getText().toString();
				String lastName = ((EditText) findViewById(getIdResource("et_lastName"))).getText().toString();
				// 文字数チェック
				if (!isValidLength(firstName, lastName)) {
					// 入力文字長によるエラーメッセージを表示
					SgpUtility.showMessageDialog(activity, d.getString("dialog_msg_settings_name_change_error"));
				} else if (!isNotInLoadedList(firstName)) {
					// 使用禁止文字チェック1 firstName
					String format = d.getString("dialog_msg_settings_name_ngword_error");
					// String.format ignores extra arguments, so if the message has no placeholder,
					// the dialog shows no name.
					String message = String.format(format, firstName);
					// 禁止文字が含まれている時のメッセージが登録されるときは文字列差し替え用の%が必須
					SgpUtility.showMessageDialog(activity, message);
				} else if (!isNotInPendingList(lastName)) {
					// 使用禁止文字チェック2 lastName
					String format = d.getString("dialog_msg_settings_name_ngword_error");
					String message = String.format(format, lastName);
					// 禁止文字が含まれている時のメッセージが登録されるときは文字列差し替え用の%が必須
					SgpUtility.showMessageDialog(activity, message);
				} else {
					// 名前保持
					Option.getInstance().setFullName(firstName, lastName);
					// 報酬登録実行
					GameIncentiveRegistrationApi registApi = new GameIncentiveRegistrationApi(NameRegistrationActivity.this);
					// Incentive id "1" is registered with the click time in milliseconds.
					// returnToStart runs right after and does not wait on anything returned by
					// register.
					registApi.register("1", System.currentTimeMillis());
					returnToStart();
				}
			}
		});
	}

	/**
	 * 名前を保持し、報酬を登録して初期データ読み込み画面へ遷移する
	 */
	public void completeRegistration() {
		GlobalPreferences preferences = GlobalPreferences.getInstance();
		String firstName = ((EditText) findViewById(getIdResource("et_firstName"))).getText().toString();
		String lastName = ((EditText) findViewById(getIdResource("et_lastName"))).getText().toString();
		Option.getInstance().setFullName(firstName, lastName);
		// The prologue flag is written as the string "true" to both the default and the auto-save
		// stores, so either one reads it back as set.
		preferences.putDefaultString("isCommonPrologue", "true");
		preferences.putAutoSaveString("isCommonPrologue", "true");
		GameIncentiveRegistrationApi registApi = new GameIncentiveRegistrationApi(this);
		registApi.register("1", System.currentTimeMillis());
		// Each of the two registrations takes its own currentTimeMillis call, so their timestamps
		// may differ.
		registApi.register("2", System.currentTimeMillis());
		startActivity(new Intent(getApplicationContext(), InitialDataLoadActivity.class));
		// finish removes this screen, so going back from the data load screen does not return to
		// name entry.
		finish();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of BACK is caught. It shows the exit confirmation and returns false
		// without calling super, so the default back handling never sees the release. The key-down
		// and all other keys go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				confirmExit();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
