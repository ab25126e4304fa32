/*
 * Runs the payment screen for one game order: it reads the order from its arguments, fetches the
 * account's coin balance, vouchers and payment channels, and shows how much the coins and the
 * chosen voucher cover and what is left to pay. The amounts are written into text views, and goPay
 * later parses them back as the gold deduction and the payable amount of the order request, so
 * showNeedPay, showNeedPayForNeedCheck and getDoublePrice must agree on the "￥" text format. Both
 * network requests first need READ_PHONE_STATE; if it is missing, the EasyPermissions grant
 * replays them through retryRequest or goPayAgain. The order response picks a payment path from
 * the provider ID. Results come back through a listener, onActivityResult or the local broadcast
 * receiver, and success always goes through paySuccess, which opens the success page after 500 ms.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.tandy.android.fw2.utils.NetworkHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.adapter.RechargeMethodAdapter;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioCreateGameOrder;
import com.evrelio.android.sdk.data.EvrelioGameAssetsInfo;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.ChannelInfoEntity;
import com.evrelio.android.sdk.entity.CreateGameOrder;
import com.evrelio.android.sdk.entity.GameAssetsInfo;
import com.evrelio.android.sdk.entity.GameOrderInfo;
import com.evrelio.android.sdk.entity.VoucherInfoEntity;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.pay.AlipayHelper;
import com.evrelio.android.sdk.pay.OnPayListener;
import com.evrelio.android.sdk.widget.RoundButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Description: 支付中心
 */

