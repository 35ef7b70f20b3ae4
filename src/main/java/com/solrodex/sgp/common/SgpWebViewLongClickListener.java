/*
 * Handles long presses on the web view. When image saving is enabled and the press hits an image
 * whose URL contains an entry of the view's saveImageUrls, the view saves that image. Otherwise,
 * if the navigation bar is visible, the options menu opens. Returning false lets the WebView's own
 * long-press handling run as well.
 */
package com.solrodex.sgp.common;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solrodex.sgp.R;

class SgpWebViewLongClickListener implements View.OnLongClickListener {
   final SgpWebView webView;

   SgpWebViewLongClickListener(SgpWebView webView) {
      this.webView = webView;
   }

   public boolean onLongClick(View view) {
      String extra = null;
      boolean isSaveTarget = false;
      if(!this.webView.activity.getConfig().isImageSaveDisabled()) {
         WebView.HitTestResult hitTestResult = ((WebView)view).getHitTestResult();
         // Type 5 is WebView.HitTestResult.IMAGE_TYPE, and for it getExtra holds the image URL.
         if(hitTestResult != null && hitTestResult.getType() == 5) {
            extra = hitTestResult.getExtra();

            for(int i = 0; i < this.webView.saveImageUrls.length; ++i) {
               // A match counts only at index 1 or later; a pattern found at index 0 does not mark
               // the image for saving.
               if(extra.indexOf(this.webView.saveImageUrls[i]) > 0) {
                  isSaveTarget = true;
                  break;
               }
            }
         }
      }

      if(isSaveTarget) {
         this.webView.saveImage(extra);
      } else {
         LinearLayout layout = (LinearLayout)this.webView.activity.findViewById(R.id.sgpWebviewNavigationbarF);
         // Visibility 0 is View.VISIBLE.
         if(layout != null && layout.getVisibility() == 0) {
            this.webView.activity.openOptionsMenu();
         }
      }

      return false;
   }
}
