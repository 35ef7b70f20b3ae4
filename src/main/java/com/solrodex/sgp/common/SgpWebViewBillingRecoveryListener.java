/*
 * Reacts to the end of a billing recovery by reloading a fixed URL in the shared web view with a
 * user-agent header. The reload happens only when at least one purchase was recovered or the view
 * has no recorded last URL; the recorded URL is then cleared.
 */
package com.solrodex.sgp.common;


import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingRecovery;

import java.util.HashMap;
import java.util.Map;

class SgpWebViewBillingRecoveryListener implements SgpBillingRecovery.BillingRecoveryListener {
   final SgpWebView webView;
   private final SgpConfig config;
   private final String url;

   SgpWebViewBillingRecoveryListener(SgpWebView webView, SgpConfig config, String url) {
      this.webView = webView;
      this.config = config;
      this.url = url;
   }

   @Override
   public void onRecoveryFinished(int recoveredCount) {
      if(recoveredCount > 0 || this.webView.lastUrl == null) {
         Map<String, String> headers = new HashMap<String, String>();
         headers.put(this.config.getUserAgentHeaderName(), SgpUtility.getUserAgent(this.webView.activity));
         this.webView.skipNextLoad = true;
         this.webView.loadUrl(this.url, headers);
         this.webView.pendingUrl = this.url;
      }

      // Cleared on every call, whether or not a reload happened, so a later recovery sees only a
      // URL recorded after this one.
      this.webView.lastUrl = null;
   }
}
