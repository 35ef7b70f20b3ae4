/*
 * Handles the version dialog's copy button. It puts the invite code given at construction,
 * possibly null, on the clipboard through the older android.text.ClipboardManager, then shows a
 * copied message.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

class SgpBaseActivityInviteCodeCopyListener
	implements		View.OnClickListener
{
	final SgpBaseActivity owner;
	private final String text;

	SgpBaseActivityInviteCodeCopyListener(SgpBaseActivity owner, String text)
	{
		this.owner = owner;
		this.text = text;
	}

	@Override
	public void onClick(View v)
	{
		ClipboardManager clipboard = (ClipboardManager)owner.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		SgpUtility.showMessageDialog(owner.activity, owner.activity.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD));
	}
}