public class EvrelioPayCenterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the loading, content, error and empty states of the asset request:
     * requestGameAssetsInfo sets loading, responseGameAssetsInfo sets content, and showError picks
     * error or empty after a failed request.
     */
    private BaseEmptyView mBevVoucherContent;

    /**
     * 优惠券总数
     */
    private TextView mTxvVoucherCounts;

    /**
     * 账户余额
     */
    private TextView mTxvAccout;

    /**
     * 选中代金券的面值
     */
    private TextView mTxvVoucherTotalValue;

    /**
     * 支付金额
     */
    private TextView mTxvPayPrice;

    /**
     * 立即支付
     */
    private RoundButton mTxvPayNow;

    /**
     * 乐币抵扣金额
     */
    private TextView mTxvGoldUse;

    /**
     * 剩余需实际支付的金额
     */
    private TextView mTxvNeedPay;

    /**
     * 使用游戏币
     */
    private CheckBox mCbUseGold;

    /**
     * 代金券列表
     */
    private LinearLayout mLinVoucherList;

    /**
     * 支付渠道的View
     */
    private LinearLayout mLinPayMethod;

    /**
     * 代金券布局
     */
    private LinearLayout mLinVoucherLayout;

    /**
     * 代金券箭头
     */
    private ImageView mImvVoucherArrow;

    /**
     * 支付渠道箭头
     */
    private ImageView mImvPayMethodArrow;

    /**
     * 支付渠道子选项列表
     */
    private GridView mGvPayList;

    /**
     * 支付渠道适配器
     */
    private RechargeMethodAdapter mAdapter;

    /**
     * Bound to the looper of the thread that builds the fragment. It carries the delayed
     * navigation in paySuccess and is passed to PayHandlerManager in onViewCreated. onDestroy
     * drops its pending callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * 乐币余额
     */
    private double mGoldValue;

    /**
     * Null means no voucher is used. responseGameAssetsInfo sets it to the first voucher, and the
     * voucher checkboxes change it. The amount methods read it, and goPay sends its ID, or 0 when
     * it is null.
     */
    private VoucherInfoEntity mCurrentVocher;

    /**
     * desc:该Fragment的入参
     */
    private GameOrderInfo mGameOrderInfo;

    /**
     * desc: 订单计费点[元]
     */
    private double mPayPrice;

    /**
     * desc: 最近一次支付所选渠道的类别和ID, 授予权限后按它们重新下单
     */
    private int mPayChannelType;
    /**
     * Both are 0 after the pay-now button, which submits the order without a channel.
     */
    private int mPayChannelId;

    /**
     * The key written here must match the one obtainParams reads in onCreate.
     */
    public static EvrelioPayCenterFragment newInstance(GameOrderInfo gameOrderInfo) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_GAME_ORDER_INFO", gameOrderInfo);

        EvrelioPayCenterFragment fragment = new EvrelioPayCenterFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before onViewCreated, because the asset request sends mPayPrice. Without
        // arguments, mPayPrice stays 0 and mGameOrderInfo stays null.
        obtainParams();

        // The action names are the package name plus a fixed suffix, and mPayReceiver rebuilds the
        // same strings to compare them, so both places must stay in step. The receiver is a field
        // initializer, so it already exists here. It stays registered until onDestroy.
        String packageName = Evrelio.getInstance().getPackageName();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(packageName + "_PAYMENT_WECHAT_SUCCESS");
        localIntentFilter.addAction(packageName + "_PAYMENT_WECHAT_CANCLE");
        localIntentFilter.addAction(packageName + "_PAYMENT_WECHAT_FAIL");
        LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).registerReceiver(mPayReceiver, localIntentFilter);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_pay_center, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI must come first, because requestGameAssetsInfo calls showLoading on
        // mBevVoucherContent, which initUI looks up.
        initUI();
        PayHandlerManager.registerHandler(9, mHandler);
        // The asset request needs READ_PHONE_STATE. If the permission is missing, the prompt's
        // grant calls retryRequest through @AfterPermissionGranted(RC_READ_PHONE_STATE_0), which
        // sends it again.
        requestGameAssetsInfoTask(mPayPrice);//运行时权限处理
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Helper.isNotNull(mPayReceiver)) {
            LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).unregisterReceiver(mPayReceiver);
        }

        if (Helper.isNotNull(mHandler)) {
            // Passing null removes every pending runnable, including the 500 ms navigation posted
            // by paySuccess, so the success page is not started after the fragment is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    @Override
    public void retryRequest() {
        // The superclass step runs first, then the asset request is sent again with the same
        // mPayPrice that obtainParams set.
        super.retryRequest();

        requestGameAssetsInfoTask(mPayPrice);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used by payForSmcpay. Any other request code, or a result code
        // other than 1002, is ignored without feedback. For 1002, data is assumed to be non-null.
        if (requestCode == 1001) {// 商户自定义的requestCode
            if (resultCode == 1002) {// 商户自定义的resultCode，用于区分不同的交易结果页
                String returnValue = data.getStringExtra("returnValue");
                // Example: a status that TransStatus treats as success leads to paySuccess. A
                // failed status shows the failure toast. Any other value falls through to the
                // cancel toast.
                if (TransStatus.isSuccess(returnValue)) {
                    paySuccess();
                } else if (TransStatus.isFailed(returnValue)) {
                    //支付失败
                    showShortToast(getString(R.string.evrelio_toast_recharge_fail));
                } else {
                    //支付取消
                    showShortToast(getString(R.string.evrelio_toast_recharge_cancle));
                }
            }
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String result, Object... args) {

        // gact 10 is routed to the asset parser and 11 to the order parser. Other codes only reach
        // the superclass, whose return value is passed back.
        if (10 == gact) {

            responseGameAssetsInfo(result);
        } else if (11 == gact) {

            responseGameOrder(result);
        }

        return super.onResponseSuccess(gact, result, args);
    }

    @Override
    public boolean onResponseError(int gact, String result, VolleyError volleyError, Object... args) {
        // Matches the routing in onResponseSuccess. A failed asset request changes the state view,
        // and a failed order request shows a toast.
        if (10 == gact) {
            showError();
        } else if (11 == gact) {
            showShortToast(getString(R.string.evrelio_lable_request_no_network));
        }
        return super.onResponseError(gact, result, volleyError, args);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The pay-now button calls goPay(0, 0), so no channel is chosen. showNeedPay and
        // showNeedPayForNeedCheck show that button only when the amount left to pay is "￥0.0".
        if (id == R.id.evrelio_imv_pay_method_arrow) {//支付渠道箭头

            showSubmenuPay();
        } else if (id == R.id.evrelio_txv_go_pay) {//立即支付

            goPay(0, 0);
        } else if (id == R.id.evrelio_imv_voucher_arrow) {//优惠券选中箭头

            showSubvoucherMenu();
        }
    }

    /**
     * @desc: 获取账户金额和渠道列表失败时
     */
    private void showError() {
        // With a network connection the failure is shown as an error. Without one it is shown as
        // the empty state.
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            mBevVoucherContent.showError();
        } else {
            mBevVoucherContent.showEmpty();
        }
    }

    /**
     * @param channelType 渠道类别
     * @param channelId   渠道ID
     * @desc: 处理支付请求
     */
    private void goPay(int channelType, int channelId) {
        // The channel is stored before the permission check, so goPayAgain can replay the same
        // choice after the grant.
        mPayChannelType = channelType;
        mPayChannelId = channelId;

        String orderTitle = mGameOrderInfo.getOrderTitle();//订单标题
        String gameOrderNo = mGameOrderInfo.getGameOrderNo();//游戏订单号
        String itemCode = mGameOrderInfo.getItemCode();//游戏道具编号
        String itemName = mGameOrderInfo.getItemName();//游戏道具名称
        double unitPrice = mGameOrderInfo.getUnitPrice();//游戏道具单价[元]
        double totalPrice = mGameOrderInfo.getTotalPrice();//总价

        // The voucher ID is a long, and 0 is sent when no voucher is selected.
        long voucherID = 0;//没有代金券时为0
        if (Helper.isNotNull(mCurrentVocher)) {
            voucherID = mCurrentVocher.getVoucherID();
        }
        // These two values come from the displayed text, not from a new calculation. Example:
        // "-￥20.0" and "￥0.0" give goldValue 20.0 and payPrice 0.0. Any change to the text format
        // must keep getDoublePrice able to parse it.
        double goldValue = getDoublePrice(mTxvGoldUse.getText().toString());//乐币抵扣金额
        double payPrice = getDoublePrice(mTxvNeedPay.getText().toString());//实际支付金额

        //运行时权限处理
        requestGameOrderTask(orderTitle, channelType, channelId, gameOrderNo, itemCode, itemName, unitPrice, totalPrice, voucherID, goldValue, payPrice);
    }

    /**
     * @desc: 授予读取手机状态权限后, 用之前选中的渠道重新支付
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void goPayAgain() {
        // This reads the text views again when the permission is granted, so the voucher and coin
        // choice at that moment is used, not the one from the first attempt.
        goPay(mPayChannelType, mPayChannelId);
    }

    /**
     * @param price 价格
     * @desc: 获取乐币抵扣或"剩余需要支付"的Double数
     */
    private double getDoublePrice(String price) {

        // An empty string yields 0. The float literal widens to the double 0.0.
        if (Helper.isEmpty(price)) {
            return 0.0f;
        }
        // The text must contain "￥" followed by a number. Example: "-￥5.0" splits into "-" and
        // "5.0", which gives 5.0, so the minus sign is dropped and the deduction is sent as a
        // positive value. "￥0.0" splits into "" and "0.0", which gives 0.0.
        String[] splits = price.split("￥");

        return Double.parseDouble(splits[1]);
    }

    /**
     * @param payItemListView 列表Item
     * @param view            View
     * @param position        位置
     * @param id              id
     * @desc: 支付渠道选择
     */
    @Override
    public void onItemClick(AdapterView<?> payItemListView, View view, int position, long id) {


        // The position comes from the GridView, which is bound to mAdapter in initUI, so it
        // indexes the channel list that responseGameAssetsInfo loaded.
        ChannelInfoEntity channelInfoEntity = mAdapter.getItem(position);

        if (Helper.isNotNull(channelInfoEntity)) {

            int channelId = channelInfoEntity.getChannelID();
            int channelType = channelInfoEntity.getChannelType();

            // A channel tap submits the order at once with that channel and the amounts currently
            // shown.
            goPay(channelType, channelId);
        }
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_pay_center);
    }

    @Override
    public void setPagerBack() {
        // The back arrow is hidden and the right icon becomes a close button. onBackPressedSupport
        // consumes the back key, so this button is how the user leaves this fragment.
        findView(R.id.evrelio_imv_pager_back).setVisibility(View.GONE);

        ImageView imvPagerRight = findView(R.id.evrelio_imv_pager_right);
        imvPagerRight.setVisibility(View.VISIBLE);
        imvPagerRight.setImageResource(R.drawable.evrelio_ic_close);
        imvPagerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // Before closing, a broadcast goes out with the package-prefixed action, code 10
                // and an empty bundle.
                EvrelioHelper.sendBroadcast(Evrelio.getInstance().getPackageName() + "_EVRELIO_ACTION_MESSAGE_POSTFIX",
                        10,
                        EvrelioApplication.getInstance(), bundle);

                finish();
            }
        });
    }

    /**
     * @desc: 显示"剩余需支付"
     */
    private void showNeedPay() {
        //扣除代金券后的应付金额
        double needPay = mPayPrice;

        // The voucher amount is capped at zero. Example: price 10.0 and voucher 15.0 give needPay
        // 0.0, not -5.0.
        if (Helper.isNotNull(mCurrentVocher)) {
            needPay = Math.max(0, needPay - mCurrentVocher.getVoucherValue());
        }

        // setChecked(true) fires the checkbox listener only if the state changes. That listener
        // writes the same values, and the lines below then overwrite them. Example: price 30.0,
        // voucher 10.0, coins 25.0 give needPay 20.0, gold "-￥20.0", need "￥0.0" and the pay-now
        // button. With coins 5.0, the result is "-￥5.0" and "￥15.0", and the channel list is
        // shown.
        if (mGoldValue > 0f) {//可以使用游戏币

            mCbUseGold.setChecked(true);

            if (mGoldValue >= needPay) {//够用,不需要其他支付
                mTxvGoldUse.setText("-" + "￥" + needPay);
                mTxvNeedPay.setText("￥" + "0.0");
                mLinPayMethod.setVisibility(View.GONE);
                mTxvPayNow.setVisibility(View.VISIBLE);
            } else {//乐币不够用,需要其他支付
                mTxvGoldUse.setText("-" + "￥" + mGoldValue);
                mTxvNeedPay.setText("￥" + (needPay - mGoldValue) + "");
                mTxvPayNow.setVisibility(View.GONE);
                mLinPayMethod.setVisibility(View.VISIBLE);
            }

        } else {//不能使用游戏币

            // A voucher worth as much as or more than the price leaves needPay at 0.
            if (needPay == 0f) {//代金券抵扣够用
                // In this branch mGoldValue is at most 0. With 0, the voucher-covered case shows
                // "-￥0.0" and "￥0.0", and the pay-now button appears.
                mCbUseGold.setChecked(false);

                mTxvGoldUse.setText("-" + "￥" + needPay);
                mTxvNeedPay.setText("￥" + "0.0");
                mLinPayMethod.setVisibility(View.GONE);
                mTxvPayNow.setVisibility(View.VISIBLE);
            } else {//除了代金券抵扣,还需要其他支付
                mCbUseGold.setChecked(false);

                // Example: price 30.0, voucher 10.0, coins 0 give "-￥0.0" and "￥20.0", and the
                // channel list is shown instead of the pay-now button.
                mTxvGoldUse.setText("-" + "￥" + mGoldValue);
                mTxvNeedPay.setText("￥" + (needPay - mGoldValue) + "");
                mTxvPayNow.setVisibility(View.GONE);
                mLinPayMethod.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @desc: 显示"剩余需支付"(需要判断是否check)
     */
    private void showNeedPayForNeedCheck() {
        //判断游戏币的checked属性
        boolean isChecked = mCbUseGold.isChecked();

        // Called from the coin checkbox listener and from voucherChoice. When checked, it uses the
        // same coin logic as showNeedPay. When unchecked, it ignores the balance completely.
        if (isChecked) {//选中状态
            //扣除代金券后的应付金额
            double needPay = mPayPrice;

            // The same zero-capped voucher deduction as in showNeedPay, recomputed from mPayPrice
            // each time, so repeated calls never accumulate.
            if (Helper.isNotNull(mCurrentVocher)) {
                needPay = Math.max(0, needPay - mCurrentVocher.getVoucherValue());
            }
            //还有的乐币抵扣
            if (mGoldValue >= needPay) {//代金券使用'加'乐币使用都够用,不需要其他支付
                // Coins pay exactly what the voucher leaves. Example: needPay 8.0 and coins 50.0
                // show "-￥8.0", not "-￥50.0".
                mTxvGoldUse.setText("-" + "￥" + needPay);
                mTxvNeedPay.setText("￥" + "0.0");
                mLinPayMethod.setVisibility(View.GONE);
                mTxvPayNow.setVisibility(View.VISIBLE);
            } else {//代金券使用'加'乐币使用都不够用
                mTxvGoldUse.setText("-" + "￥" + mGoldValue);
                mTxvNeedPay.setText("￥" + (needPay - mGoldValue) + "");
                mTxvPayNow.setVisibility(View.GONE);
                mLinPayMethod.setVisibility(View.VISIBLE);
            }

        } else {//未选中状态

            double needPay = mPayPrice;

            if (Helper.isNotNull(mCurrentVocher)) {
                needPay = Math.max(0, needPay - mCurrentVocher.getVoucherValue());
            }

            // Example with the box unchecked: price 30.0 and voucher 10.0 show "-￥0.0" and
            // "￥20.0", even when coins are available.
            if (needPay > 0) {//除了代金券抵扣,还需要其他支付
                mTxvGoldUse.setText("-" + "￥" + "0.0");
                mTxvNeedPay.setText("￥" + needPay + "");
                mTxvPayNow.setVisibility(View.GONE);
                mLinPayMethod.setVisibility(View.VISIBLE);
            } else {//代金券抵扣够用
                mTxvGoldUse.setText("-" + "￥" + "0.0");
                mTxvNeedPay.setText("￥" + "0.0");
                mTxvPayNow.setVisibility(View.VISIBLE);
                mLinPayMethod.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @desc: 是否显示支付渠道
     */
    private void showSubmenuPay() {
        // The arrow icon follows the grid: it points up while the grid is visible and down while
        // it is hidden.
        if (mGvPayList.getVisibility() == View.GONE) {
            mGvPayList.setVisibility(View.VISIBLE);
            mImvPayMethodArrow.setImageResource(R.drawable.evrelio_arrow_up);
        } else {
            mImvPayMethodArrow.setImageResource(R.drawable.evrelio_arrow_down);
            mGvPayList.setVisibility(View.GONE);
        }
    }

    /**
     * @desc: 是否显示代金券
     */
    private void showSubvoucherMenu() {
        // Toggles the voucher rows and their arrow the same way showSubmenuPay toggles the
        // channels.
        if (mLinVoucherList.getVisibility() == View.GONE) {
            mLinVoucherList.setVisibility(View.VISIBLE);
            mImvVoucherArrow.setImageResource(R.drawable.evrelio_arrow_up);
        } else {
            mLinVoucherList.setVisibility(View.GONE);
            mImvVoucherArrow.setImageResource(R.drawable.evrelio_arrow_down);
        }
    }

    /**
     * @desc: 获取参数
     */
    private void obtainParams() {

        // If arguments is null, mGameOrderInfo stays null and mPayPrice stays 0.
        Bundle arguments = getArguments();
        if (Helper.isNotNull(arguments)) {

            mGameOrderInfo = arguments.getParcelable("KEY_GAME_ORDER_INFO");

            // The total price becomes the base for every amount shown and for the asset request.
            mPayPrice = mGameOrderInfo.getTotalPrice();//获取应支付的钱
        }
    }

    /**
     * @desc: 初始化UI
     */
    private void initUI() {

        //代金券个数
        mTxvVoucherCounts = findView(R.id.evrelio_txt_order_voucher_count);
        mBevVoucherContent = findView(R.id.evrelio_bev_voucher_content);
        mTxvVoucherTotalValue = findView(R.id.evrelio_txt_voucher_total_value);
        mLinVoucherList = findView(R.id.evrelio_lin_voucher_list);
        mLinVoucherLayout = findView(R.id.evrelio_lin_voucher_layout);

        //账户余额
        mTxvAccout = findView(R.id.evrelio_txt_accout);
        mTxvPayPrice = findView(R.id.evrelio_txt_order_money);
        mGvPayList = findView(R.id.evrelio_gv_pay_method_list);
        mTxvPayNow = findView(R.id.evrelio_txv_go_pay);
        mCbUseGold = findView(R.id.evrelio_ch_use_gold);
        mLinPayMethod = findView(R.id.evrelio_lin_pay_method);
        mTxvGoldUse = findView(R.id.evrelio_txt_order_gold_use);
        mTxvNeedPay = findView(R.id.evrelio_txt_order_need_pay);
        mImvVoucherArrow = findView(R.id.evrelio_imv_voucher_arrow);
        mImvPayMethodArrow = findView(R.id.evrelio_imv_pay_method_arrow);

        // The adapter starts empty and is filled by responseGameAssetsInfo.
        mAdapter = new RechargeMethodAdapter(EvrelioApplication.getInstance());
        mGvPayList.setAdapter(mAdapter);
        mGvPayList.setOnItemClickListener(this);

        //非竖屏时显示5列,竖屏时显示3列
        int screenOrientation = Evrelio.getInstance().getScreenOrientation();
        // Any orientation other than the two portrait constants gets 5 columns. Example:
        // SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_UNSPECIFIED give 5,
        // SCREEN_ORIENTATION_PORTRAIT gives 3.
        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {

            mGvPayList.setNumColumns(5);
        } else {
            mGvPayList.setNumColumns(3);
        }

        // Runs on a user toggle and also when showNeedPay or other code changes the checked state
        // programmatically.
        mCbUseGold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //重新计算乐币抵扣
                showNeedPayForNeedCheck();
            }
        });

        // All three views share onClick, which dispatches on the view ID.
        mImvVoucherArrow.setOnClickListener(this);
        mTxvPayNow.setOnClickListener(this);
        mImvPayMethodArrow.setOnClickListener(this);
    }

    /**
     * @param response 创建游戏订单的返回结果
     * @desc: 处理创建订单的结果
     */
    private void responseGameOrder(String response) {

        // Closes the dialog opened by requestGameOrder before any branch runs, so no path below
        // leaves it showing.
        dismissProgressDialog();

        BaseEntity<CreateGameOrder> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<CreateGameOrder>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        // The result strings are matched exactly as written, including "PaySucess". InputError,
        // RefreshAssets, PayError and unknown codes only show the server message.
        if (resultCode.equals("InputError")) {//参数异常

            showShortToast(resultMessage);
        } else if (resultCode.equals("RefreshAssets")) {//刷新资产

            showShortToast(resultMessage);
        } else if (resultCode.equals("PayError")) {//订单创建失败

            showShortToast(resultMessage);
        } else if (resultCode.equals("PayBank")) {//获得创建订单成功，需要调用银行支付接口, 根据渠道判定调用哪个接口

            CreateGameOrder createGameOrder = baseEntity.getData();

            if (Helper.isNotNull(createGameOrder)) {

                int providerId = createGameOrder.getProviderID();
                // A provider ID outside these four cases does nothing: no toast and no navigation.
                switch (providerId) {
                    case 1:    //支付宝

                        payForAlipayOfficial(createGameOrder);
                        break;
                    case 5:  //中信支付
                        payForCiticpay(createGameOrder);
                        break;
                    case 6:    //盛付通快捷支付
                        payForSmcpay(createGameOrder);
                        break;
                    case 4: //易宝支付
                        payForYeepay(createGameOrder);
                        break;
                }

            }
        } else if (resultCode.equals("PaySucess")) {//支付成功

            paySuccess();

        } else if ("ReLogin".equals(resultCode)) {//重新登录

            showShortToast(resultMessage);
            // The server message is shown before the login flow from the base class starts.
            goLogin();
        } else {
            showShortToast(resultMessage);
        }

    }

    /**
     * desc:支付成功的自己的调用
     */
    private void paySuccess() {

        if (Helper.isNotNull(mHandler)) {
            // The 500 ms delay runs on mHandler, so onDestroy can cancel it if the fragment is
            // destroyed first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(EvrelioPaySuccessFragment.newInstance());
                }
            }, 500L);
        }
    }

    /**
     * @desc: 调用支付宝支付
     */
    private void payForAlipayOfficial(CreateGameOrder createGameOrder) {

        // For this provider the pay data is read as a String. Providers 5 and 6 read it as a
        // LinkedTreeMap, which is the type Gson produces for a JSON object in an untyped field.
        // The cast must match the shape the server sends.
        String payData = (String) createGameOrder.getPayData();
        if (Helper.isNotEmpty(payData)) {

            // Both listener callbacks dismiss this dialog, so it closes on success and on failure
            // alike.
            showProgressDialog();

            new AlipayHelper().pay(mActivity, payData, new OnPayListener() {
                @Override
                public void onPaySuccess() {
                    dismissProgressDialog();
                    paySuccess();
                }

                @Override
                public void onPayFail(String errorCode, String msg) {
                    dismissProgressDialog();

                    //去掉消息末尾括号中的内容
                    int bracketIndex = msg.indexOf("(");
                    // Example: "Payment failed(6001)" becomes "Payment failed". Any space before
                    // the bracket is kept.
                    showShortToast(bracketIndex >= 0 ? msg.substring(0, bracketIndex) : msg);
                }
            });
        }
    }

    /**
     * @desc: 调用yeepay支付
     */
    private void payForYeepay(CreateGameOrder createGameOrder) {

        String payData = (String) createGameOrder.getPayData();
        if (Helper.isNotEmpty(payData)) {

            // The pay data is passed unchanged to the web fragment, with the page title "收银台".
            start(EvrelioRechargeWebFragment.newInstance("收银台", payData));

        }
    }

    /**
     * @desc: 调用中信支付
     */
    private void payForCiticpay(CreateGameOrder createGameOrder) {

        // Only the TokenID and Services entries are used, and they are copied into the plugin's
        // request message.
        LinkedTreeMap<String, String> payData = (LinkedTreeMap<String, String>) createGameOrder.getPayData();
        if (Helper.isNotEmpty(payData)) {

            RequestMsg msg = new RequestMsg();
            msg.setTokenId(payData.get("TokenID"));//支付订单号【通过统一下单接口获取到的】
            msg.setTradeType(payData.get("Services"));

            PayPlugin.unifiedH5Pay(mActivity, msg);
        }
    }

    /**
     * @desc: 调用盛付通快捷支付
     */
    private void payForSmcpay(CreateGameOrder createGameOrder) {

        LinkedTreeMap<String, String> payData = (LinkedTreeMap<String, String>) createGameOrder.getPayData();
        if (Helper.isNotEmpty(payData)) {

            // Each field is copied under the same key. With Android's JSONObject, putting a null
            // value removes the key, so fields missing from payData are left out of the JSON.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("signMsg", payData.get("signMsg"));//签名
                jsonObject.put("outMemberRegistIP", payData.get("outMemberRegistIP"));//会员注册/登录IP
                jsonObject.put("outMemberMobile", payData.get("outMemberMobile"));//会员手机
                jsonObject.put("outMemberVerifyStatus", payData.get("outMemberVerifyStatus"));//会员验证状态
                jsonObject.put("merchantNo", payData.get("merchantNo"));//商户号
                jsonObject.put("merchantOrderNo", payData.get("merchantOrderNo"));//商户订单号
                jsonObject.put("outMemberId", payData.get("outMemberId"));//会员ID
                jsonObject.put("outMemberName", payData.get("outMemberName"));//会员名称
                jsonObject.put("outMemberRegistTime", payData.get("outMemberRegistTime"));//会员注册时间
                jsonObject.put("notifyUrl", payData.get("notifyUrl"));//通知URL
                jsonObject.put("userIP", payData.get("userIP"));//用户IP
                jsonObject.put("amount", payData.get("amount"));//金额
                jsonObject.put("signType", payData.get("signType"));//签名类型
                jsonObject.put("charset", payData.get("charset"));//字符集
                jsonObject.put("productName", payData.get("productName"));//商品名称
                jsonObject.put("currency", payData.get("currency"));//币种
                jsonObject.put("requestTime", payData.get("requestTime"));//请求时间
            } catch (JSONException e) {

                // The JSON is still sent after an exception, containing whatever fields were put
                // before it.
                e.printStackTrace();
            }

            Intent intent = new Intent();
            intent.putExtra("orderInfo", jsonObject.toString());//sdk约定的字段，不能改变
            intent.putExtra("stage", Stage.PROD.toString());//环境设置
            intent.putExtra("isDebug", false);//SDK是否打印测试日志

            intent.setClass(mActivity, ExpressSmcClientActivity.class);

            // onActivityResult matches this request code and reads the returned status.
            startActivityForResult(intent, 1001);// 商户自行设置的requestCode
        }
    }

    /**
     * @param result 获取代金券结果
     * @desc: 获取代金券的结果解析
     */
    private void responseGameAssetsInfo(String result) {

        // The content state is shown before the result code is checked, so the ReLogin and error
        // branches also leave the content view visible.
        mBevVoucherContent.showContent();
        BaseEntity<GameAssetsInfo> baseEntity = JsonHelper.fromJson(result, new TypeToken<BaseEntity<GameAssetsInfo>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        // "0" means success. ReLogin goes to the login flow, and any other code only shows the
        // message.
        if ("0".equals(resultCode)) {

            GameAssetsInfo gameAssetsInfo = baseEntity.getData();
            if (Helper.isNotNull(gameAssetsInfo)) {

                mGoldValue = gameAssetsInfo.getGoldValue();//乐币抵扣信息
                ArrayList<ChannelInfoEntity> channelInfoEntityList = gameAssetsInfo.getChannelInfo();//获取渠道充值方式信息列表
                ArrayList<VoucherInfoEntity> voucherEntityList = gameAssetsInfo.getVoucherInfo();//获取代金券信息列表

                // INVISIBLE keeps the checkbox's layout space when the balance is 0 or less.
                if (mGoldValue > 0f) {
                    mCbUseGold.setVisibility(View.VISIBLE);
                } else {
                    mCbUseGold.setVisibility(View.INVISIBLE);
                }

                mTxvPayPrice.setText("￥" + mPayPrice);
                mTxvAccout.setText(UserInfoHelper.getInstance().getUserInfo().getAccount() + "，您的账号余额：" + mGoldValue + "乐币");
                //显示代金卷面板
                if (Helper.isNotEmpty(voucherEntityList)) {

                    mLinVoucherLayout.setVisibility(View.VISIBLE);
                    int voucherSize = voucherEntityList.size();
                    mTxvVoucherCounts.setText(voucherSize + "张可用");

                    // Rows are appended to the list that already exists. A divider goes between
                    // rows but not after the last one. Example: 3 vouchers make 5 children: row,
                    // line, row, line, row. voucherChoice tells them apart by type.
                    for (int i = 0; i < voucherSize; i++) {

                        VoucherInfoEntity voucherInfoEntity = voucherEntityList.get(i);
                        View itemVoucher = View.inflate(mActivity, R.layout.evrelio_item_voucher, null);
                        // The row root carries the entity, and voucherChoice reads it to match
                        // IDs. The checkbox carries it too, for its click handler.
                        itemVoucher.setTag(voucherInfoEntity);
                        TextView txvVoucherName = (TextView) itemVoucher.findViewById(R.id.evrelio_txv_voucher_name);
                        TextView txvVocherRestrictValue = (TextView) itemVoucher.findViewById(R.id.evrelio_txv_voucher_restrict_value);
                        TextView txvVoucherValue = (TextView) itemVoucher.findViewById(R.id.evrelio_txt_voucher_value);
                        CheckBox chVoucherUse = (CheckBox) itemVoucher.findViewById(R.id.evrelio_ch_use_voucher);

                        txvVoucherName.setText(voucherInfoEntity.getVoucherName());//代金券名称
                        double restrictValue = voucherInfoEntity.getRestrictValue();
                        // A positive restriction value is formatted into the restriction label. 0
                        // or less shows the no-restriction label.
                        if (restrictValue > 0.0f) {//有使用限制

                            String value = EvrelioHelper.doubleFormat(voucherInfoEntity.getRestrictValue());
                            txvVocherRestrictValue.setText(String.format(getString(R.string.evrelio_lable_voucher_restrict_value), value));//有使用限制文字
                        } else {

                            txvVocherRestrictValue.setText(getString(R.string.evrelio_lable_voucher_no_restrict_value));//无使用限制
                        }
                        txvVoucherValue.setText("￥" + String.valueOf(voucherInfoEntity.getVoucherValue()));//代金券面值

                        mLinVoucherList.addView(itemVoucher);

                        if (i != voucherSize - 1) {
                            View line = View.inflate(mActivity, R.layout.evrelio_item_voucher_line, null);
                            mLinVoucherList.addView(line);
                        }

                        // The first voucher is selected by default, so showNeedPay below already
                        // deducts it.
                        if (i == 0) {
                            chVoucherUse.setChecked(true);
                            mCurrentVocher = voucherInfoEntity;//默认第一个代金券选中
                            mTxvVoucherTotalValue.setText("-" + "￥" + mCurrentVocher.getVoucherValue());//需要减去代金券的面值
                        } else {
                            chVoucherUse.setChecked(false);
                        }
                        chVoucherUse.setTag(voucherInfoEntity);

                        // A click listener is used, not a checked-change listener, so the
                        // setChecked calls inside voucherChoice do not trigger this handler again.
                        // Checking a box makes its voucher current, and unchecking clears the
                        // selection.
                        chVoucherUse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox checked = (CheckBox) v;
                                if (checked.isChecked()) {
                                    mCurrentVocher = (VoucherInfoEntity) checked.getTag();
                                } else {
                                    mCurrentVocher = null;
                                }

                                voucherChoice();
                            }
                        });
                    }

                } else {

                    // mCurrentVocher keeps its value when the list is empty.
                    mLinVoucherLayout.setVisibility(View.GONE);
                }

                //渠道信息列表
                if (Helper.isNotEmpty(channelInfoEntityList)) {

                    // The adapter is replaced only when a non-empty channel list arrives. An empty
                    // list keeps the previous channels.
                    mAdapter.clear();
                    mAdapter.addHead(channelInfoEntityList);
                }
                // Runs after mGoldValue and mCurrentVocher are set, because both feed into the
                // amounts.
                showNeedPay();
            }

        } else if ("ReLogin".equals(resultCode)) {//重新登录

            showShortToast(resultMessage);
            goLogin();

        } else {
            showShortToast(resultMessage);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back key, so back does not leave this fragment.
        return true;
    }

    /**
     * @desc: 根据mCurrentVocher代金券刷新页面UI
     */
    private void voucherChoice() {

        //只有一种情况:不使用代金券
        if (Helper.isNull(mCurrentVocher)) {

            // Clearing the selection unchecks every voucher row and resets the shown voucher value
            // to zero.
            int count = mLinVoucherList.getChildCount();
            for (int i = 0; i < count; i++) {

                View layout = mLinVoucherList.getChildAt(i);
                // Only voucher rows are RelativeLayout; divider views are skipped. This relies on
                // the root layout of evrelio_item_voucher.
                if (layout instanceof RelativeLayout) {
                    RelativeLayout voucherLayout = (RelativeLayout) layout;
                    CheckBox chVoucherUser = (CheckBox) voucherLayout.findViewById(R.id.evrelio_ch_use_voucher);
                    chVoucherUser.setChecked(false);
                }
            }

            mTxvVoucherTotalValue.setText("-" + "￥" + "0.0");//需要减去代金券的面值

        } else {
            //更新列表选中状态
            int count = mLinVoucherList.getChildCount();
            // Only one voucher stays selected: the row whose ID matches mCurrentVocher is checked
            // and every other row is unchecked. Two vouchers with the same ID would both show as
            // checked.
            for (int i = 0; i < count; i++) {
                View layout = mLinVoucherList.getChildAt(i);
                if (layout instanceof RelativeLayout) {

                    RelativeLayout voucherLayout = (RelativeLayout) layout;
                    VoucherInfoEntity voucherInfoEntity = (VoucherInfoEntity) voucherLayout.getTag();

                    if (Helper.isNotNull(mCurrentVocher) && mCurrentVocher.getVoucherID() == voucherInfoEntity.getVoucherID()) {

                        CheckBox chVoucherUser = (CheckBox) voucherLayout.findViewById(R.id.evrelio_ch_use_voucher);
                        chVoucherUser.setChecked(true);
                    } else {

                        CheckBox chVoucherUser = (CheckBox) voucherLayout.findViewById(R.id.evrelio_ch_use_voucher);
                        chVoucherUser.setChecked(false);
                    }
                }

            }

            if (Helper.isNotNull(mCurrentVocher)) {
                mTxvVoucherTotalValue.setText("-" + "￥" + mCurrentVocher.getVoucherValue());//需要减去代金券的面值
            }
        }

        //总应支付需要更新
        showNeedPayForNeedCheck();

    }

    /**
     * @desc: 网络请求游戏资金信息
     */
    private void requestGameAssetsInfoTask(double payPrice) {

        //运行时权限处理
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), new String[]{Manifest.permission.READ_PHONE_STATE})) {

            // With the permission granted, the request goes out at once. Otherwise the grant for
            // RC_READ_PHONE_STATE_0 reaches retryRequest.
            requestGameAssetsInfo(payPrice);
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state), RC_READ_PHONE_STATE_0, new String[]{Manifest.permission.READ_PHONE_STATE});
        }

    }

    /**
     * @desc: 请求游戏订单的界面
     */
    private void requestGameOrderTask(String orderTitle, int channelType, int channelID, String gameOrderNo, String itemCode, String itemName, double unitPrice, double totalPrice, long voucherID, double goldValue, double payPrice) {
        //运行时权限处理
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), new String[]{Manifest.permission.READ_PHONE_STATE})) {//有权限,直接请求

            // When the permission is missing, the grant for RC_READ_PHONE_STATE_1 runs goPayAgain,
            // which reads the order parameters again.
            requestGameOrder(orderTitle, channelType, channelID, gameOrderNo, itemCode, itemName, unitPrice, totalPrice, voucherID, goldValue, payPrice);
        } else {// 没有权限, 去申请权限，会弹出对话框
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state), RC_READ_PHONE_STATE_1, new String[]{Manifest.permission.READ_PHONE_STATE});
        }
    }

    /**
     * @desc: 请求个人账户金币信息
     */
    private void requestGameAssetsInfo(double payPrice) {

        // The state view shows loading until onResponseSuccess or onResponseError replaces it.
        mBevVoucherContent.showLoading();
        // Passing this as the listener sends the response to onResponseSuccess or onResponseError,
        // which route it by gact.
        new DataRequestCreator().setRequestApi(new EvrelioGameAssetsInfo(payPrice)).setResponseListener(this).commit();
    }

    /**
     * @param channelType 渠道类别
     * @param channelID   渠道ID
     * @param gameOrderNo 游戏订单号
     * @param itemCode    物品ID
     * @param itemName    商品名称
     * @param unitPrice   物品单价
     * @param payPrice    应支付金额
     * @desc: 请求个人游戏订单
     */
    private void requestGameOrder(String orderTitle, int channelType, int channelID, String gameOrderNo, String itemCode, String itemName, double unitPrice, double totalPrice, long voucherID, double goldValue, double payPrice) {

        // responseGameOrder closes this dialog as its first step.
        showProgressDialog();
        new DataRequestCreator().setRequestApi(new EvrelioCreateGameOrder(orderTitle, channelType, channelID, gameOrderNo, itemCode, itemName, unitPrice, totalPrice, voucherID, goldValue, payPrice)).setResponseListener(this).commit();
    }

    /**
     * As a field initializer, this receiver exists before onCreate registers it.
     */
    private BroadcastReceiver mPayReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent localIntent) {
            // A null intent is ignored.
            if (Helper.isNull(localIntent)) {
                return;
            }

            String action = localIntent.getAction();
            // Each action is compared with the same package-prefixed string registered in
            // onCreate, spelling included. Success, failure and cancel use the same paySuccess and
            // toasts as the other payment paths.
            if ((Evrelio.getInstance().getPackageName() + "_PAYMENT_WECHAT_SUCCESS").equals(action)) {//支付成功

                paySuccess();

            } else if ((Evrelio.getInstance().getPackageName() + "_PAYMENT_WECHAT_FAIL").equals(action)) {//支付失败

                showShortToast(getString(R.string.evrelio_toast_recharge_fail));
            } else if ((Evrelio.getInstance().getPackageName() + "_PAYMENT_WECHAT_CANCLE").equals(action)) {//支付取消

                showShortToast(getString(R.string.evrelio_toast_recharge_cancle));
            }
        }
    };
}
