/*
 * Callback for an image download: when SgpHttp delivers the bitmap, a notification is posted
 * through SgpUtility with the file and folder names captured at construction and the final flag
 * set to true.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.graphics.Bitmap;

class SgpUtilityNotificationImageListener implements SgpHttp.OnGetImageFinishedListener{
	private final Context context;
	private final String fileName;
	private final String folderName;
	SgpUtilityNotificationImageListener(Context context, String createFileName, String imageFolder) {
		this.context = context;
		this.fileName  = createFileName;
		this.folderName = imageFolder;
	}
	
	@Override
	public void onGetImageFinished(Bitmap bitmap) {
		SgpUtility.postNotification(context, fileName, bitmap, folderName, true);
	}
	
}
