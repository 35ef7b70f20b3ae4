package com.solrodex.smap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.ui.BannerView;
import com.solrodex.smap.ui.ObservableScrollView;
import com.solrodex.smap.ui.UnreadImageView;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

public final class MyPageActivity extends BaseActivity {
	ScenarioDownloadApi.OnScenarioDownloadFinishedListener downloadListener = new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
		@Override
		public void onDownloadFinished(int resultCode, String fileName, String result) {
			// The flag is cleared before the scenario starts, whatever resultCode is, so a later
			// tap on the resume button can start another download.
			scenarioDownloading = false;
			startScenarioFile(fileName);
		}
	};
	/* 個別の位置・サイズ指定 */
	private static final int[] newsPadding = { 6, 10, 0, 0 };
	private static final int[] newsIconMargin = { 48, 0, 0, 0 };
	public static final int[] storyTitleMargin = { 6, 180, 0, 0 };
	private static final int[] startButtonMargin = { 6, 0, 0, 0 };
	private static final int[] naviMargin = { 6, 0, 0, 0 };
	private static final int[] charaButtonMargin = { 6, 30, 6, 0 };
	private static final int[] spinoffButtonMargin = { 6, 6, 6, 0 };
	private static final int[] collectionMargin = { 6, 10, 6, 0 };
	public static final int[] collectionIconMargin = { 76, 6, 0, 0 };
	private static final int[] iconButtonMargin = { 6, 10, 6, 0 };
	private static final int[] bannerMargin = { 0, 392, 0, 10 };

	private Bitmap mypageBitmap = null;

	private ProgressDialog progressDialog;

	//シナリオのダウンロード中かどうかのステータス
	static boolean scenarioDownloading = false;

	private void updateStoryTitle() {
		if (findViewById(getIdResource("tv_storyTitle")) != null) {
			final TextView tvStoryTitle = (TextView) findViewById(getIdResource("tv_storyTitle"));
			ImageView imageView = (ImageView) findViewById(getIdResource("iv_startBtn"));
			Option option = Option.getInstance();
			GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
			if (option.isResumeStory()) {
				String nowCharacter = globalPreferences.getDefaultString("NOW_ADV_CHARACTER");
				String storyTitle = globalPreferences.getDefaultString(ScenarioConstants.chapterTitleKey);
				String chapterNo = globalPreferences.getDefaultString(ScenarioConstants.chapterNoKey);
				tvStoryTitle.setVisibility(View.VISIBLE);

				if (isMcwTypeSet()) {
					// Removes every occurrence of the character name followed by a space, not only
					// a leading one. With nowCharacter "Name" and title "Name Day One", the title
					// becomes "Day One".
					storyTitle = storyTitle.replace(nowCharacter + " ", "");
				}

				// Chapter "0" uses the no-chapter format. When the character is not shown, an
				// empty string still fills that slot, so the format keeps the same argument count.
				if ("0".equals(chapterNo)) {
					//キャラクター名を表示しない場合は空文字を渡す
					if (isPrologueCharaDisplay()) {
						tvStoryTitle.setText(String.format(config.getString("text_format_mypage_story_title_no_chapter"), nowCharacter, storyTitle));
					} else {
						tvStoryTitle.setText(String.format(config.getString("text_format_mypage_story_title_no_chapter"), "", storyTitle));
					}
				} else {
					// Argument order is character, title, chapter number.
					tvStoryTitle.setText(String.format(config.getString("text_format_mypage_story_title"), nowCharacter, storyTitle, chapterNo));
				}
				tvStoryTitle.setTextColor(getColorResource("chapter_color"));
				tvStoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateTextSize(8));
				tvStoryTitle.setBackgroundResource(getDrawableResource("x02_01_youarehere"));
				setViewLayout(tvStoryTitle, 192, 64, storyTitleMargin);
				imageView.setImageDrawable(config.getDrawable("x02_01_resumestory"));
				setViewLayout(imageView, 192, 64, startButtonMargin);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//シナリオファイルのDL処理
						if (!scenarioDownloading) {
							scenarioDownloading = true;
							System.gc();
							new ScenarioDownloadApi(MyPageActivity.this, downloadListener).download(GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.nowDbFileNameKey));
						}
					}
				});
			} else {
				tvStoryTitle.setBackgroundResource(getDrawableResource("x02_01_youarehere"));
				setViewLayout(tvStoryTitle, 192, 64, storyTitleMargin);
				// The view is styled and laid out as in the resume case before being hidden.
				// INVISIBLE still keeps its space, so the start button below does not shift.
				tvStoryTitle.setVisibility(View.INVISIBLE);
				imageView.setImageDrawable(config.getDrawable("x02_01_startyourromance"));
				setViewLayout(imageView, 192, 64, startButtonMargin);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), BuyStoryInfoActivity.class);
						intent.putExtra("scenarioKbn", config.getString("scenario_kbn_main"));
						intent.putExtra("title", "page_title_buy_story");
						startActivity(intent);
					}
				});
			}
		}
	}

	public void setupHeader() {
		// First start goes to name registration, then to initial data load once the prologue is
		// shown. Later starts without loaded data load from the cache. Only loaded data reaches
		// the page build.
		if (isFirstStarting()) {
			logInfo("初回起動");
			if (!Option.getInstance().hasUserName()) {
				Intent intent = new Intent(getApplication(), NameRegistrationActivity.class);
				startActivity(intent);
			} else if (isCommonPrologueShown()) {
				goToInitialDataLoad();
			} else {
				returnToStart();
			}
		} else if (!LoadDataManager.getInstance().isDataLoaded()) {
			logInfo("初回以外の起動 且つ 全起動データ取得処理：" + isLoadingDataDownloaded());
			LoadDataManager.initWithCachedData(this);
		} else {
			setupBackButton();
		}
	}

	/**
	 * ファイル展開処理
	 */
	public void setupMypageButton() {
		showContinueDialog(config.getString("wait_message"));
		// The files directory is reset before unpacking begins.
		FileUtils.resetFilesDir(activity);
		FileUtils.unpackInBackground(activity, new FileUtils.OnUnpackTerListener() {
			@Override
			public void onUnpackTerminated(boolean result) {
				// The wait dialog is closed on both success and failure.
				setupDeleteButton();
				if (result) {
					// These steps run only after a successful unpack. On failure the dialog's only
					// action is exiting the app.
					FileUtils.renameProloguesFromIni(activity);
					FileUtils.moveHtmlPolicy(getApplicationContext());
					FileUtils.moveHtmlTou(getApplicationContext());
					FileUtils.applyMetaData((BaseActivity) activity, SgpAppBean.getInstance(activity).getAuthCode());
				} else {
					SgpUtility.onDialogFinishedListener dialogListener = new SgpUtility.onDialogFinishedListener() {
						@Override
						public void onButtonClicked(int buttonId) {
							// アプリケーションを終了させる
							exitProcess();
						}
					};
					Dialog dialog = SgpUtility.showDialogWithTitle(activity, dialogListener, config.getString("dialog_msg_file_deployment_error"), "Error");
					dialog.show();
				}
			}
		});
	}

	public void setupBackButton() {
		// With the exit extra or a suspended game nothing is built here. onResume handles both
		// cases.
		if (getIntent().getBooleanExtra("exit", false) || isGameSuspended()) {
			return;
		}
		// The layout is built only after a first start or a shown common prologue. Otherwise the
		// user is sent back to the start.
		if (isFirstStarting() || isCommonPrologueShown()) {
			setContentView(config.getLayoutId("mypage_activity_layout"));
			setupHeaderWithTitle("page_title_myroom", null);
			ImageView imageView = (ImageView) findViewById(getIdResource("iv_news"));
			imageView.setImageDrawable(config.getDrawable("x02_01_seeallnews"));
			// new int[4] gives all-zero margins.
			setViewLayout(imageView, 64, 40, new int[4]);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), NewsListActivity.class);
					startActivity(intent);
				}
			});
			setViewLayout((RelativeLayout) findViewById(getIdResource("rl_news")), 64, 40, newsPadding);
			LinearLayout rlNavi = (LinearLayout) findViewById(getIdResource("rl_navi"));
			rlNavi.setBackgroundResource(getDrawableResource("x02_01_buttonbase"));
			setViewLayout(rlNavi, 116, 392, naviMargin);
			ImageView ivCharaBtn = (ImageView) findViewById(getIdResource("iv_charaBtn"));
			ivCharaBtn.setImageDrawable(config.getDrawable("x02_01_choose_a_character"));
			setViewLayout(ivCharaBtn, 104, 80, charaButtonMargin);
			ivCharaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), BuyStoryInfoActivity.class);
					intent.putExtra("scenarioKbn", config.getString("scenario_kbn_main"));
					intent.putExtra("title", "page_title_buy_story");
					startActivity(intent);
				}
			});
			ImageView ivSpinoffBtn = (ImageView) findViewById(getIdResource("iv_spinoffBtn"));
			ivSpinoffBtn.setImageDrawable(config.getDrawable("x02_01_go_to_spin_offs"));
			setViewLayout(ivSpinoffBtn, 104, 80, spinoffButtonMargin);
			ivSpinoffBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), BuyStoryInfoActivity.class);
					intent.putExtra("scenarioKbn", config.getString("scenario_kbn_spinoff"));
					intent.putExtra("title", "page_title_spinoff");
					startActivity(intent);
				}
			});
			ImageView ivCollectionBtn = (ImageView) findViewById(getIdResource("iv_collectionBtn"));
			ivCollectionBtn.setImageDrawable(config.getDrawable("x02_01_collection"));
			setViewLayout(ivCollectionBtn, 104, 76, new int[4]);
			ivCollectionBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), CollectionActivity.class);
					startActivity(intent);
				}
			});
			setViewLayout((RelativeLayout) findViewById(getIdResource("rl_collection")), 104, 76, collectionMargin);
			ImageView ivBookmarkBtn = (ImageView) findViewById(getIdResource("iv_bookmarkBtn"));
			ivBookmarkBtn.setImageDrawable(config.getDrawable("x02_01_bookmark"));
			setViewLayout(ivBookmarkBtn, 104, 42, iconButtonMargin);
			ivBookmarkBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), LoadBookMarkActivity.class);
					startActivity(intent);
				}
			});
			ImageView ivSettingBtn = (ImageView) findViewById(getIdResource("iv_settingBtn"));
			ivSettingBtn.setImageDrawable(config.getDrawable("x02_01_other"));
			setViewLayout(ivSettingBtn, 104, 42, iconButtonMargin);
			ivSettingBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(), MenuListActivity.class);
					// NEW_TASK with CLEAR_TOP brings an existing menu activity to the front
					// instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			// バナー
			if (isBannerEnabled()) {
				ObservableScrollView obsScrollView = (ObservableScrollView) findViewById(getIdResource("osv_scrollView"));
				obsScrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
					@Override
					public void onScrolledToBottom() {
						((BannerView) findViewById(getIdResource("bv_Banner"))).loadWebView();
					}
				});
				BannerView bannerView = (BannerView) findViewById(getIdResource("bv_Banner"));
				// Same 392 base as the banner's top margin and the navigation block's height,
				// scaled to the screen.
				int spinnerMargin = scaleToScreen(392);

				Drawable clickDrawable = config.getDrawable("x02_01_banner");
				Drawable linkDrawable = config.getDrawable("x02_01_seeall_apps");

				// リリース種別ごとのバナーURL
				String bannerBaseUrl = "";
				// Release mode 0, 1 and 2 pick the pro, stg and dev banner URLs. Any other mode
				// passes the empty string on to configure.
				switch (config.getReleaseMode()) {
					case 0:
						bannerBaseUrl = config.getString("banner_url_pro");
						break;
					case 1:
						bannerBaseUrl = config.getString("banner_url_stg");
						break;
					case 2:
						bannerBaseUrl = config.getString("banner_url_dev");
						break;
				}

				bannerView.configure(clickDrawable, linkDrawable, bannerBaseUrl, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(config.getString("banner_url_see_all_apps"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						SgpUtility.showMessageDialog(activity, config.getString("dialog_msg_need_internet_access"));
					}
				}, spinnerMargin);
				bannerView.checkAccess();
				setViewMargins(bannerView, bannerMargin);
			} else {
				findViewById(getIdResource("layout_banner")).setVisibility(View.GONE);
			}
			// On a first start these are skipped here and in onResume.
			if (!isFirstStarting()) {
				updateMypageImage();
				updateStoryTitle();
				hideSystemUi();
				checkLoadedData();
			}
		} else {
			returnToStart();
		}
	}

	public void setupDeleteButton() {
		// Nulling the field makes a second call, from the unpack callback or onDestroy, do
		// nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Only the back key's ACTION_UP is taken here and returns false. ACTION_DOWN and all other
		// keys go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			confirmExit();
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	public void showContinueDialog(String message) {
		progressDialog = new ProgressDialog(activity);
		// The wait dialog cannot be cancelled, so it stays until the unpack callback or onDestroy
		// closes it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are initialised and reloaded before anything below reads them.
		GlobalPreferences.initialize(activity).reload(activity);
		String inviteCode = appBean.getInviteCode();
		// Only a non-empty invite code replaces the one in Option.
		if (inviteCode != null && !inviteCode.equals("")) {
			Option.getInstance().setInviteCode(inviteCode);
		}
		if (!isGameSuspended()) {
			if (isDataUnpacked()) {
				setupHeader();
			} else {
				setupMypageButton();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mypageBitmap != null) {
			mypageBitmap.recycle();
			mypageBitmap = null;
		}
		setupDeleteButton();
		// Looked up after super.onDestroy. It is null when no layout holding the banner was set.
		BannerView rlBanner = (BannerView) findViewById(getIdResource("bv_Banner"));
		if (rlBanner != null) {
			rlBanner.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onResume() {
		super.onResume();
		if (getIntent().getBooleanExtra("exit", false)) {
			// Clearing the extra makes the exit run once per intent. The handler runs it after
			// onResume returns.
			getIntent().putExtra("exit", false);
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					GlobalPreferences.getInstance().setIllegalTransition(false);
					exitProcess();

					super.handleMessage(msg);
				}
			};
			handler.sendMessage(new Message());
		}
		if (isGameSuspended()) {
			showVersionDialogForMyPage();
		}
		if (!isFirstStarting()) {
			// With loaded data the whole page is rebuilt on each resume, including setContentView.
			// The four updates below also run when that rebuild returned early or was skipped.
			if (LoadDataManager.getInstance().isDataLoaded()) {
				setupBackButton();
			}
			updateMypageImage();
			updateStoryTitle();
			hideSystemUi();
			checkLoadedData();
		}
	}

	/**
	 * Shows the news unread icon, animated only while there is new news. It is skipped when no
	 * layout with the icon is set.
	 */
	private void hideSystemUi() {
		UnreadImageView uivMypageNewsIcon = (UnreadImageView) findViewById(getIdResource("uiv_newsIcon"));
		if (uivMypageNewsIcon != null) {
			uivMypageNewsIcon.setImageDrawable(config.getDrawable("x02_01_news_unread"));
			setViewLayout(uivMypageNewsIcon, 16, 16, newsIconMargin);
			if (LoadDataManager.getInstance().hasNewNews()) {
				uivMypageNewsIcon.animateIn();
			} else {
				uivMypageNewsIcon.stopFade();
			}
		}
	}

	private void checkLoadedData() {
		UnreadImageView uiv = (UnreadImageView) findViewById(getIdResource("uiv_collectionIcon"));
		if (uiv != null) {
			uiv.setImageDrawable(config.getDrawable("x02_01_unread"));
			setViewLayout(uiv, 14, 14, collectionIconMargin);
			boolean showUnreadMarkFlg = false;
			// The mark shows for new collection items or for unread acquired mail of the current
			// auth code.
			if (LoadDataManager.getInstance().hasNewItems() ||
					DatabaseManager.getInstance().hasUnreadAcquiredMail(appBean.getAuthCode())) {
				showUnreadMarkFlg = true;
			}
			if (showUnreadMarkFlg) {
				uiv.animateIn();
			} else {
				uiv.stopFade();
			}
		}
	}

	private void showVersionDialogForMyPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Information");
		builder.setMessage("A system error has occurred. It will restart the application.");
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("HandlerLeak")
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				showVersionDialog();
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						exitProcess();
						super.handleMessage(msg);
					}
				};
				// The exit is queued as a message, so showVersionDialog is called before the
				// process ends.
				handler.sendEmptyMessage(0);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void updateMypageImage() {
		if (findViewById(getIdResource("iv_mypage")) != null) {
			ImageView iv = (ImageView) findViewById(getIdResource("iv_mypage"));
			LoadDataManager loadDataManager = LoadDataManager.getInstance();
			GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
			if (Option.getInstance().isResumeStory()) {
				ScenarioItem scenario = loadDataManager.findScenarioInAll(globalPreferences.getDefaultString(ScenarioConstants.nowDbFileNameKey));
				if (scenario != null) {
					CharacterItem chara = loadDataManager.findCharacter(scenario.getCharacterId());
					// With no matching scenario or character, the previous image stays.
					if (chara != null && chara.getCharacterId() != null) {
						// The old resume bitmap is recycled before a new one replaces it. The
						// bitmap loaded in the else branch is not kept in mypageBitmap, so
						// onDestroy does not recycle it.
						if (mypageBitmap != null) {
							mypageBitmap.recycle();
							mypageBitmap = null;
						}
						// Images are read from filesDir + "/content/".
						mypageBitmap = FileUtils.loadBitmap(chara.getMypageKeyName(), getFilesDir().getAbsolutePath() + "/content/");
						iv.setImageBitmap(null);
						iv.setImageBitmap(mypageBitmap);
					}
				}
			} else {
				iv.setImageBitmap(null);
				iv.setImageBitmap(FileUtils.loadBitmap(LoadDataManager.getInstance().getFirstCharacterName(), getFilesDir().getAbsolutePath() + "/content/"));
			}
			setViewLayout(iv, 320, 524, new int[4]);
		}
	}
}
