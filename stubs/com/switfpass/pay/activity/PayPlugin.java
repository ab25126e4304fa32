// Plain stand-in for the H5 payment SDK's plugin (com.switfpass.pay); not the real SDK. No payment is
// made: the outcome is "fail" unless a test sets sPaid.
package com.switfpass.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.handle.PayHandlerManager;

public class PayPlugin {

    /** 结果发给以此 key 注册的 Handler */
    public static final int RESULT_KEY = 9;

    /** 测试开关：为 true 时订单视为已支付，默认未支付 */
    public static volatile boolean sPaid;

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        Handler handler = PayHandlerManager.getHandler(RESULT_KEY);
        if (handler == null) {
            return;
        }
        boolean hasOrder = msg != null && !TextUtils.isEmpty(msg.getTokenId());
        Bundle data = new Bundle();
        data.putString("resultCode", hasOrder && sPaid ? "success" : "fail");
        Message message = handler.obtainMessage(RESULT_KEY);
        message.setData(data);
        handler.sendMessage(message);
    }
}
