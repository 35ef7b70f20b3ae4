/*
 * Handles the server's reply to registering that a prologue was read to its end. A status of 200
 * with a true result marks the owner's prologue as read in the local database, and the owner's
 * listener, if set, gets the outcome.
 */
package com.solrodex.smap.api;

import com.solrodex.sgp.SgpHttp;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CommonPrologueReadendApiPostListener implements SgpHttp.OnPostFinishedListener {
	CommonPrologueReadendApi owner;

	@Override
	public void onPostFinished(final JSONObject result) {
		boolean bResult = false;
		try {
			int status = 0;
			if (result != null && result.has("status")) {
				// The cast expects an Integer; any other type throws, which the generic catch
				// logs, leaving the result false.
				status = (Integer) result.get("status");
			}
			if (status == 200) {
				boolean _result = JsonParseUtils.optBoolean(result, "result");
				bResult = _result;
				owner.config.logDebug("CommonPrologueReadendApi", "-------registCommonPrologueReadend Response (" + _result + ")" + owner.prologueId);
				if(_result == true) {
					DatabaseManager.getInstance().setPrologueReadend(owner.prologueId);
				}

			} else {
				bResult = false;
			}
		} catch (JSONException ex) {
			owner.config.logError("CommonPrologueReadendApi", ex.getMessage());

		} catch (Exception ex) {
			owner.config.logError("CommonPrologueReadendApi", ex.getMessage());

		}
		// Reached after any exception too, so a set listener hears false rather than nothing.
		if(owner.listener != null) {
			owner.listener.onRegistered(bResult);
		}
	}
}
