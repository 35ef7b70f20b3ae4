/*
 * AsyncTask that runs FileUtils.moveTempFilesToContent off the main thread and passes its Boolean
 * result to the listener on the main thread. The listener is called without a null check.
 */
package com.solrodex.smap.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * ファイルの移動を行う非同期タスク
 */
class FileUtilsFileMoveTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final FileUtils.OnFileMoveListener listener;

    FileUtilsFileMoveTask(Context cntxt, FileUtils.OnFileMoveListener lstnr) {
        context = cntxt;
        listener = lstnr;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return FileUtils.moveTempFilesToContent(context);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        listener.onFileMoved(result);
    }

}
