/*
 * Sets up the scenario screen: it stores the screen size, three colors and the size of a
 * close-button image in GlobalPreferences and ScenarioConstants, then chooses which scenario
 * database to open. If external storage is not mounted it shows dialog 1. While the
 * isCommonPrologue flag is not "true", it queues prologue files from the saved read-break entry
 * onward, opens each through DatabaseStillManager, saves the rest of the queue and starts
 * DatabaseScenarioManager in prologue mode. When the queue is empty it marks the prologue done and
 * hands over to InitialDataLoadActivity. Otherwise the database name and path come from the
 * intent, and an SQLException shows dialog 2.
 */
package com.solrodex.smap.scenario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.api.GameIncentiveRegistrationApi;
import com.solrodex.smap.common.DatabaseStillManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.scene.BookmarkScene;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StartActivity extends BaseActivity {

	/** SurfaceView Object */
	private MainView mainView;
	public SoundPlayer soundPlayers[];
	/**
	 * Static handle to the running activity. onCreate sets it, setupHeader reads it, and onDestroy
	 * clears it only while it still points to the instance being destroyed.
	 */
	private static Activity currentActivity = null;
	GlobalPreferences mGlobalPreferences = null;

	public StartActivity() {
		super();
		soundPlayers = null;
	}

	/**
	 * Returns the activity last passed to setCurrentActivity, not anything header related. It is
	 * null before the first onCreate and after that instance is destroyed.
	 */
	public static Activity setupHeader() {
		return currentActivity;
	}

	/**
	 * True only when the external storage state string equals MEDIA_MOUNTED. onCreate opens no
	 * database and shows dialog 1 when this is false.
	 */
	private boolean setupMypageButton() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * どこからでもＡｃｔｉｖｉｔｙインスタンスの参照を取れるようにする
	 * 
	 * @param activity
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		setCurrentActivity(this);

		super.onCreate(savedInstanceState);
		mGlobalPreferences = GlobalPreferences.getInstance();
		mGlobalPreferences.reload(this);
		int widthd = SgpUtility.getScreenWidth(getApplicationContext());
		int heightd = SgpUtility.getScreenHeight(getApplicationContext());
		// Screen width is saved as the end-scenario count and height as the still count.
		// CharacterBox.draw reads getEndScenarioCount as the right edge past which nothing is
		// drawn.
		mGlobalPreferences.setEndScenarioCount(widthd);
		mGlobalPreferences.setStillCount(heightd);

		// defaultPage holds the screen width and defaultIndex the height.
		// CharacterBox.setImageFrom uses them as the right and bottom off-screen start points.
		ScenarioConstants.defaultPage =widthd;
		ScenarioConstants.defaultIndex = heightd;
		ScenarioConstants.screenHeight = heightd;
		mGlobalPreferences.setSceneIndex(// プレファレンス用セクション
				getColorResource("scenario_color"));
		mGlobalPreferences.setChapterIndex((// プレファレンス用セクション
				getColorResource("scenario_choices")));
		mGlobalPreferences.setPageIndex((// プレファレンス用セクション
				getColorResource("bookmark_color")));

		// *****History画面の閉じるボタンの画像情報を取得*****//
		InputStream is = null;
		try {
			config.logDebug("StartActivity", "*****History画面の閉じるボタンを取得*****");
			// 読み込み
			BitmapFactory.Options option = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
			// allocates no bitmap, so the asset is measured cheaply.
			option.inJustDecodeBounds = true;
			is = getResources().getAssets().open(
					"commons/x00_01_close_android.png");
			BitmapFactory.decodeStream(is, null, option);
			config.logDebug("StartActivity", "HistoryCloseBtn_width: " + option.outWidth
					+ " | HistoryCloseBtn_height: " + option.outHeight);
			mGlobalPreferences.setPrologueCount(option.outWidth);
			mGlobalPreferences.setUnlockCount(option.outHeight);
		} catch (IOException e) {
			// If the asset cannot be opened, both stored sizes fall back to 31.
			mGlobalPreferences.setPrologueCount(31);
			mGlobalPreferences.setUnlockCount(31);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// A failure to close the stream also writes 31, replacing the width and height
					// already measured.
					mGlobalPreferences.setPrologueCount(31);
					mGlobalPreferences.setUnlockCount(31);
				}
			}
		}
		GlobalPreferences.getInstance().setIllegalTransition(true);
		Intent intent = getIntent();

	
			if (setupMypageButton()) {
				String dbPath = null;
				try {
					String dbfname = null;
					// / キューに積まれていない(初回起動時)
					String isCommonPlologue = mGlobalPreferences
							.getDefaultString("isCommonPrologue");
					
					if (!isCommonPlologue.equals("true")) {
						
						List<String> prologueList = new ArrayList<String>();
						// The flag starts true when no read-break entry is saved, so every
						// prologue file is queued. Otherwise it flips on at the matching name. For
						// example, files [a, b, c] with saved "b" give the queue [b, c].
						boolean isPrologueFlag = StringUtils
								.isEmpty(ScenarioPreferences.getInstance()
										.getReadBreakCommonPrologue());

						String[] filelist = FileUtils
								.getPrologueIds(getApplicationContext());
						if (filelist != null) {
							for (int i = 0; i < filelist.length; i++) {
								// ファイル名が一致した場合は、読み飛ばし判定以降のファイルを格納する
								if (ScenarioPreferences.getInstance()
										.getReadBreakCommonPrologue()
										.equals(filelist[i])) {
									isPrologueFlag = true;
								}
								if (isPrologueFlag) {
									prologueList.add(filelist[i]);
								}
							}
						} 

						// Each queued file reopens DatabaseStillManager at
						// filesDir/prologue/<name>, closing the previous instance first, so only
						// the last queued file stays open. Only the first name is kept as dbfname.
						for (int i = 0; i < prologueList.size(); i++) {
							if (DatabaseStillManager.getInstance() != null) {
								DatabaseStillManager.getInstance().close();
							}
							String prologueDbPath = this.getApplicationContext().getFilesDir()
									.getAbsolutePath()
									+ "/prologue/"
									+ prologueList.get(i);
							DatabaseStillManager.create(
									getApplicationContext(), prologueDbPath);
							DatabaseStillManager.getInstance().listFileNames();
							if (i == 0) {
								dbfname = prologueList.get(0);
							}
						}


						// An empty queue means no prologue is left. The read-break entry is
						// cleared, the flag is written to both the default and auto-save stores,
						// incentive "2" is registered with the current time, and control moves to
						// InitialDataLoadActivity. The early return skips layout loading for this
						// activity.
						if (prologueList.size() == 0) {
							// 空っぽの場合は読み飛ばしを無くす
							ScenarioPreferences.getInstance()
									.setReadBreakCommonPrologue("");
							mGlobalPreferences.putDefaultString(
									"isCommonPrologue", "true");
							mGlobalPreferences.putAutoSaveString(
									"isCommonPrologue", "true");

							// ゲーム内インセンティブ API 登録処理
							GameIncentiveRegistrationApi api;
							api = new GameIncentiveRegistrationApi(
									getApplicationContext());
							api.register("2",
									System.currentTimeMillis());

							Intent mainintent = new Intent(
									getApplicationContext(),
									InitialDataLoadActivity.class);
							startActivity(mainintent);
							finish();
							return;
						}
						// 1つ目を取得したらそのキューイングエントリを削除
						String entry = prologueList.get(0);
						prologueList.remove(0);

						ScenarioPreferences.getInstance().setCommonPrologueList(
								prologueList);
						ScenarioPreferences.getInstance()
								.setReadBreakCommonPrologue(entry);
					} else {
						// dbPath is only set on this branch. In the prologue branch it stays null,
						// so a null path is stored and the catch block deletes no file.
						dbfname = intent.getStringExtra("DB_NAME");
						dbPath = intent.getStringExtra("db_file_path");
					}
					mGlobalPreferences.putDefaultString(
							ScenarioConstants.nowDbFileNameKey, dbfname);
					mGlobalPreferences.putDefaultString(
							ScenarioConstants.nowDbFilePathKey, dbPath);
					// 解放してからそれを持っていく
					if (DatabaseScenarioManager
							.getInstance() != null) {
						DatabaseScenarioManager.getInstance()
								.release();
					}
					if (!isCommonPlologue.equals("true")) {
						DatabaseScenarioManager
								.initPrologue(getApplicationContext());
					} else {
						DatabaseScenarioManager
								.initDefault(getApplicationContext());
					}
					// load our layout
					setContentView(config.getLayoutId("main"));

					mainView = (MainView) findViewById(config.getResourceId("SurfaceView01", "id"));

				} catch (android.database.SQLException e) {
					// On a database error, the file handed in through the intent is deleted, the
					// scenario preferences are reset and dialog 2 is shown. mainView stays null in
					// this case.
					if (dbPath != null) {
						File file = new File(dbPath);
						if (file != null) {
							file.delete();
						}
					}
					resetScenarioPrefs();
					Dialog dialog = onCreateDialog(2);
					dialog.show();
				}

			} else {
				Dialog dialog = onCreateDialog(1);
				dialog.show();
			}
	
	}

	/**
	 * Builds a dialog that cannot be cancelled. Id 1 reports missing media and finishes on OK. Id
	 * 2 uses download-error texts when isCommonPrologueShown is true and finishes on OK. Otherwise
	 * it shows only an unknown-error message with an empty title and calls exitProcess on OK. Any
	 * other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		String title = "";
		String msg = "";
		switch (id) {
		case 1:
			title = config
					.getStringResource("dialog_title_media_not_found");
			msg = config
					.getStringResource("dialog_msg_media_not_found");
			return new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(
					getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					}).create();
		case 2:
			if(isCommonPrologueShown()){
				title = config
						.getStringResource("dialog_title_download_error");
				msg = config
						.getStringResource("dialog_msg_download_error");
			}else{
				msg = config
						.getStringResource("dialog_msg_invite_unkonwn_error");
			}
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(
					getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if(isCommonPrologueShown()){
								finish();
							}else{
								exitProcess();
							}
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	

	
	protected synchronized void onDestroy() {
		mainView = null;

		// The check keeps a newer instance that has already registered itself from being cleared
		// by an older one.
		if (StartActivity.setupHeader()!=null && StartActivity.setupHeader().equals(this)) {
			setCurrentActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * mainView is null when storage was missing, when loading failed or after the hand-off, hence
	 * the checks here and in onResume.
	 */
	public void onPause() {
		if (mainView != null) {
			mainView.setVisibility(View.GONE);
		}

		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (mainView != null) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	public void showSaveConflictDialog(final BookmarkScene scene,
			final String bookmarkInfo) {
		// Posting to the main looper lets this be called from any thread. LOCAL DATA calls
		// syncBookmarks and SERVER DATA calls restoreSavedBookmarks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle("Another Device's Save Detected");
				dialog.setMessage("Server Saved Bookmarks are Following.\n\n"
						+ bookmarkInfo);
				dialog.setPositiveButton("LOCAL DATA",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								scene.syncBookmarks();
							}
						});

				dialog.setNegativeButton("SERVER DATA",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								scene.restoreSavedBookmarks();
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		/* 戻るキー無効化 */
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& e.getAction() == KeyEvent.ACTION_UP) {
			if (mainView.isInputEnabled() == true) {
				confirmExit();
			}

			return false;
		}

		return super.dispatchKeyEvent(e);

	}

}
