/*
 * Downloads the outline and story images of every scenario that belongs to the characters in a
 * `DownloadRequest`, as an `AsyncTask`, and stops at the first failure. For each scenario, every
 * `ScenarioImageKind` in declaration order first goes through `selectImage`, which fills the URL,
 * size, timestamp and file name fields. `NetworkUtils.downloadContent` then reads those fields.
 * The listener gets `onDownloaded` on success and `onFailed` on failure or cancellation, and an
 * optional spinner dialog is shown meanwhile.
 */
package com.solrodex.smap.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.ui.DialogHelper;
import com.solrodex.smap.utils.NetworkUtils;

public class ScenarioImageDownloadTask extends AsyncTask {
	private Context context = null;
	private SgpConfig config = null;
	private ProgressDialog progressDialog = null;
	
	private boolean downloading = false;
	private boolean showDialog = false;
	
	private String imageUrl;
	private Long imageSize;
	private long imageTimestamp;
	private String imageFileName;
	private OnScenarioImageDownloadListener listener = null;
	
	/**
	 * Each scenario downloads `Outline` before `Story`. A new constant needs a matching case in
	 * `selectImage`, or it is silently skipped.
	 */
	public enum ScenarioImageKind
	{
		Outline,
		Story
	}
	
	public ScenarioImageDownloadTask(Context context, boolean isShowDialog, 
			OnScenarioImageDownloadListener listener){
		this.context = context;
		this.config = SgpConfig.getInstance(this.context);
		this.listener = listener;
		this.showDialog = isShowDialog;
	}
	
	/**
	 * Clears all four fields first, so a kind whose URL is null, or that has no case, is skipped
	 * by the caller.
	 */
	private void selectImage(ScenarioItem scenario, ScenarioImageKind kind)
	{
		this.imageUrl = null;
		this.imageSize = 0L;
		this.imageTimestamp = 0L;
		this.imageFileName = null;
		switch (kind) {
		case Outline:
			this.imageUrl = scenario.getOutlineUrl();
			this.imageSize = scenario.getOutlineSize();
			this.imageTimestamp = scenario.getOutlineUpdate();
			this.imageFileName = scenario.getOutlineKeyName();
			break;
		case Story:
			this.imageUrl = scenario.getStoryUrl();
			this.imageSize = scenario.getStorySize();
			this.imageTimestamp = scenario.getStoryUpdate();
			this.imageFileName = scenario.getStoryKeyName();
			break;
		}
	}

	/**
	 * Only `params[0]` is used. Characters with a null or empty scenario list are skipped. For
	 * example, a scenario with no outline URL but a story URL downloads only the story. The method
	 * returns false at the first failed download, and true if every attempted download succeeded
	 * or none were needed.
	 */
	protected Boolean downloadImages(DownloadRequest... params) {
		NetworkUtils network = new NetworkUtils(this.context);
		
		boolean success = true;
		for (CharacterItem character : params[0].getItems()) {
			if (character.getScenarios() == null || character.getScenarios().size() == 0) continue;
			
			for (ScenarioItem scenario : character.getScenarios()) {
				// Cancellation ends only the current character's scenario loop. Each later
				// character breaks at its first scenario, after its list has been checked.
				if (isCancelled()) break;
				
				ScenarioImageKind[] items = ScenarioImageKind.values();
				for (ScenarioImageKind i : items) {
					this.selectImage(scenario, i);
					if (this.imageUrl != null) {
						success = network.downloadContent(this.imageUrl, this.imageFileName, this.imageTimestamp, this.imageSize);
						if (!success) return success;
					}
				}
			}
		}
		return success;
	}
	
	protected void onResult(Boolean result) {
		super.onPostExecute(result);
		DialogHelper.dismissSafely(this.progressDialog);
		this.downloading = false;
		
		if (result) {
			if (this.listener != null) this.listener.onDownloaded();
		} else {
			if (this.listener != null) this.listener.onFailed();
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return downloadImages((DownloadRequest[]) params);
	}

	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After `cancel`, `AsyncTask` calls `onCancelled` instead of `onPostExecute`, so the
		// dialog is closed and `onFailed` is sent from here.
		onResult(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		this.downloading = true;
		
		// Shown only when requested, and only if this task has not already created a dialog.
		if (this.progressDialog == null && this.context != null && this.showDialog) {
			this.progressDialog = DialogHelper.createSpinnerDialog(this.context, null, this.config.getStringResource("dialog_msg_scenario_image"), false);
			this.progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult((Boolean) result);
	}

	
	public interface OnScenarioImageDownloadListener
	{
		void onDownloaded();
		
		void onFailed();
	}
}
