/*
 * AsyncTask that runs FileUtils.unpackContentPackage in the background and passes its Boolean
 * result to the listener's onUnpackTerminated on the main thread, without a null check.
 */
package com.solrodex.smap.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 展開を行う非同期タスク
 */
class FileUtilsUnpackTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final FileUtils.OnUnpackTerListener listener;

    FileUtilsUnpackTask(Context cntxt, FileUtils.OnUnpackTerListener lstnr) {
        context = cntxt;
        listener = lstnr;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return FileUtils.unpackContentPackage(context);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        listener.onUnpackTerminated(result);
    }

}
