/*
 * Lists the payment channels passed in by the info page, creates an order for the chosen one and
 * hands it to the payment flow the server names. Arguments are read in onCreate, and a channel
 * pick checks READ_PHONE_STATE before sending the create-order request. The response dispatches on
 * provider ID to one of four pay methods. Results come back through the Alipay callback, local
 * broadcasts, or onActivityResult, and each success goes through rechargeSuccess, which opens the
 * success page after 500 ms on mHandler. onCreate registers the receiver; onDestroy removes it and
 * drops any pending handler posts.
 */
package com.evrelio.android.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.shengpay.express.smc.ExpressSmcClientActivity;
import com.shengpay.express.smc.enums.Stage;
import com.shengpay.express.smc.enums.TransStatus;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.handle.PayHandlerManager;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.adapter.RechargeMethodAdapter;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioCreateOrder;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.ChannelInfoEntity;
import com.evrelio.android.sdk.entity.CreateOrderEntity;
import com.evrelio.android.sdk.pay.AlipayHelper;
import com.evrelio.android.sdk.pay.OnPayListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 充值方式
 */
public class EvrelioRechargeMethodFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GridView mGvMethodList;

    private RechargeMethodAdapter mAdapter;

    /**
     * Holds the preset recharge ID; it is 0 when the user typed an amount.
     */
    private int mRechargeId;

    /**
     * Holds the typed amount; 0 means a preset was picked, and onItemClick uses that to choose the
     * order method.
     */
    private int mPayPrice;

    /**
     * Comes straight from the arguments; if the arguments bundle is missing it stays null.
     */
    private ArrayList<ChannelInfoEntity> mChannelList;

    /**
     * 最近一次选中的渠道位置, 授予权限后按它重新下单
     */
    private int mPickedPosition;

    /**
     * Created with the fragment on the thread that constructs it; it carries the delayed success
     * navigation and is also registered with PayHandlerManager in onViewCreated.
     */
    private Handler mHandler = new Handler();

    /**
     * The three keys must match the ones read in obtainParams.
     */
    public static EvrelioRechargeMethodFragment newInstance(int rechargeID, int payPrice,
                                                           ArrayList<ChannelInfoEntity> channelList) {
        Bundle args = new Bundle();
        args.putInt("KEY_RECHARGE_ID", rechargeID);
        args.putInt("KEY_PAY_PRICE", payPrice);
        args.putParcelableArrayList("KEY_PAY_CHANNEL_INFO", channelList);

        EvrelioRechargeMethodFragment fragment = new EvrelioRechargeMethodFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, before onViewCreated, because initUI feeds mChannelList to the
        // adapter.
        obtainParams();
        //register
        String packageName = Evrelio.getInstance().getPackageName();
        IntentFilter filter = new IntentFilter();
        // Each action is prefixed with the host package name, and mPayReceiver rebuilds the same
        // strings to match them.
        filter.addAction(packageName.concat("_PAYMENT_WECHAT_SUCCESS"));
        filter.addAction(packageName.concat("_PAYMENT_WECHAT_CANCLE"));
        filter.addAction(packageName.concat("_PAYMENT_WECHAT_FAIL"));

        LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).registerReceiver(mPayReceiver,filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_recharge_method, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();

        PayHandlerManager.registerHandler(9,mHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing callbacks also cancels a success navigation still waiting in its 500 ms delay.
        if (Helper.isNotNull(mPayReceiver)) {
            LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).unregisterReceiver(mPayReceiver);
        }
        if (Helper.isNotNull(mHandler)) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_recharge_method);
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        // The create-order request is the only request this fragment sends, so every success is
        // parsed as an order.
        responseCreateOrder(response);
        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        // On error only the dialog is closed; no message is shown here.
        dismissProgressDialog();
        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is stored before anything else so pickChannelAgain can repeat this pick
        // after permission is granted.
        mPickedPosition = position;
        ChannelInfoEntity channelInfoEntity = mAdapter.getItem(position);
        if (Helper.isNotNull(channelInfoEntity)) {
            // Method 0 sends the recharge ID and method 1 sends the price in the same slot; for
            // example, preset ID 7 gives (0, 7, …), and a typed 300 gives (1, 300, …).
            if(mPayPrice == 0) {
                requestCreateOrderTask(0, mRechargeId, channelInfoEntity.getChannelType(), channelInfoEntity.getChannelID());
            } else {
                requestCreateOrderTask(1, mPayPrice, channelInfoEntity.getChannelType(), channelInfoEntity.getChannelID());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 is the one payForSmcpay starts with; result code 1002 carries
        // returnValue, which TransStatus classifies as success, failure or, otherwise, cancel.
        if(requestCode == 1001 && resultCode == 1002) {
            String returnValue = data.getStringExtra("returnValue");
            if(TransStatus.isSuccess(returnValue)) {
                rechargeSuccess();
            } else if(TransStatus.isFailed(returnValue)) {
                showShortToast(getString(R.string.evrelio_toast_recharge_fail));
            } else {
                showShortToast(getString(R.string.evrelio_toast_recharge_cancle));
            }

        } else {
            // Any other result is read only if it carries data; without data it is ignored
            // silently.
            if (data == null) {
                return;
            }
            // Reads the resultCode extra; a result with no extras reads as not paid.
            String respCode = data.getStringExtra("resultCode");

            // The comparison ignores case, so "SUCCESS" and "success" both count as paid.
            if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
                //支付成功回调
                rechargeSuccess();
                Toast.makeText(mActivity, "支付成功", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(mActivity, "未支付", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initUI() {
        mGvMethodList = findView(R.id.evrelio_gv_recharge_method_list);
        int screenOrientation = Evrelio.getInstance().getScreenOrientation();
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            // The two portrait orientations get three columns, every other value gets six.
            mGvMethodList.setNumColumns(3);
        } else {
            mGvMethodList.setNumColumns(6);
        }
        mAdapter = new RechargeMethodAdapter(EvrelioApplication.getInstance());
        mGvMethodList.setAdapter(mAdapter);
        // The list comes from the arguments read in onCreate.
        mAdapter.addHead(mChannelList);
        mGvMethodList.setOnItemClickListener(this);
    }

    private void obtainParams() {
        Bundle bundle = getArguments();
        if (Helper.isNotNull(bundle)) {
            // Bundle.getInt returns 0 for a missing key, which reads the same as a typed-amount
            // pick with no price.
            mRechargeId = bundle.getInt("KEY_RECHARGE_ID");
            mPayPrice = bundle.getInt("KEY_PAY_PRICE");
            mChannelList = bundle.getParcelableArrayList("KEY_PAY_CHANNEL_INFO");
        }
    }

    /**
     * 请求返回
     */
    private void responseCreateOrder(String response) {
        // The dialog is closed first so that it closes on every result code, including ones that
        // show nothing.
        dismissProgressDialog();
        BaseEntity<CreateOrderEntity> baseEntity = JsonHelper.fromJson(response,
                new TypeToken<BaseEntity<CreateOrderEntity>>(){}.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        // Only "PayBank" carries order data; provider IDs 1, 4, 5 and 6 start a payment, and any
        // other ID does nothing.
        if ("PayBank".equals(resultCode)) {
            CreateOrderEntity createOrderEntity = baseEntity.getData();
            if(Helper.isNotNull(createOrderEntity)) {
                int providerId = createOrderEntity.getProviderID();
                switch (providerId){
                    case 1:
                        payForAlipayOfficial(createOrderEntity);
                        break;
                    case 4:
                        payForYeepay(createOrderEntity);
                        break;
                    case 5:
                        payForCiticpay(createOrderEntity);
                        break;
                    case 6:
                        payForSmcpay(createOrderEntity);
                        break;
                }
            }

        } else if ("PayMessage".equals(resultCode)) {
            // PayMessage 不做提示
        } else if ("PayError ".equals(resultCode)) {
            showShortToast(resultMessage);
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(resultMessage);
            goLogin();
        } else {
            // Any unmatched result code just shows the server message.
            showShortToast(resultMessage);
        }
    }

    private void payForAlipayOfficial(CreateOrderEntity createOrderEntity) {
        // For this provider payData is a string, while providers 5 and 6 send a JSON object that
        // is decoded as a map.
        String payData = (String) createOrderEntity.getPayData();
        if(Helper.isNotEmpty(payData)) {
            // The dialog stays up until the helper calls back with success or failure.
            showProgressDialog();
            new AlipayHelper().pay(mActivity, payData, new OnPayListener() {
                @Override
                public void onPaySuccess() {
                    dismissProgressDialog();
                    rechargeSuccess();
                }

                @Override
                public void onPayFail(String code, String msg) {
                    dismissProgressDialog();
                    // Shows the message up to its first "(", or the whole message when it has none.
                    int bracketIndex = msg.indexOf("(");
                    showShortToast(bracketIndex >= 0 ? msg.substring(0, bracketIndex) : msg);
                }
            });
        }
    }

    private void payForYeepay(CreateOrderEntity createOrderEntity) {
        String payData = (String) createOrderEntity.getPayData();
        if(Helper.isNotEmpty(payData)) {
            // Opens a web page titled "收银台" with payData as its content.
            start(EvrelioRechargeWebFragment.newInstance("收银台", payData));
        }
    }

    private void payForCiticpay(CreateOrderEntity createOrderEntity) {
        // Gson decodes a JSON object into a LinkedTreeMap, so the token and trade type are read by
        // the key names TokenID and Services.
        LinkedTreeMap<String, String> payData = (LinkedTreeMap<String, String>) createOrderEntity.getPayData();
        if(Helper.isNotEmpty(payData)) {
            RequestMsg msg = new RequestMsg();
            msg.setTokenId(payData.get("TokenID"));
            msg.setTradeType(payData.get("Services"));
            PayPlugin.unifiedH5Pay(mActivity, msg);
        }
    }

    private void payForSmcpay(CreateOrderEntity createOrderEntity) {
        LinkedTreeMap<String, String> payData = (LinkedTreeMap<String, String>) createOrderEntity.getPayData();
        if(Helper.isNotEmpty(payData)) {
            // Copies each named key from payData into the order JSON; JSONObject.put with a null
            // value removes the key, so a key missing from payData is left out, not sent as null.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("signMsg", payData.get("signMsg"));
                jsonObject.put("outMemberRegistIP", payData.get("outMemberRegistIP"));
                jsonObject.put("outMemberMobile", payData.get("outMemberMobile"));
                jsonObject.put("outMemberVerifyStatus", payData.get("outMemberVerifyStatus"));
                jsonObject.put("merchantNo", payData.get("merchantNo"));
                jsonObject.put("merchantOrderNo", payData.get("merchantOrderNo"));
                jsonObject.put("outMemberId", payData.get("outMemberId"));
                jsonObject.put("outMemberName", payData.get("outMemberName"));
                jsonObject.put("outMemberRegistTime", payData.get("outMemberRegistTime"));
                jsonObject.put("notifyUrl", payData.get("notifyUrl"));
                jsonObject.put("userIP", payData.get("userIP"));
                jsonObject.put("amount", payData.get("amount"));
                jsonObject.put("signType", payData.get("signType"));
                jsonObject.put("charset", payData.get("charset"));
                jsonObject.put("productName", payData.get("productName"));
                jsonObject.put("currency", payData.get("currency"));
                jsonObject.put("requestTime", payData.get("requestTime"));
            } catch (JSONException e) {
                // If a put fails, the object keeps the keys already added and the activity still
                // starts with that partial order.
                e.printStackTrace();
            }

            Intent intent = new Intent();
            intent.putExtra("orderInfo",jsonObject.toString());
            intent.putExtra("stage", Stage.PROD.toString()); //指定环境为线上（PROD）
            intent.putExtra("isDebug", false);
            intent.setClass(mActivity, ExpressSmcClientActivity.class);
            // Request code 1001 is matched in onActivityResult.
            startActivityForResult(intent, 1001);
        }

    }


    /**
     * 授予读取手机状态权限后, 按之前选中的渠道重新下单
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void pickChannelAgain() {
        // onItemClick reads only the position, so a null view and an id of 0 are enough here.
        onItemClick(mGvMethodList, null, mPickedPosition, 0);
    }

    /**
     * Code RC_READ_PHONE_STATE_0 matches the info page; a grant runs pickChannelAgain, which
     * calls this again.
     */
    private void requestCreateOrderTask(int method, int rechargeId, int channeltype, int channelId){
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(),
                new String[]{"android.permission.READ_PHONE_STATE"})) {
            requestCreateOrder(method, rechargeId, channeltype, channelId);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, new String[]{"android.permission.READ_PHONE_STATE"});
        }
    }

    private void requestCreateOrder(int method, int rechargeId, int channeltype, int channelId) {
        // The dialog is closed in responseCreateOrder or onResponseError, whichever answers.
        showProgressDialog();
        new DataRequestCreator().setRequestApi(new EvrelioCreateOrder(method, rechargeId, channeltype, channelId))
                .setResponseListener(this)
                .commit();
    }

    /**
     * Matches the action against the three package-prefixed names registered in onCreate; a null
     * intent or any other action is ignored.
     */
    private BroadcastReceiver mPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Helper.isNull(intent)) {
                return;
            }
            String action = intent.getAction();
            if(Evrelio.getInstance().getPackageName().concat("_PAYMENT_WECHAT_SUCCESS").equals(action)) {
                //支付成功
                rechargeSuccess();
            } else if(Evrelio.getInstance().getPackageName().concat("_PAYMENT_WECHAT_FAIL").equals(action)) {
                //支付失败
                showShortToast(getString(R.string.evrelio_toast_recharge_fail));
            } else if(Evrelio.getInstance().getPackageName().concat("_PAYMENT_WECHAT_CANCLE").equals(action)) {
                //支付取消
                showShortToast(getString(R.string.evrelio_toast_recharge_cancle));
            }
        }
    };

    /**
     * The 500 ms post runs on mHandler, so onDestroy's removeCallbacksAndMessages cancels it if
     * the fragment goes away first.
     */
    private void rechargeSuccess() {
        if(Helper.isNotNull(mHandler)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(EvrelioRechargeSuccessFragment.newInstance());
                }
            }, 500);
        }

    }
}
