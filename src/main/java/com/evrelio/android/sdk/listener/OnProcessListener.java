package com.evrelio.android.sdk.listener;

import android.os.Bundle;

/**
 * 处理监听
 */
public interface OnProcessListener {

  /**
   * 结束处理
   */
  void finishProcess(int procTag, Bundle bundle);

}
