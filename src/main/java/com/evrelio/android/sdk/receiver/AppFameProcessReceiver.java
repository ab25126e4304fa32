/*
 * Broadcast receiver that hands each intent matching the action given at construction to an
 * OnProcessListener, along with the intent's action code and extras. Other actions, and any intent
 * arriving while the listener is null, are ignored.
 */
package com.evrelio.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrelio.android.sdk.listener.OnProcessListener;

/**
 * 事务处理广播接收器 
 */
public class AppFameProcessReceiver extends BroadcastReceiver {
  private static final String TAG = AppFameProcessReceiver.class.getSimpleName();
  String action;
  OnProcessListener mOnProcessListener;

  public AppFameProcessReceiver(String action, OnProcessListener listener) {
    this.action = action;
    mOnProcessListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (null != action && action.equals(this.action) && null != mOnProcessListener) {
      // An intent without KEY_ACTION_CODE gives procTag 0, and the full extras bundle, including
      // that key, is still passed on.
      int procTag = intent.getIntExtra("KEY_ACTION_CODE", 0);
      Bundle bundle = intent.getExtras();
      mOnProcessListener.finishProcess(procTag, bundle);
    }
  }

}
