/*
 * A layout that binds the image buttons in its first child LinearLayout to navigation targets, one
 * entry of urlStrings per button by position. Binding runs when the view is attached and whenever
 * setUrlStrings is called, but only if the button count equals the array length. A click routes on
 * its target. "activity:" starts a class in the app's package and finishes the current activity.
 * "function:" goes back in the web view or loads a javascript: URL. Anything else is resolved
 * through SgpAppBean, given the app's query parameters and loaded in the web view from setWebView.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpAppBean;

public class WebViewAppNavigationButtonManager extends RelativeLayout {
   private static String activityPrefix = "activity:";
   private static String functionPrefix = "function:";
   private NavigationButton[] buttons;
   private String lastUrl;
   private String[] urlStrings;
   private SgpWebView webView;

   protected WebViewAppNavigationButtonManager() {
      super((Context)null);
   }

   public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   private void bindButtons() {
      // The first child must be a LinearLayout, or the cast throws.
      LinearLayout container = (LinearLayout)this.getChildAt(0);
      int childCount = container.getChildCount();
      // When the strings are missing or their count differs, the buttons array and any listeners
      // already set stay as they were.
      if(this.urlStrings != null && childCount == this.urlStrings.length) {
         this.buttons = new NavigationButton[childCount];

         for(int i = 0; i < childCount; ++i) {
            this.buttons[i] = this.new NavigationButton((ImageButton)container.getChildAt(i), this.urlStrings[i]);
         }

      }
   }

   /**
    * Binding here lets strings set before attachment take effect once the view is in a window.
    */
   protected void onAttachedToWindow() {
      this.bindButtons();
   }

   public final void setUrlStrings(String[] urlStrings) {
      this.urlStrings = urlStrings;
      this.bindButtons();
   }

   public final void setWebView(SgpWebView webView) {
      this.webView = webView;
   }

   private class NavigationButton implements View.OnClickListener {
      private ImageButton button;
      private String target;

      private NavigationButton(ImageButton button, String target) {
         this.button = null;
         this.target = "";
         this.button = button;
         if(this.button != null) {
            this.button.setOnClickListener(this);
         }

         this.target = target;
      }

      private void startActivity(View view, String target) {
         try {
            Activity activity = (Activity)view.getContext();
            // Stripping "activity:" leaves the class name, e.g. "activity:a.b.Home" gives
            // "a.b.Home", which is started inside the current package.
            target = target.substring(WebViewAppNavigationButtonManager.activityPrefix.length());
            String packageName = activity.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, target);
            intent.setFlags(335675392);
            activity.startActivity(intent);
            // The current activity finishes after starting the target, so the new screen replaces
            // it.
            activity.finish();
         } catch (Exception e) {
            Log.d("goActivity", e.getMessage());
         }

      }

      private void runFunction(View view, String target) {
         try {
            target = target.substring(WebViewAppNavigationButtonManager.functionPrefix.length());
            // "backWebPage" goes back in the manager's own web view. A javascript: target is
            // instead loaded in the web view held by SgpAppBean, and only when that view is not
            // null.
            if(target.compareTo("backWebPage") == 0) {
               WebViewAppNavigationButtonManager.this.webView.goBack();
            } else if(target.indexOf("javascript:") == 0) {
               SgpAppBean bean = SgpAppBean.getInstance(view.getContext());
               if(bean.getWebView() != null) {
                  ((SgpWebView)bean.getWebView()).load(target);
               }
            }
         } catch (Exception e) {
            Log.d("goActivity", e.getMessage());
         }

      }

      public void onClick(View view) {
         // Clicks do nothing until setWebView has been called, and also when the target is empty.
         if((WebViewAppNavigationButtonManager.this.webView != null) & (this.target != null) & (this.target.length() > 0)) {
            SgpAppBean bean = SgpAppBean.getInstance(view.getContext());
            if(WebViewAppNavigationButtonManager.this.lastUrl != null) {
               WebViewAppNavigationButtonManager.this.webView.jsInterface.playSe(WebViewAppNavigationButtonManager.this.lastUrl);
            }

            // Records the page shown before navigating. For plain URL targets, this value is
            // replaced below by the new URL.
            if(bean.getWebView() != null) {
               bean.setCurrentUrl(bean.getWebView().getUrl());
            }

            if(this.target.indexOf(WebViewAppNavigationButtonManager.activityPrefix) == 0) {
               this.startActivity(view, this.target);
            } else if(this.target.indexOf(WebViewAppNavigationButtonManager.functionPrefix) == 0) {
               this.runFunction(view, this.target);
            } else {
               String url = bean.getUrlResolver().resolve(this.target);
               String fullUrl;
               // 63 is '?'. A URL that already has a query gets parameters from
               // getQueryParameters("&"); any other URL gets them from getQueryParameters("?"). A
               // '?' at index 0 counts as no query.
               if(url.indexOf(63) > 0) {
                  fullUrl = new StringBuilder(String.valueOf(url)).append(bean.getQueryParameters("&")).toString();
               } else {
                  fullUrl = new StringBuilder(String.valueOf(url)).append(bean.getQueryParameters("?")).toString();
               }

               bean.setCurrentUrl(fullUrl);
               WebViewAppNavigationButtonManager.this.webView.load(fullUrl);
            }
         }

      }
   }
}
