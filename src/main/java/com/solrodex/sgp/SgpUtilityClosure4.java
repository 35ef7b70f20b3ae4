package com.solrodex.sgp;

import android.content.Context;
import android.graphics.Bitmap;

class SgpUtilityClosure4 implements SgpHttp.OnGetImageFinishedListener{
	private final Context context;
	private final String fileName;
	private final String folderName;
	SgpUtilityClosure4(Context context, String createFileName, String imageFolder) {
		this.context = context;
		this.fileName  = createFileName;
		this.folderName = imageFolder;
	}
	
	@Override
	public void onGetImageFinished(Bitmap bitmap) {
		SgpUtility.postNotification(context, fileName, bitmap, folderName, true);
	}
	
}
