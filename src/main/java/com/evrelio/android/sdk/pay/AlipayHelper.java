/*
 * Starts a payment on a new background thread by passing payData to the payment library's PayTask,
 * then reports the outcome on the main thread through the listener. Only resultStatus "9000"
 * counts as success; any other status reaches onPayFail together with a message built from the
 * result's memo.
 */
package com.evrelio.android.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：在子线程调起支付，结果回到主线程通知 OnPayListener
 */
public class AlipayHelper {

    /**
     * 支付成功的状态码
     */
    private static final String STATUS_SUCCESS = "9000";

    public void pay(final Activity activity, final String payData, final OnPayListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                listener.onStartPay();
                // PayTask.pay blocks until the payment finishes, which is why it runs off the main
                // thread.
                Map<String, String> result = new PayTask(activity).pay(payData);
                final String status = result.get("resultStatus");
                // 失败消息末尾带上括号中的状态码，如 "用户中途取消(6001)"
                final String message = result.get("memo") + "(" + status + ")";
                // Posting to a handler on the main looper delivers onPaySuccess or onPayFail on
                // the UI thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (STATUS_SUCCESS.equals(status)) {
                            listener.onPaySuccess();
                        } else {
                            listener.onPayFail(status, message);
                        }
                    }
                });
            }
        }.start();
    }
}
