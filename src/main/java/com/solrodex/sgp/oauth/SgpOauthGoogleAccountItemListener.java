/*
 * Turns a click on a list row into the owner's account selection.
 */
package com.solrodex.sgp.oauth;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

/**
 * SgpOuathGoogleの選択（イベント）
 */
class SgpOauthGoogleAccountItemListener implements AdapterView.OnItemClickListener{
    SgpOauthGoogle owner;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView)parent;
        HashMap item = (HashMap)list.getItemAtPosition(position);
        // Each row map holds the account name under "account". A null row, a non-string value or a
        // null owner throws inside this try and is silently ignored.
        try {
            owner.selectAccount( (String)item.get("account") );
        } catch(Exception e) {
        }
    }
}
