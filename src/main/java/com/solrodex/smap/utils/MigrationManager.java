/*
 * Moves progress data from old local tables into the current stores, and falls back to sending
 * that data to the server when a step cannot be completed. runMigration first converts unread
 * flags and then runs three steps, for end scenarios, stills and the prologue, each guarded by a
 * preference flag so a step that already finished is skipped on any later run. When the scenario
 * or still step reports an error, sendPendingData posts every pending row, and its callbacks count
 * down two shared counters; the last callback either reruns runMigration or shows the retry
 * dialog. From the retry dialog the user can rerun or cancel, and cancelling offers a rerun or
 * dropping both send tables before a rerun. LoadDataManager.onLoadFinished is called only once all
 * three flags are set.
 */
package com.solrodex.smap.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.api.ScenarioReadendApi;
import com.solrodex.smap.api.StoryStillGetRegistrationApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.SendEndScenarioItem;
import com.solrodex.smap.item.SendGetStillInfoItem;

import java.util.List;

/**
 * 送信未完了データがあれば送信し、送信完了後に移行処理を実行するクラス
 *
 */
public class MigrationManager {

	/**
	 * Scenario sends whose callbacks have not arrived yet; set in sendPendingData and counted down
	 * by its scenario listener.
	 */
	int pendingScenarioCount;
	/**
	 * Still sends whose callbacks have not arrived yet; counted down by the still listener.
	 */
	int pendingStillCount;

	/**
	 *  送信済みデータを消去
	 */
	final void clearSendTables(){
		// Dropping both tables and setting their flags makes the next runMigration skip the
		// scenario and still steps; the prologue table and flag are left unchanged.
		DatabaseManager.getInstance().dropTable("send_stills");
		setPrefFlag("pref_key_migreted_get_still", true);
		DatabaseManager.getInstance().dropTable("send_scenarios");
		setPrefFlag("pref_key_migreted_end_scenario", true);
	}

	/**
	 * 指定された名前のプリファレンスに、指定されたbool値を保存
	 * @param key プリファレンスのキー
	 * @param value 設定するbool値
	 */
	private static void setPrefFlag(String key, boolean value) {
		// Goes through GlobalPreferences.getInstance(), so the flags are only stored once that
		// singleton has been bound to a context.
		GlobalPreferences.getInstance().putDefaultBoolean(key, value);
	}

	/**
	 * 指定された名前のプリファレンスからbool値を取得
	 * @param key プリファレンスのキー
	 * @return プリファレンスに記録されたbool値
	 */
	private static boolean getPrefFlag(String key) {
		return GlobalPreferences.getInstance().getDefaultBoolean(key, false);
	}

	/**
	 * 送信未完了データを送信
	 * @param activity 呼び出し元のアクティビティ
	 */
	private void sendPendingData(final BaseActivity activity) {

		// Without a network nothing is sent; closing the notice leads to the retry dialog instead.
		if (SgpUtility.isNetworkConnected(activity) == false) {
			// ダイアログ表示
			SgpUtility.showDialog(activity, new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onButtonClicked(int button) {
					showRetryDialog(activity);
				}
			}, activity.getConfig().getMessage("dialog_msg_need_internet_access"));
			return;
		}

		// 終了通知
		final ScenarioReadendApi.OnRegistFinishedListener onEndScenarioFinishedListener = new ScenarioReadendApi.OnRegistFinishedListener() {
			@Override
			public void onRegistered(boolean result) {
				// Counts down whatever result arrives, so a success and a failure each finish one
				// request.
				--pendingScenarioCount;
				// Only the callback that brings both counters to zero runs this check. Example:
				// two scenarios and one still mean three callbacks; the third, in any order,
				// re-reads both send lists, and only if both are empty does migration run again,
				// otherwise the retry dialog appears.
				if ((pendingScenarioCount == 0) && (pendingStillCount == 0)){
					// すべて送信済みなら、未送信データが残っていないことを確認
					if (   (DatabaseManager.getInstance().getSendScenarios().size() == 0)
							&& (DatabaseManager.getInstance().getSendStills().size() == 0)
					){
						// 移行実施
						runMigration(activity);
					} else {
						showRetryDialog(activity);
					}
				}
			}
		};

