package com.evrelio.android.sdk.pay;

/**
 * on pay listener
 */
public abstract class OnPayListener {

  /**
   * Warn: this method may not call in ui thread
   */
  public void onStartPay() {

  }

  /**
   * when recharge success
   */
  public abstract void onPaySuccess();

  /**
   * when recharge fail
   *
   * @param errCode recharge error code
   */
  public abstract void onPayFail(String errCode, String message);
}
