// Plain stand-in for the quick-pay SDK's payment screen (com.shengpay.express.smc); not the real SDK.
// No payment is made: it finishes at once with result code 1002 and "returnValue" CANCEL, or SUCCESS
// when a test sets sPaid; a missing or unreadable order gives FAILED.
package com.shengpay.express.smc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.shengpay.express.smc.enums.Stage;
import com.shengpay.express.smc.enums.TransStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressSmcClientActivity extends Activity {

    /** 与调用方约定的 resultCode */
    public static final int RESULT_CODE = 1002;

    /** 测试开关：为 true 时订单视为已支付，默认未支付 */
    public static volatile boolean sPaid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        TransStatus status;
        try {
            JSONObject order = new JSONObject(intent.getStringExtra("orderInfo"));
            Stage.valueOf(intent.getStringExtra("stage"));
            if (intent.getBooleanExtra("isDebug", false)) {
                Log.d("ExpressSmc", "order: " + order);
            }
            status = sPaid ? TransStatus.SUCCESS : TransStatus.CANCEL;
        } catch (JSONException | RuntimeException e) {
            status = TransStatus.FAILED;
        }

        Intent data = new Intent();
        data.putExtra("returnValue", status.name());
        setResult(RESULT_CODE, data);
        finish();
    }
}
