// Plain stand-in for the wallet payment SDK's pay task (com.alipay.sdk.app); not the real SDK.
// No payment is made: the result is "6001" (user cancel) unless a test sets sPaid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** 测试开关：为 true 时订单视为已支付，默认未支付 */
    public static volatile boolean sPaid;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * 支付订单，耗时操作，不能在主线程调用
     *
     * @return resultStatus, memo, result
     */
    public Map<String, String> pay(String orderInfo) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo) || mActivity == null || mActivity.isFinishing()) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
            result.put("result", "");
        } else if (sPaid) {
            result.put("resultStatus", "9000");
            result.put("memo", "支付成功");
            result.put("result", orderInfo);
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }
}
