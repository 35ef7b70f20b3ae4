/*
 * Routes page console output, alerts and confirms from the shared web view to native code. Alerts
 * also serve as commands: fixed strings, or strings with a prefix, trigger account, billing,
 * sound, clipboard, offer-wall, movie and history actions through the view's jsInterface,
 * SgpUtility or the activity. Any other alert text is shown as a plain dialog. Confirms either
 * answer the page's sound query at once or show an OK/Cancel dialog that settles the JsResult
 * later.
 */
package com.solrodex.sgp.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrodex.sgp.SgpFreeCoin;
import com.solrodex.sgp.SgpUtility;

class SgpWebViewChromeClient extends WebChromeClient {
   final SgpWebView webView;

   SgpWebViewChromeClient(SgpWebView webView) {
      this.webView = webView;
   }

   /**
    * Page console messages are logged only when the configured log level is 2. Returning true in
    * every case tells the WebView the message was handled, so it does no console logging of its
    * own.
    */
   public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      if(this.webView.activity.getConfig().getLogLevel() == 2 && consoleMessage.message() != null) {
         if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e("Web Console", consoleMessage.message());
         } else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            Log.w("Web Console", consoleMessage.message());
         } else {
            Log.d("Web Console", consoleMessage.message());
         }
      }

      return true;
   }

   /**
    * Commands are tested in order, exact ones with compareTo and prefixed ones with indexOf(...)
    * == 0. For a prefixed command the rest of the text is passed on, e.g. "play_se:tap" plays
    * "tap".
    */
   public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      try {
         if(message.compareTo("regist_account") == 0) {
            this.webView.jsInterface.openAccountLink();
         } else if(message.compareTo("change_account") == 0) {
            SgpUtility.startOauthStep3(this.webView.activity);
         } else if(message.compareTo("start_billing") == 0) {
            SgpUtility.startBillingActivity(this.webView.activity);
         } else if(message.compareTo("sound_on") == 0) {
            SgpUtility.setSoundMute(this.webView.activity, true, true);
         } else if(message.compareTo("sound_off") == 0) {
            SgpUtility.setSoundMute(this.webView.activity, false, true);
         } else if(message.indexOf("play_bgm:") == 0) {
            message = message.substring("play_bgm:".length());
            this.webView.jsInterface.playBgm(message);
         } else if(message.compareTo("stop_bgm") == 0) {
            this.webView.jsInterface.stopBgm();
         } else if(message.indexOf("play_se:") == 0) {
            message = message.substring("play_se:".length());
            this.webView.jsInterface.playSe(message);
         } else if(message.compareTo("stop_se") == 0) {
            this.webView.jsInterface.stopAllSe();
         } else if(message.indexOf("to_clipboard:") == 0) {
            message = message.substring("to_clipboard:".length());
            this.webView.jsInterface.copyToClipboard(message);
         } else if(message.compareTo("view_offer_wall") == 0) {
            SgpFreeCoin freeCoin = new SgpFreeCoin();
            freeCoin.initTapjoy(this.webView.activity);
            freeCoin.updateUserId();
            freeCoin.showOffers2();
         } else if(message.compareTo("restart") == 0) {
            this.webView.activity.restartPlay();
         } else if(message.indexOf("play_movie:") == 0) {
            message = message.substring("play_movie:".length());
            this.webView.jsInterface.playMovie(message);
         } else if(message.compareTo("clear_history") == 0) {
            // Clears the WebView's back history, re-enables the view's back button and sets
            // historyClearPending for the view to act on.
            view.clearHistory();
            this.webView.enableBackButton();
            this.webView.historyClearPending = true;
         } else {
            // Text that matches no command is shown in a native dialog. The alert is already
            // confirmed in finally, so the page does not wait for OK.
            AlertDialog dialog = new AlertDialog.Builder(this.webView.activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int which) {
                  dialogInterface.cancel();
               }
            }).create();
            dialog.show();
         }
      } finally {
         // Confirming in finally settles the alert even if a command throws, so the page's alert()
         // call always returns.
         result.confirm();
      }

      return true;
   }

   /**
    * Returning true keeps the WebView from showing its own confirm dialog. The JsResult is
    * answered either here or later by the dialog's buttons.
    */
   public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
      // Cancels the result only if a failure happens before it was answered or a dialog was started
      boolean handled = false;

      try {
         if(message.compareTo("get_sound") == 0) {
            // Sound counts as off when jsInterface is null, so the page gets a cancel, i.e. false.
            boolean soundEnabled = false;
            if(this.webView.jsInterface != null) {
               soundEnabled = SgpUtility.isSoundEnabled(this.webView.activity);
            }

            handled = true;
            if(soundEnabled) {
               result.confirm();
            } else {
               result.cancel();
            }
         } else {
            handled = true;
            new AlertDialog.Builder(this.webView.activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int which) {
                  result.confirm();
               }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int which) {
                  result.cancel();
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialogInterface) {
                  result.cancel();
               }
            }).create().show();
         }

         return true;
      } finally {
         if(!handled) {
            result.cancel();
         }
      }
   }
}
