package com.evrelio.android.sdk.text;

import android.annotation.SuppressLint;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A class that extend {@link URLSpan} and remove underline
 */
@SuppressLint("ParcelCreator")
public class NoUnderLineUrlSpan extends URLSpan {
  public NoUnderLineUrlSpan(String url) {
    super(url);
  }
  @Override
  public void updateDrawState(TextPaint ds) {
  }
}
