/*
 * Downloads the image files of every photo album that belongs to the characters in a
 * `DownloadRequest`, as an `AsyncTask`, and stops at the first failed download. For each album and
 * each `PhotoAlbumImageKind`, `selectImage` loads the URL, size, timestamp and file name into
 * instance fields, and `NetworkUtils.downloadContent` then uses those fields. The listener gets
 * `onDownloaded` on success and `onFailed` on failure or cancellation. An optional spinner dialog
 * covers the run.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

public class PhotoAlbumImageDownloadTask extends AsyncTask {
	private Context context = null;
	private SgpConfig config = null;
	private ProgressDialog progressDialog = null;

	private boolean downloading = false;
	private boolean showDialog = false;

	private String imageUrl;
	private Long imageSize;
	private long imageTimestamp;
	private String imageFileName;
	private OnPhotoImageDownloadListener listener = null;

	/**
	 * The constants are iterated in declaration order. A new constant needs its own case in
	 * `selectImage`, or its URL stays null and it is skipped.
	 */
	public enum PhotoAlbumImageKind {
		Sample
	}

	public PhotoAlbumImageDownloadTask(Context context, boolean showDialog, OnPhotoImageDownloadListener listener) {
		this.context = context;
		this.config = SgpConfig.getInstance(this.context);
		this.listener = listener;
		this.showDialog = showDialog;
	}

	/**
	 * Resets all four fields first, so a kind with no case leaves `imageUrl` null and the caller
	 * skips the download.
	 */
	private void selectImage(PhotoAlbumItem album, PhotoAlbumImageKind kind) {
		imageUrl = null;
		imageSize = 0L;
		imageTimestamp = 0L;
		imageFileName = null;
		switch (kind) {
			case Sample:
				imageUrl = album.getSampleUrl();
				imageSize = album.getSampleSize();
				imageTimestamp = album.getSampleUpdate();
				imageFileName = album.getSampleKeyName();
				break;
		}
	}

	/**
	 * Only the first request is read. A cancellation or a null album ends the album loop for the
	 * current character only, and the next character is still visited. The method returns false on
	 * the first failed download, and true when nothing needed downloading.
	 */
	protected Boolean downloadImages(DownloadRequest... params) {
		NetworkUtils network = new NetworkUtils(context);

		boolean success = true;
		for (CharacterItem item : params[0].getItems()) {
			if (item.getPhotoAlbums() == null || item.getPhotoAlbums().size() == 0) continue;

			for (PhotoAlbumItem album : item.getPhotoAlbums()) {
				if (isCancelled()) break;
				if (album == null) break;

				PhotoAlbumImageKind[] items = PhotoAlbumImageKind.values();
				for (PhotoAlbumImageKind i : items) {
					selectImage(album, i);
					if (imageUrl != null) {
						success = network.downloadContent(imageUrl, imageFileName, imageTimestamp, imageSize);

						if (!success) return success;
					}
				}
			}
		}

		return success;
	}

	protected void onResult(Boolean result) {
		super.onPostExecute(result);
		DialogHelper.dismissSafely(progressDialog);
		downloading = false;

		if (result) {
			if (listener != null) {
				listener.onDownloaded();
			}
		} else {
			if (listener != null) {
				listener.onFailed();
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return downloadImages((DownloadRequest[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled `AsyncTask` gets `onCancelled` instead of `onPostExecute`, so this call is
		// what dismisses the dialog and sends `onFailed`.
		onResult(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		downloading = true;

		// The dialog is shown only when it was requested and has not been created yet.
		if (progressDialog == null && context != null && showDialog) {
			progressDialog = DialogHelper.createSpinnerDialog(context, null, config.getStringResource("dialog_msg_album_image"), false);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult((Boolean) result);
	}

	public interface OnPhotoImageDownloadListener {
		void onDownloaded();

		void onFailed();
	}
}
