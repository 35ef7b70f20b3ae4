/*
 * Passes the id picked in a choice dialog to the owner's selectAccount; owner must be set first.
 */
package com.solrodex.sgp.oauth;

import com.solrodex.sgp.SgpUtility;

/**
 * SgpOuathGoogleの選択（イベント）
 */
class SgpOauthGoogleAccountChoiceListener implements SgpUtility.onChoiceDialogFinishedListener {
    SgpOauthGoogle owner;

    @Override
    public void onChoiceSelected(String id) {
        owner.selectAccount(id);
    }

}
