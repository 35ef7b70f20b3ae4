/*
 * Acts on the answer to a save-image dialog. The positive button (-1) starts an SgpHttp download
 * of the URL under the given file name, and any other button does nothing. When the download ends,
 * a message dialog shows either the saved path or a generic error text tagged with CODE:SGPWV01.
 */
package com.solrodex.sgp.common;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

class SgpWebViewSaveImageConfirmListener implements SgpUtility.onDialogFinishedListener {
   final SgpWebView webView;
   private final String url;
   private final String fileName;

   SgpWebViewSaveImageConfirmListener(SgpWebView webView, String url, String fileName) {
      this.webView = webView;
      this.url = url;
      this.fileName = fileName;
   }

   @Override
   public void onButtonClicked(int which) {
      if(which == -1) {
         (new SgpHttp(this.webView.activity)).downloadFile(new SgpHttp.OnDownloadFinishedListener() {
            @Override
            public void onDownloadFinished(String savedPath) {
               String message;
               // A null path marks a failed download. The configured SGP_MSG_INFO_SAVE_IMG text is
               // a format string whose placeholder receives the saved path.
               if(savedPath == null) {
                  String errorText = SgpWebViewSaveImageConfirmListener.this.webView.activity.getString(R.string.SGP_MSG_ERR_OTHER);
                  message = (new StringBuilder(String.valueOf(errorText))).append("\nCODE:SGPWV01").toString();
               } else {
                  message = String.format(SgpWebViewSaveImageConfirmListener.this.webView.activity.getConfig().getMessage("SGP_MSG_INFO_SAVE_IMG"), new Object[]{savedPath});
               }

               SgpUtility.showMessageDialog(SgpWebViewSaveImageConfirmListener.this.webView.activity, message);
            }
         }, this.url, this.fileName);
      }

   }
}
