/*
 * Base class for the app's screens, holding shared lifecycle handling, header building, layout
 * scaling, scenario launching and sharing helpers. onCreate must run first: it points the three
 * config aliases at the superclass config, ensures the database singleton exists, initialises the
 * sound manager, picks a background and installs the gesture detector that later gates every touch
 * in dispatchTouchEvent. onResume then handles sound, sends queued incentive records, reacts to an
 * expired preference state and checks the data version. Scenario playback always ends in
 * startScenarioFile, reached directly or through a continue or overwrite dialog, and the scenario
 * position it resumes from lives in GlobalPreferences, which resetScenarioPrefs clears. Size
 * helpers treat 320 as the full screen width, and onSaveInstanceState and onRestoreInstanceState
 * copy the same eleven intent extras out and back.
 */
package com.solrodex.smap;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.DatabaseStillManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.common.UserDataManager;
import com.solrodex.smap.constants.AppConstants;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.SendIncentiveItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.SoundManagerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

/**
 * 全ActivityのBaseクラス
 * 
 */
public abstract class BaseActivity extends SgpBaseActivity{

    /** AlertDialog */
    AlertDialog alertDialog;

    /** 設定値クラス(config)の別名 */
    SgpConfig ResourceHelper, resourceHelper, d;

    /** ジェスチャー */
    GestureDetector gestureDetector2;

