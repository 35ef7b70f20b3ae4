/*
 * Downloads the image file of each CharaHomeItem in the background, optionally behind a spinner
 * dialog, and tells a listener whether every download succeeded. onPreExecute shows the dialog.
 * doInBackground walks each item and each CharaHomeKind, with selectImage copying that kind's
 * fields into shared instance fields that downloadImages then passes to
 * NetworkUtils.downloadContent. Both onPostExecute and onCancelled end in deliverResult, which
 * dismisses the dialog and calls one listener method.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.CharaHomeItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

public class CharaHomeImageDownloadTask extends AsyncTask<CharaHomeItem, Integer, Boolean> {
	private Context context = null;
	private SgpConfig config = null;

	private ProgressDialog progressDialog;
	private boolean running = false;
	private boolean showProgress = false;
	
	/**
	 * IMG is the only constant; a new constant needs a case in selectImage, or its imageUrl stays
	 * null and it is skipped.
	 */
	public enum CharaHomeKind {
		IMG,
	}

	private String imageUrl;
	private long imageVersion;
	/**
	 * Holds item.getFileSize() and is passed as the fourth argument of downloadContent.
	 */
	private long imageDate;
	private String fileName;
	
	private OnCharaHomeDownloadListener listener = null;

	/**********************************************************************
	 * インターフェース
	 **********************************************************************/
	// コンテンツダウンロード完了
	public interface OnCharaHomeDownloadListener {
		void onDownloadSucceeded();
		void onDownloadFailed();
	}

	/*********************************************************************************
	 * @param showProgress 進捗状況を含む
	 *********************************************************************************/
	public CharaHomeImageDownloadTask(Context context, boolean showProgress, OnCharaHomeDownloadListener listener) {
		super();
		
		this.context = context;
		this.config = SgpConfig.getInstance(this.context);
		this.listener = listener;
		this.showProgress = showProgress;
	}

	/**
	 * url, version and date are reset before the switch so a kind with no case is skipped;
	 * fileName is not reset and keeps the previous value.
	 */
	private void selectImage(CharaHomeItem item, CharaHomeKind kind) {
		imageUrl = null;
		imageVersion = 0;
		imageDate = 0;

		switch (kind) {
		case IMG:
			imageUrl = item.getFileUrl();
			imageVersion = item.getFileUpdated();
			imageDate = item.getFileSize();
			fileName = item.getFileKeyName();
			break;
		default:
			break;
		}
	}

	/**
	 * result starts true, so an empty item list reports success without downloading anything.
	 */
	protected Boolean downloadImages(CharaHomeItem... items) {
		boolean result = true;
		final NetworkUtils http = new NetworkUtils(context);
		CharaHomeKind[] kinds = CharaHomeKind.values();

		for (int i = 0; i < items.length; i++) {

			//	キャンセルされたら処理を終了
			if (isCancelled()) {
				break;
			}
			
			for (int j = 0; j < kinds.length; j++) {

				selectImage(items[i], kinds[j]);

				//	URLが設定されていたらダウンロード
				if (imageUrl != null) {

					// The first failed download ends the inner loop, and the check below then
					// skips the remaining items; with items A and B, if A succeeds and B fails,
					// the task returns false and A's file stays downloaded.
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
	protected Boolean doInBackground(CharaHomeItem... items) {
		return downloadImages(items);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled task always reports failure, however many images had already finished.
		deliverResult(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		running = true;
		// The dialog is created only when showProgress is set and context is non-null; otherwise
		// progressDialog stays null when it reaches dismissSafely.
		if (progressDialog == null && context != null && showProgress) {
			progressDialog = DialogHelper.createSpinnerDialog(context,
					null,
					config.getResourceString("dialog_msg_charahome"),
					false
					);
			progressDialog.show();
		}
	}
}