		// 取得通知
		final StoryStillGetRegistrationApi.OnRegistFinishedListener onGetStillFinishedListener = new StoryStillGetRegistrationApi.OnRegistFinishedListener() {
			@Override
			public void onRegistered(boolean result) {
				// Mirror of the scenario listener; the two listeners share both counters, so
				// either kind of callback may be the last.
				--pendingStillCount;
				if ((pendingScenarioCount == 0) && (pendingStillCount == 0)){
					// すべて送信済みなら、未送信データが残っていないことを確認
					if (   (DatabaseManager.getInstance().getSendScenarios().size() == 0)
							&& (DatabaseManager.getInstance().getSendStills().size() == 0)
					){
						// データ移行
						runMigration(activity);
					} else {
						showRetryDialog(activity);
					}
				}
			}
		};

		// 全データを送信
		List<SendEndScenarioItem> endScenarioList = DatabaseManager.getInstance().getSendScenarios();
		List<SendGetStillInfoItem> getStillInfoList = DatabaseManager.getInstance().getSendStills();
		// Both counters are set before any request is issued, so a callback that arrives during
		// the loops counts down from the full totals.
		pendingScenarioCount = endScenarioList.size();
		pendingStillCount = getStillInfoList.size();

		for (int i = 0; i < endScenarioList.size(); i++) {
			SendEndScenarioItem item = endScenarioList.get(i);
			activity.logInfo("-----end scenario send : " + item.toString());

			// 読了済みとして登録
			ScenarioReadendApi api = new ScenarioReadendApi(activity);
			// One request per row, each with its own API object and the shared listener.
			api.registerReadend(activity.getConfig().getAppKey(), item.getAuthCode(), item.getScenarioId(), onEndScenarioFinishedListener);
		}

