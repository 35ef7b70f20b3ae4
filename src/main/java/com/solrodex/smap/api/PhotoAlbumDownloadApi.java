/*
 * Downloads a photo album database by reusing the scenario download task with the photo endpoint
 * and the aid key, then passes the outcome on to its own listener.
 */
package com.solrodex.smap.api;

import android.content.Context;

/**
 * フォトアルバムの静止画データ(SQLite)のダウンロードAPI
 */
public class PhotoAlbumDownloadApi {
	private Context context = null;
	private OnAlbumDownloadFinishedListener listener = null;

	/**
	 * ダウンロード完了リスナー
	 */
	public interface OnAlbumDownloadFinishedListener {
		/**
		 * @param code      HTTPステータス(200:成功)
		 * @param filePath  保存したDBの絶対パス、失敗時はnull
		 * @param productId アルバムの商品ID
		 */
		void onAlbumDownloadFinished(int code, String filePath, String productId);
	}

	public PhotoAlbumDownloadApi(Context context, OnAlbumDownloadFinishedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * アルバムDBをダウンロードする
	 * @param productId アルバムの商品ID(id_c)
	 */
	public void download(String productId) {
		// A new downloader per call, so each download shows its own progress dialog.
		new ScenarioDownloadApi(context, new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
			@Override
			public void onDownloadFinished(int code, String filePath, String fileName) {
				if (listener != null) {
					// The third value is the id given to download, so the productId reported here
					// is the one the caller asked for.
					listener.onAlbumDownloadFinished(code, filePath, fileName);
				}
			}
		}).download("photo/download/", "aid", productId);
	}
}
