/*
 * Declares the one method that page JavaScript calls with a string.
 */
package com.evrelio.android.sdk.listener;

import android.webkit.JavascriptInterface;

public interface JsInterface {
  @JavascriptInterface
  void onJSCallback(String params);
}
