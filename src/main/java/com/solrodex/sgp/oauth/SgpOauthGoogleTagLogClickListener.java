/*
 * Logs the clicked view's tag, which must be an Integer, at debug level under the tag "test".
 */
package com.solrodex.sgp.oauth;

import android.util.Log;
import android.view.View;

/**
 * SgpOuathGoogleの選択（イベント）
 */
class SgpOauthGoogleTagLogClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        Log.d("test", String.valueOf(((Integer)v.getTag()).intValue()));
    }
}
