/*
 * Fetches an image off the UI thread and then shows it in a view. doInBackground calls loadBitmap,
 * which downloads the content and reads the saved file back as a Bitmap, and onPostExecute passes
 * the result (possibly null) to showBitmap on the UI thread.
 */
package com.solrodex.smap.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.NetworkUtils;

// *****************************************************************************
/**
 * 画像読み込みを行う非同期タスククラス
 *
 */
// *****************************************************************************
public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

	private SgpConfig config;
	private SgpBaseActivity activity;
	private String imageTag;
	private ImageView imageView;
	private LinearLayout loadingLayout;
	private ImageButton actionButton;

	/**
	 * コンストラクタ
	 * @param activity      呼び出し元
	 * @param imageTag      表示先のビューに設定したタグ（一致する場合のみ表示する）
	 * @param imageView     画像を表示するビュー
	 * @param loadingLayout 読み込み中の表示
	 * @param actionButton  表示後に出すボタン（無い場合はnull）
	 */
	public DownloadImageTask(SgpBaseActivity activity, String imageTag, ImageView imageView, LinearLayout loadingLayout, ImageButton actionButton) {
		this.activity = activity;
		this.config = SgpConfig.getInstance(activity);
		this.imageTag = imageTag;
		this.imageView = imageView;
		this.loadingLayout = loadingLayout;
		this.actionButton = actionButton;
	}

	/********************************************************************************************
	 * 画像のロード
	 *
	 * @param params
	 ********************************************************************************************/
	protected Bitmap loadBitmap(String... params) {
		Bitmap bmp = null;

		try {
			if (SgpUtility.isNetworkConnected(activity)) {
				NetworkUtils http = new NetworkUtils(activity);
				// params needs at least four entries, and the third and fourth must parse as
				// longs. A short array or a bad number throws, which the catch below turns into a
				// null result.
				if (http.downloadContent(params[0], params[1], Long.valueOf(params[2]), Long.valueOf(params[3]))) {
					// The second argument is the file name, read back from the app's files
					// directory under content/.
					bmp = FileUtils.loadBitmap(params[1], activity.getFilesDir().getAbsolutePath() + "/content/");
				}
			}
		} catch(Exception e) {
			// No network, a failed download or any exception leaves bmp null.
			config.logError("CacheLoadImageTask", e.getMessage());
		}
		return bmp;
	}

	/********************************************************************************************
	 * 画像を表示
	 *
	 * @param bmp
	 ********************************************************************************************/
	protected void showBitmap(Bitmap bmp) {

		// The view's current tag must still equal imageTag, so a view that was given a different
		// tag after the task started is left alone. A null imageTag never shows anything.
		if (imageTag != null && imageTag.equals(imageView.getTag())) {
			if (bmp != null) {
				imageView.setImageBitmap(null);
				imageView.setImageBitmap(bmp);
			}
			
			// Runs even when bmp is null, so the loading indicator is hidden and the view keeps
			// its earlier image.
			loadingLayout.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			if (actionButton != null) {
				actionButton.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	protected Bitmap doInBackground(String... params) {
		return loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		showBitmap(bmp);
	}
}