    /** ジェスチャーリスナー（タッチイベントはすべて通す） */
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        // Each boolean callback of this listener returns true, so a detector built with it would
        // report every down, single tap, scroll and fling as handled.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // onShowPress and onLongPress return nothing and do nothing, so presses and long presses
        // have no effect here.
        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    };

    /**
     * ヘッダーセットアップ
     */
    private void setupHeader() {
    	// The cast requires the view named layout_header to be a RelativeLayout; setViewLayout
    	// then replaces its params with new LinearLayout params.
    	RelativeLayout headerLayout = (RelativeLayout)findViewById(getIdResource("layout_header"));
    	headerLayout.setBackgroundResource(getDrawableResource("x00_00_header_android"));// ヘッダ画像
    	// 320 by 44 design units is the full screen width; for example, on a 720 pixel wide screen
    	// the header becomes 720 by 99 pixels with zero margins.
    	setViewLayout(headerLayout, 320, 44, new int[]{0, 0, 0, 0});
    }

    /**
     * マイページボタンセットアップ
     */
    private void setupMypageButton() {
    	ImageButton myPageBtn = (ImageButton)findViewById(getIdResource("ib_mypageBtn"));
    	// The image comes from the config as a Drawable, while the header and back button load
    	// theirs by resource id.
    	myPageBtn.setImageDrawable(ResourceHelper.getDrawable("x00_00_mypage_btn_android"));// マイページボタン画像
    	// On a 720 pixel wide screen, 40 by 44 units becomes 90 by 99 pixels, from 720*40/320+0.5
    	// = 90.5 and 720*44/320+0.5 = 99.5, both truncated.
    	setButtonSize(myPageBtn, 40, 44);
    }

    /**
     * BACKボタンセットアップ
     */
    private void setupBackButton() {
    	ImageButton backButton = (ImageButton)findViewById(getIdResource("ib_backBtn"));
    	backButton.setImageResource(getDrawableResource("x00_00_back_android"));// 戻るボタン画像
    	// The back, delete and save buttons all share the 47 by 44 unit size.
    	setButtonSize(backButton, 47, 44);
    }

    /**
     * DELETEボタンセットアップ
     */
    private void setupDeleteButton() {
    	ImageButton deleteButton = (ImageButton)findViewById(getIdResource("ib_deleteBtn"));
    	deleteButton.setImageDrawable(ResourceHelper.getDrawable("x00_00_delete_android"));// 削除ボタン画像
    	setButtonSize(deleteButton, 47, 44);
    }

    /**
     * SAVEボタンセットアップ
     */
    private void setupSaveButton() {
    	ImageButton saveButton = (ImageButton)findViewById(getIdResource("ib_saveBtn"));
    	saveButton.setImageDrawable(ResourceHelper.getDrawable("x00_00_save_android"));// 保存ボタン画像
    	setButtonSize(saveButton, 47, 44);
    	// Only the value "0" hides the button, and INVISIBLE keeps its space in the header; any
    	// other value, including a missing one, leaves it visible.
    	if("0".equals(ResourceHelper.getString("photo_save_type"))) {
    		saveButton.setVisibility(View.INVISIBLE);
    	}
    }

	/**
	 * システムUIを目立たない表示にする
	 */
	@TargetApi(14)
	private void hideSystemUi() {
		// The flag is set on the content root, and it is applied from onCreate and again from
		// onWindowFocusChanged whenever focus changes.
		ViewGroup rootView = (ViewGroup)BaseActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	/**
	 * データのバージョンチェックを行う
	 */
	private void checkLoadedData() {
		LoadDataManager loadDataManager = com.solrodex.smap.common.LoadDataManager.getInstance();
		// The minimum version held by the loaded data and this app's version are passed to
		// isVersionBelow, and the new-version dialog appears whenever it returns true; onResume
		// calls this as its last step.
		if (loadDataManager.isVersionBelow(loadDataManager.getMinAppVersion(), SgpConfig.getInstance(getApplicationContext()).getAppVersion())) {
			loadDataManager.showNewVersionDialog(this);
		}
	}

	/**
	 * 途中から再開Option判定設定有無を取得
	 *
	 * @return 判定結果
	 */
	private boolean isOptionOn() {
		// startScenario uses this flag to choose between offering a continue dialog and always
		// starting a scenario from the beginning.
		return Option.getInstance().isResumeStory();
	}

	/**
	 * Bitmapオブジェクトのリサイクル
	 *
	 * @param bitmap
	 */
	private final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // After recycle the bitmap's pixel memory is freed and the bitmap can no longer be
            // drawn.
            bitmap.recycle();
        }
    }

	/**
	 * Drawableオブジェクトのリサイクル
	 *
	 * @param drawable
	 */
	private final void recycleDrawable(Drawable drawable) {
    	if(drawable != null) {
    		// The cast requires a BitmapDrawable; any other Drawable subclass throws
    		// ClassCastException here.
    		recycleBitmap(((BitmapDrawable)drawable).getBitmap());
    	}
    }

	/**
	 * ViewContentsの破棄
	 * 
	 * @param view
	 */
	private final void recycleViewResources(View view) {
        if(view != null) {
        	Drawable bgDrawable = view.getBackground();
        	if(bgDrawable!=null) {
        		// Clearing the callback stops the background drawable from holding a reference
        		// back to this view.
        		bgDrawable.setCallback(null);
        	}
        	// ImageButton is tested before ImageView because it is a subclass and would otherwise
        	// fall into the ImageView branch.
        	if(view instanceof ImageButton ) {
        		ImageButton imgBtn = (ImageButton)view;
        		imgBtn.setImageDrawable(null);
        		recycleDrawable(imgBtn.getDrawable());
        	} else if(view instanceof ImageView ) {
        		ImageView imgView= (ImageView)view;
        		imgView.setImageDrawable(null);
        		recycleDrawable(imgView.getDrawable());
        	} else if(view instanceof SeekBar ) {
        		SeekBar seekBar= (SeekBar)view;
        		seekBar.setProgressDrawable(null);
        		seekBar.setThumb(null);
        		recycleDrawable(seekBar.getProgressDrawable());
        	} else if(view instanceof TextView ) {
        		TextView textView= (TextView)view;
        		textView.setBackgroundDrawable(null);
        		recycleDrawable(textView.getBackground());
        	} else if(view instanceof Button ) {
        		Button btn = (Button)view;
        		btn.setBackgroundDrawable(null);
        		recycleDrawable(btn.getBackground());
        	}
        	// Every view loses its background, whatever its type matched above.
        	view.setBackgroundDrawable(null);
        	// Containers are walked depth first, so a call on the content root's first child from
        	// onDestroy visits the whole visible tree.
        	if(view instanceof ViewGroup) {
        		ViewGroup viewGroup = (ViewGroup)view;
        		int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    recycleViewResources(viewGroup.getChildAt(i));
                }
        	}
        }
    }

    /**
     * ボタンのサイズセットアップ
     * 
     * @param btn 対象ボタン
     * @param width	幅
     * @param height 高さ
     */
	private void setButtonSize(ImageButton btn, int width, int height) {
		try {
			if(btn!=null) {
				// The existing params are edited in place rather than set again, so the new size
				// takes effect when the button is next laid out.
				ViewGroup.LayoutParams param = btn.getLayoutParams();
				param.height = scaleToScreen(height);
				param.width = scaleToScreen(width);
			}
		} catch(ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mcw_type の機能設定がオンか判定
	 * 
	 * @return ON：true / OFF：false
	 */
	public static boolean isMcwEnabled(Context ctx) {
		// These static checks take a Context for callers without a BaseActivity; only the exact
		// string "1" enables the feature, and a missing key gives false.
		String mcwType = SgpConfig.getInstance(ctx).getString("mcw_type");
		return "1".equals(mcwType);
	}

	/**
	 * サウンドOn/Offの設定有無判定
	 * 
	 * @return サウンドOn/Offの設定情報：ON：true / OFF：false
	 */
	public static boolean isSoundEnabled(Context ctx) {
		// Same rule as isSoundTypeOn, read through a Context instead of this activity's config.
		String soundType = SgpConfig.getInstance(ctx).getString("sound_type");
		return "1".equals(soundType);
	}

	/**
	 * シナリオのサウンド名を .caf 形式の名前として扱う設定か判定
	 * 
	 * @return ON：true / OFF：false
	 */
	public static boolean isCafSoundMode(Context ctx) {
		// Only "1" turns this mode on; any other value, or none, leaves it off.
		String cafType = SgpConfig.getInstance(ctx).getString("caf_sound_type");
		return "1".equals(cafType);
	}

	/**
	 * 掛け合いプロローグにおいて、名前・キャラ名を表示する設定か
	 * 
	 * 未設定の場合は true を返す
	 * 
	 * @return
	 */
	public static boolean isPrologueCharaDisplayEnabled(Context ctx) {
		SgpConfig config = SgpConfig.getInstance(ctx);
		String enabledStr = config.getString("prologue_chara_display");
		config.log("BaseActivity.isPrologueCharaDisplayType(context)", "prologue_chara_display: " + enabledStr);

		// A missing key counts as enabled; any present value goes through Boolean.parseBoolean, so
		// only "true" in any letter case enables it, and "1" or "yes" give false.
		if (enabledStr == null)
			return true;

		return Boolean.parseBoolean(enabledStr);
	}

    /**
     * タイトルセットアップ
     * @PARAM pageTitleResourceName タイトル　string.xml_key
     * @PARAM args 変数要素 
     */
    private void setupTitle(String pageTitleResourceName ,Object[] args) {
        TextView tView = (TextView)(findViewById(getIdResource("tv_pagetitle")));
        // The title size is 13 units passed through calculateTextSize, which scales it to the
        // screen and adjusts for font metrics, and it is set in raw pixels.
        tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(13));
        // With null args the resource string is shown as is; otherwise it is a format template, so
        // for example "Chapter %s" with {"3"} becomes "Chapter 3".
        if (args == null) {
        	tView.setText(ResourceHelper.getString(pageTitleResourceName));
        } else {
        	tView.setText(String.format(ResourceHelper.getString(pageTitleResourceName), args));
        }
        // The colour comes from the header_title_color colour resource via getColorResource.
        tView.setTextColor(getColorResource("header_title_color"));
    }

    /**
     * URLEncode
     * @param str
     * @return エンコード結果
     * @throws UnsupportedEncodingException 
     */
    public static String urlEncode(String str) throws UnsupportedEncodingException{
    	// Form encoding in UTF-8 turns spaces into "+" and escapes reserved characters, for
    	// example "a b&c" becomes "a+b%26c".
    	String ret = URLEncoder.encode(str, "UTF-8");

		return ret;
    }

	/**
	 * 途中から再開ダイアログ表示
	 * 
	 * @param filePath
	 *            再生するADVページのDBファイルパス
	 */
	private void showContinueDialog(final String filePath) {
		// The dialog is stored in alertDialog because the Continue and Replay buttons built in
		// buildContinueView close it through that field.
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);

		builder.setTitle("Confirm");
		builder.setView(buildContinueView(filePath));
		builder.setNegativeButton(android.R.string.cancel, new BaseActivityContinueCancelListener(this));

		// The field is set before show, so it is already assigned before any button in the dialog
		// can be clicked.
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 最初から／続きは再生ボタン設置のレイアウトを作成して操作イベント処理
	 * 
	 * @param filePath
	 * @return
	 */
	private View buildContinueView(final String filePath) {
		// Both buttons fill the width of a vertical layout; Continue keeps the saved playback
		// position, while Replay clears it first.
		LinearLayout lLayout = new LinearLayout(this);
		Button continueButton = new Button(this);
		Button replayAllBtn = new Button(this);
		lLayout.addView(continueButton);
		lLayout.addView(replayAllBtn);
		lLayout.setGravity(Gravity.CENTER);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		continueButton.setText("Continue");
		continueButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The scenario activity is started before the dialog is cancelled; cancelling does
				// not undo the start.
				startScenarioFile(filePath);
				alertDialog.cancel();
			}
		});

		replayAllBtn.setText("Replay from Ch.1");
		replayAllBtn.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		replayAllBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Clearing the saved position first makes startScenarioFile begin the scenario
				// from the top.
				resetScenarioPrefs();
				startScenarioFile(filePath);
				alertDialog.cancel();
			}
		});

		return lLayout;
	}

	/**
	 * 再生中のADVページ情報を上書きするかの確認ダイアログ表示
	 * 
	 * @param filePath
	 *            再生するADVページのDBファイルパス
	 */
	private void showOverwriteDialog(final String filePath) {
		AlertDialog.Builder optionDialog = new AlertDialog.Builder(BaseActivity.this);
		final GlobalPreferences globalP = GlobalPreferences.getInstance();

		StringBuilder adv_info_sb1 = new StringBuilder();
		// Chapter number "0" marks the prologue; in that case the chapter line is left out and the
		// character line depends on the prologue display setting.
		if (globalP.getDefaultString(ScenarioConstants.chapterNoKey).equals("0")) {
			// プロローグの場合
			if (isPrologueCharaDisplay()) {
				adv_info_sb1.append(String.format(" %s\n %s",
					globalP.getDefaultString("NOW_ADV_CHARACTER"),
					globalP.getDefaultString(ScenarioConstants.chapterTitleKey))
				);
			} else {
				adv_info_sb1.append(String.format("%s",
					globalP.getDefaultString(ScenarioConstants.chapterTitleKey))
				);
			}
		} else {
			// For a later chapter the text has three indented lines, for example character A,
			// title B and chapter 2 give " A\n B\n Chapter: 2".
			adv_info_sb1.append(String.format(" %s\n %s\n Chapter: %s",
				globalP.getDefaultString("NOW_ADV_CHARACTER"),
				globalP.getDefaultString(ScenarioConstants.chapterTitleKey),
				globalP.getDefaultString(ScenarioConstants.chapterNoKey))
			);
		}

		StringBuilder adv_info_sb2 = new StringBuilder();
		// The final message is the confirmation text from resources, a blank line, then the
		// scenario details built above.
		adv_info_sb2.append(ResourceHelper.getString("dialog_msg_overwhite_confirm"))
					.append("\n\n")
					.append(adv_info_sb1.toString());

		optionDialog.setMessage(adv_info_sb2.toString());
		// The cancel handler is empty on purpose; the dialog closes by itself and the saved state
		// stays as it was.
		optionDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない AlertDialogは自動的に閉じる
			}
		});
		// Confirming discards the saved position through resetScenarioPrefs before starting the
		// chosen file, so the old progress is lost.
		optionDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// プリファレンスの内容をリセットする
				resetScenarioPrefs();
				// 画面に遷移する
				startScenarioFile(filePath);
			}
		});

		optionDialog.create().show();
	}

	/**
	 * twitterシェア文言生成
	 * 
	 * @param playerName
	 *            プレイヤー名
	 * @return 生成結果
	 */
	private String buildTwitterText(String playerName) {
		StringBuilder sb = new StringBuilder();

		String templateTwitterText = ResourceHelper.getString("share_twitter_submit_text_format");

		String appUrl = ResourceHelper.getString("share_download_url");

		// The template receives the player name as its first argument and the download URL as its
		// second, so a template such as "%s plays! %s" fills both in that order.
		String twitterText = String.format(templateTwitterText, playerName, appUrl);

		// The StringBuilder adds nothing to the result; the formatted text is returned unchanged.
		return sb.append(twitterText).toString();
	}

	/**
	 * Mailシェア文言生成
	 * 
	 * @param playerName
	 *            プレイヤー名
	 * @return 生成結果
	 */
	private String buildMailText(String playerName) {
		StringBuilder sb = new StringBuilder();

		String templateTwitterText = ResourceHelper.getString("share_mail_text_format");

		String appUrl = ResourceHelper.getString("share_download_url");

		// The mail template takes the same two arguments as the Twitter one: player name, then
		// download URL.
		String mailText = String.format(templateTwitterText, playerName, appUrl);

		return sb.append(mailText).toString();
	}

	/**
	 * twitterシェア
	 */
	public void shareToTwitter() {
		try {

			// The share text is built from getPlayerName, which falls back to the invite code when
			// no name is registered.
			String text = buildTwitterText(getPlayerName());

			// The text is URL encoded before it goes into the share URL template, so spaces and
			// symbols in it cannot break the URI.
			Uri uri = Uri.parse(String.format(ResourceHelper.getString("share_twitter_submit_url_format"), urlEncode(text)));

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// ACTION_VIEW hands the URI to whichever app handles it; when none does,
			// ActivityNotFoundException leads to the Twitter error dialog.
			startActivity(intent);

		} catch (UnsupportedEncodingException e) {
			// An encoding failure while building the URL shows the generic error dialog instead.
			SgpUtility.showMessageDialog(activity, ResourceHelper.getString("dialog_msg_invite_unkonwn_error"));
		} catch (ActivityNotFoundException anfe) {
			SgpUtility.showMessageDialog(activity, ResourceHelper.getString("dialog_msg_invite_call_twitter_error"));
		}
	}

	/**
	 * mailシェア
	 */
	public void shareByMail() {
		try {
			// An ACTION_SENDTO intent with a bare "mailto:" URI is offered only to email apps and
			// leaves the recipient empty.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceHelper.getString("share_mail_subject"));
			emailIntent.putExtra(Intent.EXTRA_TEXT, buildMailText(getPlayerName()));
			startActivity(emailIntent);

		} catch (ActivityNotFoundException anfe) {
			SgpUtility.showMessageDialog(activity, ResourceHelper.getString("dialog_msg_invite_call_mailer_error"));
		}
	}

	/**
	 * SDCARDパスを取得ロジック共通化.App内データプライベートDirectory
	 * 
	 * @return
	 */
	public String getAppDirectoryPath() {
		String str = activity.getAppBean().getExternalDirPath();
		// String.valueOf means a null external path still yields text, "null/", rather than
		// throwing.
		String extDirPath =new StringBuilder(String.valueOf(str)).append("/").toString();
		activity.logInfo("getSDCardPath : " + extDirPath);
		StringBuilder sb = new StringBuilder();
		// No separator is placed between the package name and AppConstants.dataDirectory, so any
		// separator there must come from that constant.
		return sb.append(extDirPath).append(getPackageName())
					.append(AppConstants.dataDirectory)
					.toString();
	}

	/**
	 * プレイヤー名を返す
	 * 
	 * @return
	 */
	public String getPlayerName() {
		String registerName = appBean.getRegisterName();
		// A null or empty registered name falls back to the invite code, so the share texts always
		// carry some identifier.
		if(registerName == null || registerName.length() == 0) {
			return Option.getInstance().getInviteCode();
		} else {
			return registerName;
		}
	}

	/**
	 * 幅320基準の値を画面幅に合わせて変換
	 * 
	 * @param num
	 * @return
	 */
	public int scaleToScreen(int num) {
		// Values are in units of a 320-wide design and round half up; for example, on a 1080 pixel
		// wide screen 13 becomes 1080*13/320+0.5 = 44.375, truncated to 44.
		return (int) (SgpUtility.getScreenWidth(this) * (1.0f * num) / 320 + 0.5);
	}

	/**
	 * ADVページのタイトルを取得
	 * 
	 * @param scenarioItem
	 *            ADVページ情報
	 * @return タイトルの文字列を返す
	 */
	public String getScenarioTitle(ScenarioItem scenarioItem) {

		String resultStr = "";

		// mcw_typeが有効であればタイトルのみ
		if (isMcwTypeSet()) {
			resultStr = scenarioItem.getTitle();
		// タイプ１以外はキャラ名を付ける
		} else if (!scenarioItem.isTypeOne()) {
			// Every scenario that is not type one gets the character thumbnail and a space before
			// its title.
			resultStr = scenarioItem.getCharacterThumbnail() + " "
					+ scenarioItem.getTitle();
		// タイプ１はキャラ名表示の設定が有効な場合のみキャラ名を付ける
		} else if (isPrologueCharaDisplay() == true) {
			// Type one scenarios get the prefix only when isPrologueCharaDisplay is true, which
			// includes the case where the key is missing.
			resultStr = scenarioItem.getCharacterThumbnail() + " "
					+ scenarioItem.getTitle();
		} else {
			resultStr = scenarioItem.getTitle();
		}
		return resultStr;
	}

	/**
	 * set Layout ByDp.
	 * 
	 * @param view
	 *            　View
	 * @param width
	 *            　幅
	 * @param height
	 *            　高さ
	 * @param margins
	 *            　マージン:{left,top,right,bottom} ※ptUnit
	 */
	public void setViewLayout(View view, int width, int height, int[] margins) {
		// Any margins array whose length is not exactly four is ignored and the view is left
		// untouched; width, height and all four margins are scaled with scaleToScreen.
		if (view != null && margins.length == 4) {
			try{
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						scaleToScreen(width),
						scaleToScreen(height));
				param.setMargins(scaleToScreen(margins[0]), scaleToScreen(margins[1]),
						scaleToScreen(margins[2]), scaleToScreen(margins[3]));
				// The new params are LinearLayout params whatever the parent's type.
				view.setLayoutParams(param);
			} catch(ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * set Layout ByDp.
	 * 
	 * @param view
	 *            元のView
	 * @param margins
	 *            　マージン:{left,top,right,bottom}
	 */
	public void setViewMargins(View view, int[] margins) {
		if (view != null && margins.length == 4) {
			try {
				// If the parent is not a LinearLayout the cast throws, the exception is printed
				// and the margins stay unchanged.
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				// The margins are changed in place and take effect on the view's next layout pass.
				param.setMargins(scaleToScreen(margins[0]),
						scaleToScreen(margins[1]), scaleToScreen(margins[2]),
						scaleToScreen(margins[3]));
			} catch(ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * 画像レイアウト（基準：幅）
	 * @param imageView 画像View
	 * @param drawable 画像
	 * @param width 調整後幅
	 * @param margin マージン
	 */
	public void setImageLayout(ImageView imageView,Drawable drawable,int width,Integer[] margin) {
		// Without a gravity argument the image is centred.
		setImageLayoutWithGravity(imageView, drawable, width, margin,Gravity.CENTER);	
	}

	/**
	 * 画像レイアウト（基準：幅）
	 * @param imageView 画像View
	 * @param drawable 画像
	 * @param width 調整後幅
	 * @param margin マージン
	 * @param gravity imageViewの配置方向
	 */
	public void setImageLayoutWithGravity(ImageView imageView,Drawable drawable,int width,Integer[] margin,int gravity) {

		// ハンドリング要素チェック
		if (imageView == null || drawable == null) {
			// A missing view or drawable makes the method do nothing.
			return;
		}

		// マージンチェック
		if(margin==null || margin.length!=4) {
			// The four margins are used as raw pixels, unlike setViewLayout, which scales them.
			return;
		}

		// 幅
		float widthFloat = (float)width;
		float backImageWidth = (float) drawable.getIntrinsicWidth();
		float backImageHeigh = (float) drawable.getIntrinsicHeight();
		// 高さ
		int heigth = (int)(widthFloat / backImageWidth * backImageHeigh + 0.5);

		try{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, heigth);
			param.setMargins(margin[0],margin[1],margin[2],margin[3]);
			param.gravity = gravity;
			imageView.setLayoutParams(param);
		} catch(ClassCastException e) {

		}
	}

	/**
	 * ADVページを再生するインテントに遷移する<br>
	 * 途中から再開の設定が有効で advDbFilePath が GlobalPreferences に保持されている値と等しい場合は
	 * 「続きから」/「最初から」を選ぶダイアログを表示し、それ以外は上書き確認ダイアログを表示する
	 * 
	 * @param advDbFilePath
	 *            ADVページ情報を含むDBファイルのパス
	 * @param isRestart
	 *            再度の再生か
	 */
	public void startScenario(final String advDbFilePath, boolean isRestart) {

		// When resume is off, the saved position is cleared and playback starts at once with no
		// dialog.
		if (isOptionOn()) {
			if ( ! isRestart) {
				// advDbFilePath must not be null here because equals is called on it; only a
				// first, non-restart request for the same file that was playing offers Continue.
				if (advDbFilePath.equals(GlobalPreferences.getInstance().getDefaultString(
						ScenarioConstants.nowDbFilePathKey))) {
					// 途中から再開の場合
					showContinueDialog(advDbFilePath);
				} else {
					// GlobalPreferencesのファイルパスと遷移パス不一致
					showOverwriteDialog(advDbFilePath);
				}
			} else {
				// 繰り返し遷移
				showOverwriteDialog(advDbFilePath);
			}
		} else {
			// 途中から再開が無効になっている場合
			resetScenarioPrefs();
			startScenarioFile(advDbFilePath);
		}
	}

	/**
	 * 
	 * @param title
	 *            ヘッダのタイトルとして表示する文字列
	 * @param bundle
	 *            title内の可変文字列のバインドする配列型オブジェクト
	 */
    protected void setupHeaderWithTitle(String title, Object[] bundle) {
        // ヘッダー共通設定
        setupHeader();

        // ページタイトルセット
        setupTitle(title,bundle);
    }

    /**
     * キャラクターのバナー表示可否を判定
     * 
     * @param character
     *            対象キャラ
     * @return 判定結果：true / false（購入チェック対象のキャラは、購入フラグが1のシナリオが1つでもあれば true<br>
     *         購入チェック対象外のキャラ、または対象リストがない場合は true）
     */
    public boolean isCharacterVisible(final CharacterItem character) {
    	
    	// The result is true unless the character is on the purchase-check list and none of its
    	// scenarios has purchase flag 1.
    	boolean  result = false;

    		// A missing or empty PURCHASE_CHECK_ID_LIST makes every character visible.
    		String[] characRules = ResourceHelper.getStringArray("PURCHASE_CHECK_ID_LIST"); //　購入チェックの必要なキャラリスト

    		// 購入チェックされるキャラリストがあれば
    		if(characRules!=null && characRules.length!=0) {

    			// 対象キャラに購入チェックの必要があるか判定
    			boolean needLoginId = false;
        		for(int i=0;i<characRules.length;i++) {
        			// The match is exact and case sensitive, and the loop stops at the first hit.
        			if(characRules[i].equals(character.getCharacterId())) {
        				// 購入チェック必要性あり
        				needLoginId = true;
        				break;
        			}
        		}

        		// 購入チェックされるキャラ
        		if(needLoginId){
        			boolean isLogin  = false;
            		List<ScenarioItem> scenarios = character.getScenarios();
            		// A listed character becomes visible as soon as any of its scenarios has
            		// purchase flag 1; one with no scenarios stays hidden.
            		for (ScenarioItem scenario : scenarios) {
    					// 購入フラグが1のシナリオが1つでもあれば
    					if (1 == scenario.getPurchaseFlg()){
    						isLogin  = true;
    						break;
    					}
    				}
            		result = isLogin;
        		} else {
        			// 購入チェック対象外のキャラ
        			result = true;
        		}
        		logInfo("***バナー表示可否 = " + result + " / characterId = " + character.getCharacterId());
        		return result;
    		} else{
    			// 購入チェックされるキャラなし
    			logInfo("***バナー表示キャラリスト(無) = " + characRules);
    			return true;
    		}
    }

    /**
     * 姓・名の文字数が1～10文字か判定
     * @param familyname
     * @param firstname
     * @return 判定結果
     */
    public boolean isValidLength(String familyname,String firstname) {
       // Both names must be 1 to 10 characters, both ends included: "" or an 11 character name
       // fails, and a null name throws NullPointerException.
       if (familyname.length() > 10 || familyname.length() < 1 ||
                firstname.length() > 10 || firstname.length() < 1)
            return  false;
        return true;
    }

    /**
     * テキストのサイズを算出（ｐｔ→ｐｘ換算）
     * 
     * @param ptSize
     * @return
     */
    public float calculateTextSize(int ptSize) {
        Paint mNotifyPaint;
        // The point size is first scaled to the screen as a design unit, then stretched by the
        // ratio of full line height to ascent.
        float size = scaleToScreen(ptSize);
        mNotifyPaint = new Paint();
        mNotifyPaint.setAntiAlias(true);
        mNotifyPaint.setTypeface(Typeface.SERIF);
        float height = mNotifyPaint.descent() - mNotifyPaint.ascent();
        // ascent is negative, so 0 - ascent is its magnitude; for example, if ascent were -28 and
        // descent 7, the height would be 35 and a scaled size of 40 would become 40/28*35 = 50.
        // The Paint keeps its default text size, so only that size's proportions matter.
        return (size / (0 - mNotifyPaint.ascent())) * height;
    }

	/**
	 * ヘッダーのタイトル、戻るボタン、マイページボタンをセットする
	 * 
	 * @param title ヘッダーのタイトルとして表示する文字列
	 * @param bundle　title内の可変文字列のバインドする配列型オブジェクト
	 */
    protected void setupHeaderBackMypage(String title, Object[] bundle) {

        // ヘッダー共通設定
        setupHeader();

    	// ページタイトルセット
        setupTitle(title ,bundle);

        // BACKボタンセットアップ
        setupBackButton();

        // マイページボタンセットアップ
        setupMypageButton();
    }

	/**
	 * ヘッダーのタイトル、戻るボタンをセットする
	 * 
	 * @param title ヘッダーのタイトルとして表示する文字列
	 * @param bundle　title内の可変文字列のバインドする配列型オブジェクト
	 */
    protected void setupHeaderBack(String title, Object[] bundle) {

    	// ページタイトルセット
        setupTitle(title ,bundle);

    	// BACKボタンセットアップ
        setupBackButton();

        // ヘッダー共通設定
        setupHeader();

    }
    /**
     * 
     * @param idName res -> id string
     * @return
     */
	public int getIdResource(String idName) {
		// The id is looked up by name through the config, so renaming a view in a layout without
		// changing the string here breaks the lookup.
		return ResourceHelper.getResourceId(idName, "id");
	}

	/**
	 * ヘッダーのタイトル、戻るボタン、削除ボタンをセットする
	 * 
	 * @param title ヘッダーのタイトルとして表示する文字列
	 * @param bundle　title内の可変文字列のバインドする配列型オブジェクト
	 */
    protected void setupHeaderBackDelete(String title, Object[] bundle) {

        // ヘッダー共通設定
        setupHeader();

    	// ページタイトルセット
        setupTitle(title ,bundle);

    	// BACKボタンセットアップ
        setupBackButton();

        // 削除ボタンセットアップ
        setupDeleteButton();

    }

    /**
     * BACKキーが離されたら戻る処理を行う
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on only when the key is released; that event returns false without
        // reaching super, so the framework never handles it, while every other key event,
        // including back's key down, passes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onBack(null);
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ジェスチャー検知で処理されなかったタッチイベントは配信しない
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Until onCreate creates the detector every touch passes through; afterwards any event the
        // detector reports as not handled is dropped and never reaches the views.
        if (gestureDetector2 != null && !gestureDetector2.onTouchEvent(event)) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Drawableリソース名に対応するリソースのリソースIDの取得
     * @param drawableResourceIdName string
     * @return id
     */
    public int getDrawableResource(String drawableResourceIdName) {
    	// Same name-based lookup as getIdResource, but for drawables.
    	return ResourceHelper.getResourceId(drawableResourceIdName, "drawable");
    }

    /**
     * ヘッダーのタイトル、戻るボタン、保存ボタンをセットする
     * 
     * @param title ヘッダーのタイトルとして表示する文字列
     * @param bundle　title内の可変文字列のバインドする配列型オブジェクト
     */
    protected void setupHeaderBackSave(String title, Object[] bundle) {

        // ヘッダー共通設定
        setupHeader();

    	// ページタイトルセット
        setupTitle(title ,bundle);

    	// BACKボタンセットアップ
        setupBackButton();

        // 保存ボタンセットアップ
        setupSaveButton();

    }

    /**
     * ColorIdName(color定義の色名称)からその色名称に対応するColor値を取得
     * 
     * @param colorIdName Color名称
     * @return 変換結果
     */
	public int getColorResource(String colorIdName) {
		// The named colour resource is read as text and parsed; Color.parseColor accepts forms
		// such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for anything else.
		return Color.parseColor(
				getString(
						ResourceHelper.getResourceId(colorIdName, "color")
						)
				);
	}

    @Override
    protected void confirmExit() {
        // The exit confirmation text comes from SGP_MSG_CONFIRM_EXIT, and the choice is handled by
        // BaseActivityExitConfirmListener.
        SgpUtility.showConfirmDialog(BaseActivity.this, new BaseActivityExitConfirmListener(this), ResourceHelper.getString("SGP_MSG_CONFIRM_EXIT"));
    }

    /**
     * DatabaseStillManagerから、静止画リソース名を取得
     * @param backgroundSoundId 対象DB名
     * @return 画像リソース名称一覧 例："xxx.png"
     */
    public List<String> getStillNames(String backgroundSoundId) {
		// Any still-image database singleton is closed first, even one for the same name, so only
		// one still database is open at a time.
		if(DatabaseStillManager.getInstance() != null) {
			DatabaseStillManager.getInstance().close(); 
		}
		// 指定DBファイルを対象とするシングルトン作成
		DatabaseStillManager.create(getApplicationContext(), backgroundSoundId);
		// The list comes from the singleton just created for the given name.
		List<String> list = DatabaseStillManager.getInstance().listFileNames();
		return list;	
	}
	
	/**
	 * 終了前に開いているシナリオ・静止画のDBを解放する
	 */
	private void releaseResources() {
		// Both database singletons are released only if they exist, so this is harmless when no
		// scenario or still-image database was ever opened.
		if (DatabaseScenarioManager.getInstance() != null) {
			DatabaseScenarioManager.getInstance().release();
		}
		if (DatabaseStillManager.getInstance() != null) {
			DatabaseStillManager.getInstance().close();
		}
	}

	/**
	 * アプリ終了処理
	 */
	@Override
	public void exitProcess() {
		// Shutdown order: release the open databases, clear the preference, loader and sound
		// singletons, move the task to the background, then end the process.
		releaseResources();

		final GlobalPreferences globalP = GlobalPreferences.getInstance();

		globalP.clearInstance();

		LoadDataManager.getInstance().clearInstance();

        SoundManagerUtils.getInstance().resetInstance();

        // Moving the task back first makes the app leave the screen before its process is ended.
        BaseActivity.this.moveTaskToBack (true);

        // Activity強制終了
        android.os.Process.killProcess(android.os.Process.myPid());

        System.gc();

        BaseActivity.this.finish();
	}

	/**
	 * DatabaseStillManagerから、静止画アルバムリソース名を取得
	 * 
	 * @param characterID 対象DB名
	 * @return アルバムリソース名称一覧
	 */
    public List<String> getStillFileNames(String characterID) {
		// Same close-then-create sequence as getStillNames, but it returns album names for the
		// given character's database.
		if(DatabaseStillManager.getInstance() != null) {
			DatabaseStillManager.getInstance().close(); 
		}
		// 指定DBファイルを対象とするシングルトン作成
		DatabaseStillManager.create(getApplicationContext(), characterID);
		List<String> list = DatabaseStillManager.getInstance().listAlbumNames();
		return list;
	}

    /**
     * 静止画アルバム取得状態を確認
     * 
     * @param albumId アルバムリソースID
     * 
     * @return 保存済みのIDと一致しない：true / そうでない：false
     */
    public boolean isNotInLoadedList(String albumId) {
    	boolean result = false;
    	// The result is true when albumId matches no loaded still id, compared without case, so
    	// "ABC" matches a stored "abc" and gives false; an empty list gives true.
    	List<String> ids = LoadDataManager.getInstance().getStillIds();
    	for(int i=0;i<ids.size();i++) {
    		// 保存済み
    		if((ids.get(i).toString()).compareToIgnoreCase(albumId)==0) {
    			result = false;
    			return result;
    		}
    	}
		result = true;
		return result;
	}

    /**
     * お知らせの状態判定
     * @PARAM newsId お知らせID
     * @return お知らせIDと合致しない　true
     */
	public boolean isNotInPendingList(String newsId) {
		boolean result = false;
		// Same case-insensitive lookup as isNotInLoadedList, against the loaded news ids.
		List<String> ids = LoadDataManager.getInstance().getNewsIds();
    	for(int i=0;i<ids.size();i++) {
    		// 保存済み
    		if((ids.get(i).toString()).compareToIgnoreCase(newsId)==0) {
    			result = false;
    			return result;
    		}
    	}
		result = true;
		return result;
	}

    /**
     * アプリケーション再起動用のブロードキャストを1秒後にアラームで発行する
     */
	public void showVersionDialog() {
		// A reboot broadcast aimed at BootReceiver is scheduled for one second from now.
		Intent navigation = new Intent("com.solrodex.smap.action.REBOOT_APPLICATION");

		// アプリを一意に特定する為のID
		Uri.Builder builder = new Uri.Builder();
		// Intent data takes part in PendingIntent matching, so this URI together with request code
		// 0 identifies the pending broadcast that FLAG_CANCEL_CURRENT replaces.
		builder.scheme(BaseActivity.this.getPackageName());

		navigation.setData(builder.build());
		navigation.setClass(getApplicationContext(), BootReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, navigation, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// RTC_WAKEUP fires at wall-clock time now plus 1000 ms, even if the device is asleep.
		calendar.add(Calendar.MILLISECOND, 1000);

		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		GlobalPreferences pref = GlobalPreferences.initialize(this);
		// The suspended-game flag is cleared, so the next isGameSuspended check returns false.
		pref.setIllegalTransition(false);

	}

	/**
	 * ADVページを再生する
	 * 
	 * @param advFilePath 再生するADVページのDBファイルパス
	 */
	public void startScenarioFile(String advFilePath) {
		// A null path is only logged and nothing is started.
		if (advFilePath == null) {
			logInfo("再生するシナリオのファイルパスが未設定です。");
			return;
		}

		// StartActivityに遷移して、ADVページを再生する
		Intent i = new Intent(getApplicationContext(), StartActivity.class);

		// DB_NAME is the text after the last "/", for example "/a/b/ch1.db" gives "ch1.db"; a path
		// with no "/" is used whole, and because split drops trailing empty strings, "/a/b/" gives
		// "b".
		i.putExtra("DB_NAME", advFilePath.split("/")[advFilePath.split("/").length - 1]);

		i.putExtra("db_file_path", advFilePath);
		startActivity(i);
	}

	/**
	 * ADVページを再生するインテントに遷移して、この画面は削除する
	 * 
	 * @param advFilePath
	 *            再生するADVページのDBファイルパス
	 */
	public void startScenarioAndFinish(String advFilePath) {
		// The new activity is started before this one finishes.
		startScenarioFile(advFilePath);
		BaseActivity.this.finish();
	}

	/**
	 * 初回起動フラグの是非判定
	 * 
	 * @return 初回起動フラグの判定結果：true / false
	 */
	public boolean isFirstStarting() {
		GlobalPreferences pref = GlobalPreferences.initialize(this);
		// These flags are stored as strings; a missing key reads as "false", and only "true" in
		// any letter case counts as set.
		return Boolean.parseBoolean(pref.getDefaultStringOr(
				"isFirstStarting", "false"));
	}

	/**
	 * プロローグ表示済フラグの是非判定
	 * 
	 * @return プロローグ表示済フラグの判定結果：true / false
	 */
	public boolean isCommonPrologueShown() {
		GlobalPreferences pref = GlobalPreferences.initialize(this);
		return Boolean.parseBoolean(pref.getDefaultStringOr(
				"isCommonPrologue", "false"));
	}

	/**
	 * ローディングデータファイルダウンロード是非判定
	 * 
	 * @return ローディングデータファイルダウンロード判定結果：true / false
	 */
	public boolean isLoadingDataDownloaded() {
		GlobalPreferences pref = GlobalPreferences.initialize(this);
		return Boolean.parseBoolean(pref.getDefaultStringOr(
				"pref_key_loading_data_downloaded", "false"));
	}

	/**
	 * ローディングデータファイル解凍是非判定
	 * 
	 * @return ローディングデータファイル解凍済判定値Boolean型 true / false
	 */
	public boolean isDataUnpacked() {
		// The marker ties unpacking to the current data version, for example version "5" gives
		// "unpacked_5"; a new data version therefore reads as not unpacked until markDataUnpacked
		// writes the new marker.
		String unpackedStr = "unpacked_" + ResourceHelper.getDataVersion();
        GlobalPreferences pref = GlobalPreferences
                .initialize(this);
        String fileVersion = pref.getDefaultString(
                "pref_key_tar_file_unpacked");
        // getDefaultString must not return null here, because equals is called on its result.
        return fileVersion.equals(unpackedStr);
	}

	/**
	 * BACKボタン処理
	 * @param view
	 */
	public void onBack(View view) {
	    // Clearing the flag before finishing means leaving through back does not count as a
	    // suspended game on the next onResume.
	    GlobalPreferences.getInstance().setIllegalTransition(false);

		// Activityを閉じる
		finishWithResult(RESULT_OK, null);
	}

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		// super.onCreate runs first so the superclass config is ready; the three fields below are
		// aliases of that one object.
		super.onCreate(savedInstanceState);
		ResourceHelper = resourceHelper = d = config;
    	// 　データベースシングルトンインスタンス　保証
        if (DatabaseManager.getInstance() == null) {
            // The database singleton is created once per process; later activities reuse it.
            DatabaseManager.initialize(getApplicationContext());
        }
        int ttlSec = 600;
        // This sets a 600 second, ten minute, lifetime for cached DNS lookups.
        System.setProperty("networkaddress.cache.ttl", String.valueOf(ttlSec));// DNSキャッシュの寿命を設定
        // The sound manager is initialised with each activity that is created.
        SoundManagerUtils.getInstance().init(this);// 初期インスタンス作成

        // Activity名を取得
        String thisActivity = this.getClass().getName();
        String openning = OpeningMovieActivity.class.getName();
        String start = StartActivity.class.getName();
        String launcher = GoMyPageActivity.class.getName();
        String loading = InitialDataLoadActivity.class.getName();
        String whiteViewActivity = YouHaveGotMailActivity.class.getName();
        // The five screens compared below keep their own backgrounds; every other screen gets
        // x02_01_base on its window's decor view.
        View main = this.getWindow().getDecorView();
        
        // 各Activityによって背景を変える
        if (thisActivity.equals(openning)) {
        	// オープニングムービーではなにもしない
        } else if (thisActivity.equals(start)) {
        	// ADV遷移Activityでもなにもしない
        } else if (thisActivity.equals(launcher)) {
        	// ローダーActivityでもなにもしない
        } else if (thisActivity.equals(loading)) {
        	// データ解凍画面でもなにもしない
        } else if (thisActivity.equals(whiteViewActivity)) {
        	// メール取得画面でもなにもしない
        } else {
        	main.setBackgroundResource(getDrawableResource("x02_01_base"));
        }		
		
		// The system UI flag call needs API level 14 or higher, hence the version guard.
		if(Build.VERSION.SDK_INT >= 14) {
			hideSystemUi();
		}
		
        // 端末のあらゆるジェスチャの検知を可能とする
        gestureDetector2 = new GestureDetector(getApplicationContext(), new BaseActivityDebugSwipeListener(this));
	}

    @Override
    protected void onDestroy() {
        // After super.onDestroy, only the first child of the content root and its subtree are
        // recycled.
        super.onDestroy();
		ViewGroup rootView = (ViewGroup)BaseActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
		if(rootView!=null && rootView.getChildCount()!=0) {
			recycleViewResources(rootView.getChildAt(0));
		}

		System.gc();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The sound manager's pause handler is started with this activity whenever any screen
        // pauses.
        SoundManagerUtils.getInstance().startPauseHandler(this);

        // ユーザーデータの差分反映
        // 初回起動しない場合
        if (!this.getClass().equals(OpeningMovieActivity.class) && !isFirstStarting()) {
        	// User data is synced on pause except on the opening movie screen or during the first
        	// start, using the auth code held in appBean.
        	UserDataManager userDataManager = new UserDataManager(appBean.getAuthCode());
        	userDataManager.syncUserData();
        }
    }

    /**
     * 中断されたアクティビティ状態を復元
     * 
     * @param bundle
     */
    @Override
    protected void onRestoreInstanceState(android.os.Bundle bundle) {
    	// The saved values are copied back into the intent's extras, so subclasses that read
    	// getIntent see the same eleven keys after the activity is recreated; only keys with
    	// non-null values are copied.
    	super.onRestoreInstanceState(bundle);

    	if(bundle.getString("characterId")!=null) {
    		getIntent().putExtra("characterId", bundle.getString("characterId"));
    	}
    	if(bundle.getString("scenarioId")!=null) {
    		getIntent().putExtra("scenarioId", bundle.getString("scenarioId"));
    	}
    	if(bundle.getString("mailId")!=null) {
    		getIntent().putExtra("mailId", bundle.getString("mailId"));
    	}
    	if(bundle.getString("guideId")!=null) {
    		getIntent().putExtra("guideId", bundle.getString("guideId"));
    	}
    	if(bundle.getString("newsId")!=null) {
    		getIntent().putExtra("newsId", bundle.getString("newsId"));
    	}
    	if(bundle.getString("faqId")!=null) {
    		getIntent().putExtra("faqId", bundle.getString("faqId"));
    	}
    	if(bundle.getString("filePath")!=null) {
    		getIntent().putExtra("filePath", bundle.getString("filePath"));
    	}
    	if(bundle.getString("scenarioKbn")!=null) {
    		getIntent().putExtra("scenarioKbn", bundle.getString("scenarioKbn"));
    	}
    	if(bundle.getString("title")!=null) {
    		getIntent().putExtra("title", bundle.getString("title"));
    	}
    	if(bundle.getString("DB_NAME")!=null) {
    		getIntent().putExtra("DB_NAME", bundle.getString("DB_NAME"));
    	}
    	if(bundle.getString("db_file_path")!=null) {
    		getIntent().putExtra("db_file_path", bundle.getString("db_file_path"));
    	}

    }

	@Override
	public void onResume() {
		super.onResume();

		// Sound handling needs sound_type "1" and a screen that is not in restricted keyguard
		// input mode; in that case the sound manager's onPause hook is called with this activity.
		if (isSoundTypeOn()) {
			boolean isKeyguardLocked = false;

			KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (!myKM.inKeyguardRestrictedInputMode()) {
				// it is not locked
				isKeyguardLocked = false;
			} else {
				// it is locked
				isKeyguardLocked = true;
			}

			if (!isKeyguardLocked) {
					SoundManagerUtils.getInstance().onPause(this);
			}
		}

		// 終了指定付きで起動された場合は以降の処理を行わない
		if(getIntent().getBooleanExtra("exit", false)) {
			// An activity launched with the exit extra set to true skips incentives, the expiry
			// check and the version check.
			return;
		}

		// A suspended game or a first start also skips everything below, including the version
		// check at the end.
		if(isGameSuspended() || isFirstStarting()) {
			return;
		}
		
		// 未送信のインセンティブ情報を送信します。
		{
			// Each unsent incentive record is sent through its own API object, using the config's
			// identifier as client id and the record's auth code, term id, event type and check
			// date; an empty list sends nothing.
			List<SendIncentiveItem> incentive = DatabaseManager.getInstance().getSendIncentives();
	
			// 取り出し
			for(int i = 0; i < incentive.size(); i++){
	    		SendIncentiveItem item = incentive.get(i);//取り出した任意のSendIncentiveItem
	    		logInfo("-----game incentive send : " + item.toString());
	    		
				GameIncentiveRegistrationApi api = new GameIncentiveRegistrationApi(this);
				String clientId = ResourceHelper.getIdentifier();
				String authCode = item.getAuthCode();
				String tid = item.getTermId();
				String eventType = item.getEventType();
				long previousTime = item.getCheckDate();
				api.sendRegistration(clientId, authCode, tid, eventType, previousTime);
	
	    	}
		}

		GlobalPreferences pref = GlobalPreferences.getInstance();
		// The expiry check does nothing on the listed screens; elsewhere the data state decides
		// between returning to my page and restarting the data load.
		if (pref.isExpired()) {
			String thisActivity = this.getClass().getName();
			ResourceHelper.log("BaseActivity","現在のクラス名 : " + thisActivity);
			String nameActivity = NameRegistrationActivity.class.getName();
			String openning = OpeningMovieActivity.class.getName();
			String start = StartActivity.class.getName();
			String mailView = YouHaveGotMailActivity.class.getName();
			String loadView = InitialDataLoadActivity.class.getName();	
			if(
					thisActivity.equals(openning)||
					thisActivity.equals(start) ||
					thisActivity.equals(mailView) ||
					thisActivity.equals(nameActivity) ||	
					thisActivity.equals(loadView)
			   ) {
				//なにもしないで抜ける
			}else{
				// When the data is not loaded the user goes to my page; otherwise LoadDataManager
				// restarts loading from this activity.
				if (!LoadDataManager.getInstance().isDataLoaded()) {
					// マイページに戻します
					startMypage(null);
				} else {
					// データの読み込みをやり直す
					LoadDataManager.getInstance().restartLoad(this);
				}
			}
		}
		// The version check runs on every resume that gets this far.
		checkLoadedData();
	}

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
    	// Only string extras with non-null values are saved, under the same names that
    	// onRestoreInstanceState reads back.
    	if(getIntent().getStringExtra("characterId")!=null) {
    		outState.putString("characterId", getIntent().getStringExtra("characterId"));
    	}
    	if(getIntent().getStringExtra("scenarioId")!=null) {
    		outState.putString("scenarioId", getIntent().getStringExtra("scenarioId"));
    	}
    	if(getIntent().getStringExtra("mailId")!=null) {
    		outState.putString("mailId", getIntent().getStringExtra("mailId"));
    	}
    	if(getIntent().getStringExtra("guideId")!=null) {
    		outState.putString("guideId", getIntent().getStringExtra("guideId"));
    	}
    	if(getIntent().getStringExtra("newsId")!=null) {
    		outState.putString("newsId", getIntent().getStringExtra("newsId"));
    	}
    	if(getIntent().getStringExtra("faqId")!=null) {
    		outState.putString("faqId", getIntent().getStringExtra("faqId"));
    	}
    	if(getIntent().getStringExtra("filePath")!=null) {
    		outState.putString("filePath", getIntent().getStringExtra("filePath"));
    	}
    	if(getIntent().getStringExtra("scenarioKbn")!=null) {
    		outState.putString("scenarioKbn", getIntent().getStringExtra("scenarioKbn"));
    	}
    	if(getIntent().getStringExtra("title")!=null) {
    		outState.putString("title", getIntent().getStringExtra("title"));
    	}
    	if(getIntent().getStringExtra("DB_NAME")!=null) {
    		outState.putString("DB_NAME", getIntent().getStringExtra("DB_NAME"));
    	}
    	if(getIntent().getStringExtra("db_file_path")!=null) {
    		outState.putString("db_file_path", getIntent().getStringExtra("db_file_path"));
    	}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected final void onStop() {
		// onStop is final, so subclasses cannot override it.
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Low profile mode is applied again whenever window focus changes, including when a dialog
		// closes.
		if(Build.VERSION.SDK_INT >= 14) {
			hideSystemUi();
		}
	}

	/**
	 * 現在のデータバージョンで解凍済みであることを
	 * pref_key_tar_file_unpacked に記録する
	 */
	public void markDataUnpacked() {

		String unpackedStr = "unpacked_" + ResourceHelper.getDataVersion();

        GlobalPreferences pref = GlobalPreferences
                .initialize(this);
        // This writes the same marker that isDataUnpacked compares against.
        pref.putDefaultString("pref_key_tar_file_unpacked", unpackedStr);
	}

	/**
	 * ゲームが中断されたことを表す値
	 */
	public boolean isGameSuspended() {
		// Suspended means the illegal-transition flag is set; onBack, showVersionDialog and
		// startMypage's general path clear it.
		return GlobalPreferences.getInstance().isIllegalTransition();
	}

	/**
	 * mcw_type 機能設定が有効かを判定する
	 * 
	 * @return 判定結果
	 */
	public boolean isMcwTypeSet() {
		String mcwType = ResourceHelper.getString("mcw_type");
		// Only "1" enables mcw_type; this instance check matches the static isMcwEnabled but reads
		// this activity's config.
		return "1".equals(mcwType);
	}

	/**
	 * メール送信先設定を判定する
	 * 
	 * @return 送信先設定の判定結果：true / false
	 */
	public boolean isMailSendToEnabled() {
		String mailSendToType = ResourceHelper.getString("mail_sendTo_type");
		// 0のときはtrueにしない
		return !("0".equals(mailSendToType));
	}

	/**
	 * マイページに遷移する
	 * 
	 * @param view
	 *            イベントを受けたエレメントのView
	 */
	public void startMypage(View view) {

		String thisActivity = this.getClass().getName();
		String start = StartActivity.class.getName();
		String mypage = MyPageActivity.class.getName();

		// From the scenario screen, my page is reached through GoMyPageActivity; on my page itself
		// nothing happens.
		if(thisActivity.equals(start)) {
			System.gc();
			// スタートActivityからは GoMyPageActivity を経由する
			Intent mypageIntent = new Intent(getApplicationContext(), GoMyPageActivity.class);
			// NEW_TASK with CLEAR_TOP finishes any activities above an existing instance of the
			// target in the task.
			mypageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mypageIntent);
		}else if(thisActivity.equals(mypage)){
			// 再読み込みは行わない
		}else {
			System.gc();
			Intent mypage2Intent = new Intent(getApplicationContext(), MyPageActivity.class);
			mypage2Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mypage2Intent);
			// Only this general path clears the illegal-transition flag; the path from the
			// scenario screen leaves it as it was.
			GlobalPreferences.getInstance().setIllegalTransition(false);
		}
	}

	/**
	 * サウンドが有効か判定
	 * 
	 * @return サウンドON/OFFの判定結果：ON：true / OFF：false
	 */
	public boolean isSoundTypeOn() {
		String soundType = ResourceHelper.getString("sound_type");
		// Only "1" enables sound; onResume uses this before touching the sound manager.
		return "1".equals(soundType);
	}

	/**
	 * バナーが有効か判定
	 * 
	 * @return バナーON/OFFの判定結果：ON：true / OFF：false
	 */
	public boolean isBannerEnabled() {
		String bannerType = ResourceHelper.getString("banner_type");
		// Only "1" enables banners; any other value, or none, disables them.
		return "1".equals(bannerType);
	}
	
	/**
	 * 掛け合いプロローグにおいて、名前・キャラ名を表示する設定か
	 * 
	 * 未設定の場合は true を返す
	 * 
	 * @return
	 */
	public boolean isPrologueCharaDisplay() {
		String enabledStr = ResourceHelper.getString("prologue_chara_display");
		ResourceHelper.log("BaseActivity.isPrologueCharaDisplayType()", "prologue_chara_display: " + enabledStr);

		// Same rule as the static isPrologueCharaDisplayEnabled: a missing key means true,
		// otherwise only "true" in any letter case.
		if (enabledStr == null)
			return true;

		return Boolean.parseBoolean(enabledStr);
	}

	/**
	 * スタートに飛ぶ
	 */
	public void returnToStart() {
		// 遷移後にこの画面は終了
        startActivity(new Intent(getApplicationContext(), StartActivity.class));
        // The current screen is finished after the start screen is launched, so back does not
        // return to it.
        BaseActivity.this.finish();
	}

	/**
	 * 初回ローディング Activity へ遷移
	 */
	public void goToInitialDataLoad() {
    	// 遷移
        startActivity(new Intent(getApplicationContext(), InitialDataLoadActivity.class));
        // The current screen is finished after the loading screen is launched, so back does not
        // return to it.
        finish();
	}

	/**
	 * ADV-ページ情報のプリファレンス初期化
	 */
	public void resetScenarioPrefs() {
		GlobalPreferences pref = GlobalPreferences.getInstance();

		// NOTE. まとめて書き込み
		pref.putDefaultString(ScenarioConstants.nowAdvFileNameKey, "");
		// Read line "0" and an empty file name put the saved position at the start; the background
		// colour is saved as String.valueOf(Color.BLACK), which is "-16777216".
		pref.putDefaultString(ScenarioConstants.nowAdvReadLineKey, "0");
		pref.putDefaultString(ScenarioConstants.colorBackgroundKey, String.valueOf(Color.BLACK));

		// レイヤー数取得
		int layerNum = Integer.parseInt(ResourceHelper.getString("layer_count"));

		// キーの生成
		List<String> srcKeys = ScenarioConstants.buildSrcKeys(layerNum);
		List<String> flipKeys = ScenarioConstants.buildFlipKeys(layerNum);
		List<String> xKeys = ScenarioConstants.buildXKeys(layerNum);
		List<String> yKeys = ScenarioConstants.buildYKeys(layerNum);

		// 生成したキーを元にまとめて書き込み
		for (int i = 0; i < srcKeys.size(); i++) {
			// The loop length comes from srcKeys, so the flip, x and y key lists must be at least
			// as long; for example, layer_count 3 resets three sets of four keys.
			pref.putDefaultString(srcKeys.get(i), "");
			pref.putDefaultString(xKeys.get(i), "0");
			pref.putDefaultString(yKeys.get(i), "0");
			pref.putDefaultString(flipKeys.get(i), "");
		}

		// サウンドの初期化
		for (int i = 0; i < ScenarioConstants.soundSrcKeys.length; i++) {
			// The loop runs over soundSrcKeys, so the channel, volume, loop and wait arrays must
			// be at least as long.
			pref.putDefaultString(ScenarioConstants.soundChannelKeys[i], "");
			pref.putDefaultString(ScenarioConstants.soundSrcKeys[i], "");
			pref.putDefaultString(ScenarioConstants.soundVolumeKeys[i], "");
			pref.putDefaultString(ScenarioConstants.soundLoopKeys[i], "");
			pref.putDefaultString(ScenarioConstants.soundWaitKeys[i], "");
		}

		pref.putDefaultString(ScenarioConstants.isSelectFlagKey, "false");
		pref.putDefaultString(ScenarioConstants.selectEndLineKey, "0");
		pref.putDefaultString(ScenarioConstants.selectCharacterKey, "");
		pref.putDefaultString(ScenarioConstants.winVisibleKey, "");
		pref.putDefaultString(ScenarioConstants.winNameKey, "");
		pref.putDefaultString(ScenarioConstants.winTypeKey, "");
		pref.putDefaultString(ScenarioConstants.winTextKey, "");

		pref.putDefaultString("exp_params", "");

		pref.putDefaultString(ScenarioConstants.historyTextKey, "");

		// メール関連の情報もリセット
		pref.putDefaultString("pref_key_mail_acquisition_screen", "");
		// The mail acquisition state is cleared too, so a scenario started after a reset does not
		// pick up the previous mail's data.
		pref.putDefaultString("pref_key_mail_auth_code", "");
		pref.putDefaultString("pref_key_mail_id", "");
		pref.putDefaultString("pref_key_mail_character_id", "");
		pref.putDefaultString("pref_key_mail_scenairo_id", "");
		pref.putDefaultString("pref_key_mail_adv_name", "");
		pref.putDefaultString("pref_key_mail_title", "");
		pref.putDefaultString("pref_key_mail_recive_time", "");
		pref.putDefaultString("pref_key_mail_send_name", "");

		// 画面効果もリセット
		pref.putAutoSaveValue("screen_effect", "");
		// Screen effects are stored with putAutoSaveValue rather than putDefaultString; the effect
		// time resets to "0" and the others to empty.
		pref.putAutoSaveValue("screen_dir", "");
		pref.putAutoSaveValue("screen_time", "0");
		pref.putAutoSaveValue("screen_color", "");
		System.gc();

	}

	/**
	 * FaceBookへのシェア <br>
	 * Webページに飛ばす
	 */
	public void shareToFacebook() {
		try {
			// The Facebook page URL from resources opens in whatever app handles ACTION_VIEW; if
			// none does, an error dialog is shown.
			Uri uri = Uri.parse(ResourceHelper.getString("share_facebook_top"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));

		} catch (android.content.ActivityNotFoundException anfe) {
			SgpUtility.showMessageDialog(activity, ResourceHelper.getString("dialog_msg_invite_call_facebook_error"));
		}
	}

}
