/*
 * Declares a configuration reference, a prologue id and a listener type whose onRegistered
 * callback reports the result of registering a common prologue as read as one boolean.
 */
package com.solrodex.smap.api;

import com.solrodex.sgp.SgpConfig;

// *****************************************************************************
/**
 * コモンシナリオ既読登録API
 */
// *****************************************************************************
public class CommonPrologueReadendApi {
	SgpConfig config = null;
	
	/*********************************************************************************
	 * インターフェース
	 *********************************************************************************/
    public static interface OnRegistFinishedListener {
    	void onRegistered(boolean result);
    }
	
	/**
	 * Package-private, like listener and config, so other classes in this package can assign it
	 * directly.
	 */
	String prologueId;
    OnRegistFinishedListener listener = null;
}
