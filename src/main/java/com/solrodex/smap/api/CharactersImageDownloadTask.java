/*
 * Downloads up to nine kinds of image for each CharacterItem in the background and reports through
 * a listener whether every download succeeded. onPreExecute optionally shows a spinner dialog.
 * doInBackground calls downloadImages, which walks each item and, for each CharacterImageKind in
 * declaration order, has selectImage copy that kind's URL, version, size and file name into shared
 * fields before calling NetworkUtils.downloadContent. The walk stops at the first failure or on
 * cancellation. deliverResult, reached from onPostExecute or onCancelled, dismisses the dialog and
 * calls exactly one listener method.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

// *****************************************************************************
/**
 * コンテンツダウンロードタスク
 */
// *****************************************************************************
public class CharactersImageDownloadTask extends AsyncTask<CharacterItem, Integer, Boolean> {

	private Context context = null;
	private SgpConfig config = null;

	private ProgressDialog progressDialog;
	private boolean running = false;
	private boolean showProgress = false;

	// コンテンツ種別
	public enum CharacterImageKind {
		Prologue,
		PhotoStory,
		Character,
		CharacterInfo,
		StoryInfo,
		Mailbox,
		MayPage,
		Notyet,
		CharacterIntro,
	}

	private String imageUrl;
	/**
	 * A boxed Long, assigned from each kind's update getter and passed to downloadContent as the
	 * version.
	 */
	private Long imageVersion;
	/**
	 * Holds the size getter's value for the selected kind, not a date.
	 */
	private long imageDate;
	private String fileName;

	private OnCharactersImageDownloadListener listener = null;

	/*********************************************************************************
	 * コンストラクタ
	 *
	 * @param context
	 * @param showProgress
	 * @param listener
	 *********************************************************************************/
	public CharactersImageDownloadTask(Context context, boolean showProgress, OnCharactersImageDownloadListener listener) {
		super();
		
		this.context = context;
		config = SgpConfig.getInstance(this.context);
		this.listener = listener;
		this.showProgress = showProgress;
	}

	/**
	 * Every field is reset first, so a kind whose URL getter returns null is skipped, and no file
	 * name carries over from the previous kind.
	 */
	private void selectImage(CharacterItem item, CharacterImageKind kind) {
		imageUrl = null;
		imageVersion = 0L;
		imageDate = 0;
		fileName = null;

		switch (kind) {
		case Prologue:
			imageUrl     = item.getPrologueUrl();
			imageVersion = item.getPrologueUpdate();
			imageDate     = item.getPrologueSize();
			fileName     = item.getPrologueKeyName();
			break;
		case PhotoStory:
			imageUrl = item.getPhotoStoryUrl();
			imageVersion = item.getPhotoStoryUpdate();
			imageDate = item.getPhotoStorySize();
			fileName = item.getPhotoStoryKeyName();
			break;
		case Character:
			imageUrl = item.getCharacterUrl();
			imageVersion = item.getCharacterUpdate();
			imageDate = item.getCharacterSize();
			fileName = item.getCharacterKeyName();
			break;
		case CharacterInfo:
			imageUrl = item.getCharacterInfoUrl();
			imageVersion = item.getCharacterInfoUpdate();
			imageDate = item.getCharacterInfoSize();
			fileName = item.getCharacterInfoKeyName();
			break;
		case StoryInfo:
			imageUrl = item.getStoryInfoUrl();
			imageVersion = item.getStoryInfoUpdate();
			imageDate = item.getStoryInfoSize();
			fileName = item.getStoryInfoKeyName();
			break;
		case Mailbox:
			imageUrl = item.getMailBoxUrl();
			imageVersion = item.getMailBoxUpdate();
			imageDate = item.getMailBoxSize();
			fileName = item.getMailBoxKeyName();
			break;
		case MayPage:
			imageUrl = item.getMypageUrl();
			imageVersion = item.getMypageUpdate();
			imageDate = item.getMypageSize();
			fileName = item.getMypageKeyName();
			break;
		case Notyet:
			imageUrl = item.getNotyetUrl();
			imageVersion = item.getNotyetUpdate();
			imageDate = item.getNotyetSize();
			fileName = item.getNotyetKeyName();
			break;
		case CharacterIntro:
			imageUrl = item.getCharacterIntroUrl();
			imageVersion = item.getCharacterIntroUpdate();
			imageDate = item.getCharacterIntroSize();
			fileName = item.getCharacterIntroKeyName();
			break;
		default:
			break;
		}
	}


	/**
	 * For an item with only the Character and Mailbox URLs set, two downloads run, Character
	 * first; the other seven kinds are skipped because their URL is null.
	 */
	protected Boolean downloadImages(CharacterItem... items) {
		// Starts true, so an empty array, or a cancel before the first item, returns true.
		boolean result = true;
		final NetworkUtils http = new NetworkUtils(context);
		CharacterImageKind[] kinds = CharacterImageKind.values();

		for (int i = 0; i < items.length; i++) {

			//	キャンセルされたら処理を終了
			if (isCancelled()) {
				break;
			}
			
			for (int j = 0; j < kinds.length; j++) {

				selectImage(items[i], kinds[j]);

				//	URLが設定されていたらダウンロード
				if (imageUrl != null) {
					// The assignment inside the condition records the failure for the outer check,
					// which then stops all later items too.
					if (!(result = http.downloadContent(imageUrl, this.fileName, imageVersion, imageDate))) {
						break;
					}
				}
			}

			//	途中でコンテンツダウンロードに失敗したら処理を終了
			if (!result) {
				break;
			}
		}

		return result;
	}

	protected void deliverResult(Boolean result) {
		super.onPostExecute(result);

		//	プログレスダイアログを削除
		DialogHelper.dismissSafely(progressDialog);

		running = false;
		// Unboxed here; doInBackground returns a primitive boolean and onCancelled passes false,
		// so the value is never null.
		if (result) {
			if (listener != null) {
				listener.onDownloadSucceeded();
			}
		} else {
			if (listener != null) {
				listener.onDownloadFailed();
			}
		}
	}


	@Override
	protected Boolean doInBackground(CharacterItem... items) {
		return downloadImages(items);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled task reports failure even when some images were saved.
		deliverResult(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//	プログレスダイアログを作成
		running = true;
		// progressDialog stays null when showProgress is false or context is null; deliverResult
		// still passes it to dismissSafely.
		if (progressDialog == null && context != null && showProgress) {
			progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getResourceString("dialog_msg_character_image"), false);
			progressDialog.show();
		}
	}

	/*********************************************************************************
	 * インターフェース
	 *********************************************************************************/
	// コンテンツダウンロード完了
	public interface OnCharactersImageDownloadListener {
		void onDownloadSucceeded();
		void onDownloadFailed();
	}

}
