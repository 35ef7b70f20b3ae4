/*
 * Handler bound to the looper of the thread that creates it. On message 100 it copies CheckText's
 * accumulated text into its text view and scrolls 50 px past the text's bottom.
 */
package com.solrodex.smap.utils;

import android.os.Handler;
import android.os.Message;

/**
 * テキストチェック結果の出力ハンドラ
 */
class DebugUtilsCheckTextHandler extends Handler {

    final DebugUtils.CheckText checkText;

    DebugUtilsCheckTextHandler(DebugUtils.CheckText text) {
        super();
        checkText = text;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The message carries no text; the view is refreshed from the shared field when the
        // message is handled.
        if (msg.what == 100) {
            if (checkText.scrollView != null) {
                checkText.textView.setText(checkText.accumulatedText);
                checkText.scrollView.smoothScrollTo(0, checkText.textView.getBottom() + 50);
            }
        }
    }

}