		for (int i = 0; i < getStillInfoList.size(); i++) {
			SendGetStillInfoItem item = getStillInfoList.get(i);
			activity.logInfo("-----get still info send : " + item.toString());

			// スチル獲得登録
			StoryStillGetRegistrationApi api = new StoryStillGetRegistrationApi(activity);
			api.registerStillGet(activity.getConfig().getAppKey(), item.getAuthCode(), item.getPhotoId(), onGetStillFinishedListener);
		}
	}

	/**
	 * 移行処理が完了しているかを判定
	 * @return 処理済みであればtrue
	 */
	private boolean isMigrationDone() {
		// True only when all three steps have set their flags, by migrating, by finding no table,
		// or through clearSendTables.
		return getPrefFlag("pref_key_migreted_end_scenario") && getPrefFlag("pref_key_migreted_get_still")
				&& getPrefFlag("pref_key_migreted_end_prologue");
	}

	/**
	 * データ移行失敗時に表示するリトライ実行・データ消去実行選択ダイアログ
	 * @param activity 呼び出し元のアクティビティ
	 */
	final void showRetryDialog(final BaseActivity activity) {
		// Cancelable is off, so the user has to pick retry or cancel.
		new AlertDialog.Builder(activity)
		.setMessage("Internet connection failed. Game data was not migrated.")
		.setCancelable(false)	// ダイアログ外のタッチでは処理しない
		.setPositiveButton(R.string.SGP_CAPTION_RERTY, new DialogInterface.OnClickListener() {
			// Retry reruns the whole migration; steps whose flags are already set are skipped.
			public void onClick(DialogInterface dialog, int which){
				// リトライ実行
				runMigration(activity);
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// キャンセル確認ダイアログの表示
				showCancelDialog(activity);
				dialog.dismiss();
			}
		})
		.create().show();
	}

	/**
	 * データ移行キャンセル時に表示するリトライ実行・データ消去実行選択ダイアログ
	 * @param activity 呼び出し元のアクティビティ
	 */
	final void showCancelDialog(final BaseActivity activity) {
		new AlertDialog.Builder(activity)
		.setMessage("Are you sure you want to cancel? Game data will be erased.")
		.setCancelable(false)	// ダイアログ外のタッチでは処理しない
		.setPositiveButton(R.string.SGP_CAPTION_RERTY, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// リトライ実行
				runMigration(activity);
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// データ消去を実行
				clearSendTables();
				// After the tables are dropped, this rerun sees those two steps as done and
				// reaches onLoadFinished once the prologue flag is also set.
				runMigration(activity);
				dialog.dismiss();
			}
		})
		.create().show();

	}

	/**
	 * シナリオエンドのデータ移行処理
	 * @param activity 呼び出し元のアクティビティ
	 * @return エラーが無ければtrue
	 */
	private static  boolean migrateEndScenario(BaseActivity activity) {
		boolean result = true;

		// Once the flag is set the step does nothing and returns true.
		if (getPrefFlag("pref_key_migreted_end_scenario") == false) {
			if (DatabaseManager.getInstance().tableExists("send_scenarios")) {
				// テーブルが残っている場合のみ移行処理を実行
				List<SendEndScenarioItem> endScenarioIdList = DatabaseManager.getInstance().getSendScenarios();
				activity.logInfo("migration: endScenarioIdList.size() = " + endScenarioIdList.size());
				LoadDataManager loadDataManager = LoadDataManager.getInstance();
				boolean isError = false;
				// Each row is marked played in LoadDataManager and, only when that succeeds,
				// recorded as read under the current auth code.
				for (SendEndScenarioItem item :endScenarioIdList){
					// シナリオが存在すれば既読として追加
					if (loadDataManager.markScenarioPlayed(item.getScenarioId()) == true) {
						// ScenarioReadend 登録
						DatabaseManager.getInstance().putScenarioReadend(activity.getAppBean().getAuthCode(), item.getScenarioId());
						activity.logInfo("migration: put ScenarioReadendflag authCode = " + activity.getAppBean().getAuthCode() + ", ScenarioId = " + item.getScenarioId());
					} else {
						// エラーログ出力
						activity.logError("migration: error put ScenarioReadendflag authCode = " + activity.getAppBean().getAuthCode() + ", ScenarioId = " + item.getScenarioId());
						isError = true;
					}
				}
				// On any failure the table and flag are kept, so the next run processes every row
				// again, including those that already succeeded.
				if (isError) {
					result = false;
				} else {
					// 移行が正常に終了しているので、すべてのデータを削除
					DatabaseManager.getInstance().dropTable("send_scenarios");
					setPrefFlag("pref_key_migreted_end_scenario", true);
					activity.logInfo("migration: migrated end scenario : all success");
				}
			} else {
				// データが存在しない場合は移行済みフラグを設定
				setPrefFlag("pref_key_migreted_end_scenario", true);
				activity.logInfo("migration: migrated end scenario :not found 'send_scenarios' table");
			}
		}

		return result;
	}

	/**
	 * 未送信スチル一覧のデータ移行処理
	 * @param activity 呼び出し元のアクティビティ
	 * @return エラーが無ければtrue
	 */
	private static boolean migrateGetStill(BaseActivity activity) {
		boolean result = true;

		if (getPrefFlag("pref_key_migreted_get_still") == false) {
			if (DatabaseManager.getInstance().tableExists("send_stills")) {
				// テーブルが残っている場合のみ移行処理を実行
				List<SendGetStillInfoItem> stillGetRegistList = DatabaseManager.getInstance().getSendStills();
				activity.logInfo("migration: stillGetRegistList.size() = " + stillGetRegistList.size());
				LoadDataManager loadDataManager = LoadDataManager.getInstance();
				boolean isError = false;
				// Same pattern as migrateEndScenario, using markStillReadById and putStillUnlock
				// for each photo id.
				for (SendGetStillInfoItem item: stillGetRegistList) {
					// そのスチルが存在すれば、既読情報を登録
					if (loadDataManager.markStillReadById(item.getPhotoId()) == true) {
						// スチルアンロックのフラグ登録
						DatabaseManager.getInstance().putStillUnlock(activity.getAppBean().getAuthCode(), item.getPhotoId());
						activity.logInfo("migration: put still unlock flag authCode = " + activity.getAppBean().getAuthCode() + ", PhotoId = " + item.getPhotoId());
					} else {
						// エラーログ出力
						activity.logError("migration: error put still unlock flag authCode = " + activity.getAppBean().getAuthCode() + ", PhotoId = " + item.getPhotoId());
						isError = true;
					}
				}
				// Any failed photo keeps the table and flag, so the whole list is retried next
				// time.
				if (isError) {
					result = false;
				} else {
					// 移行が正常に終了しているので、すべてのデータを削除
					DatabaseManager.getInstance().dropTable("send_stills");
					setPrefFlag("pref_key_migreted_get_still", true);
					activity.logInfo("migration: migrated end scenario : all success");
				}
			} else {
				// データが存在しない場合は移行済みフラグを設定
				setPrefFlag("pref_key_migreted_get_still", true);
				activity.logInfo("migration: migrated end scenario :not found 'send_stills' table");
			}
		}

		return result;
	}

	/**
	 * プロローグのデータ移行処理
	 * @param activity 呼び出し元のアクティビティ
	 */
	private static void migratePrologue(BaseActivity activity) {
		if (getPrefFlag("pref_key_migreted_end_prologue") == false) {
			if (DatabaseManager.getInstance().tableExists("send_prologue")) {
				// テーブルが残っている場合のみ移行処理を実行
				List<String> commonPrologueList = DatabaseManager.getInstance().getSendPrologueAuthCodes();
				activity.logInfo("migration: commonPrologueList.size() = " + commonPrologueList.size());
				LoadDataManager loadDataManager = LoadDataManager.getInstance();
				String authCode = activity.getAppBean().getAuthCode();
				// The common prologue is set to 1 if any stored auth code equals the current one;
				// other codes are ignored.
				for (String db_authCode: commonPrologueList) {
					if (db_authCode.equals(authCode)) {
						// テーブルに記録されたauthCodeと同じ物があればon
						loadDataManager.setCommonPrologue(1);
						activity.logInfo("migration: put CommonPrologueFlg authCode = " + activity.getAppBean().getAuthCode() + ", db_authCode = " + authCode);
					}
				}
				// This step has no failure path: the table is dropped and the flag set after the
				// loop whether or not a code matched.
				DatabaseManager.getInstance().dropTable("send_prologue");
				setPrefFlag("pref_key_migreted_end_prologue", true);
				activity.logInfo("migration: migrated end scenario : success");
			} else {
				// データが存在しない場合は移行済みフラグを設定
				setPrefFlag("pref_key_migreted_end_prologue", true);
				activity.logInfo("migration: migrated end scenario :not found 'send_prologue' table");
			}
		}
	}

	/**
	 * データ移行処理
	 */
	public void runMigration(BaseActivity activity) {

		activity.logInfo("Migration: start Migration");

		// Set when the scenario or still step reports an error, which switches this run to sending
		// the pending rows.
		boolean isSend = false;

		// 未読フラグの移行
		UnreadUtils.migrateToReadFlags(activity);

		// 旧シナリオ既読情報テーブルの移行
		if (migrateEndScenario(activity) == false) {
			activity.logError("Migration: error in migreEndScenario()");
			isSend = true;
		}

		// 未送信スチル一覧テーブルの移行
		if (migrateGetStill(activity) == false) {
			activity.logError("Migration: error in migreGetStill()");
			isSend = true;
		}
		// プロローグテーブルの移行
		migratePrologue(activity);

		// After an error, the failed step's flag is still unset, so the check below cannot finish
		// on this pass; finishing depends on a later runMigration from the send callbacks or the
		// dialogs.
		if (isSend) {
			// データを送信
			sendPendingData(activity);
		}

		// すべて移行済みなら終了処理
		if (isMigrationDone()) {
			// Reached only when all three flags are set; a run with any step still open ends
			// without notifying LoadDataManager.
			LoadDataManager.getInstance().onLoadFinished();
			activity.logInfo("Migration: end Migration");
		}
	}
}
