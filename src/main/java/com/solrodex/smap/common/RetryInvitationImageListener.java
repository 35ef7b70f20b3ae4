/*
 * Dialog callback that restarts the invitation image load on the wrapped listener's manager, but
 * only when the pressed button id is -1.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;

class RetryInvitationImageListener implements SgpUtility.onDialogFinishedListener {
    final LoadDataManagerInvitationImageListener outer;

    RetryInvitationImageListener(LoadDataManagerInvitationImageListener closure) {
        this.outer = closure;
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (-1 == buttonId) {
            this.outer.manager.loadInvitationImage();
        }
    }
}
