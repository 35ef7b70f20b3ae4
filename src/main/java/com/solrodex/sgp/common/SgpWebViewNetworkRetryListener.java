/*
 * Handles the answer to a dialog about a pending load. The positive button (-1) loads the stored
 * URL again through the web view; any other button tells the activity the load was declined.
 */
package com.solrodex.sgp.common;

import com.solrodex.sgp.SgpUtility;

class SgpWebViewNetworkRetryListener implements SgpUtility.onDialogFinishedListener {
   final SgpWebView webView;
   private final String pendingUrl;

   SgpWebViewNetworkRetryListener(SgpWebView webView, String pendingUrl) {
      this.webView = webView;
      this.pendingUrl = pendingUrl;
   }

   @Override
   public void onButtonClicked(int which) {
      if(which == -1) {
         this.webView.load(this.pendingUrl);
      } else {
         this.webView.activity.onLoadDeclined();
      }
   }
}
