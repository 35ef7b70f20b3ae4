package com.solrodex.smap;

/**
 * GCMライブラリが探すサービス(&lt;パッケージ名&gt;.GCMIntentService)
 */
public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService {
}
