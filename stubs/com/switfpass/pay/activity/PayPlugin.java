// Plain stand-in for the H5 payment SDK's plugin (com.switfpass.pay); not the real SDK. No payment is
// made: the outcome is "cancel" unless a test sets sPaid; an order without a token fails. The outcome
// comes back as the app's local broadcast <package>_PAYMENT_WECHAT_SUCCESS / _FAIL / _CANCLE, which the pay pages receive.
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    /** 测试开关：为 true 时订单视为已支付，默认未支付 */
    public static volatile boolean sPaid;

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        boolean hasOrder = msg != null && !TextUtils.isEmpty(msg.getTokenId());
        String result = !hasOrder ? "_PAYMENT_WECHAT_FAIL" : sPaid ? "_PAYMENT_WECHAT_SUCCESS" : "_PAYMENT_WECHAT_CANCLE";
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity.getPackageName() + result));
    }
}
