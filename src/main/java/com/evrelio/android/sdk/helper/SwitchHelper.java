/*
 * Opens the SDK screens by starting EvrelioFrameActivity and passing the screen to show as an
 * integer extra under "KEY_FRAME_TYPE". Each method first writes the "CAN_TOUCH_OUTSIDE"
 * preference, true only for the main screen and false for the rest, so the value is stored before
 * the activity starts. The two web screens also pass a title and URL, and the pay center first
 * checks the order and passes it along. The activity is always started with
 * FLAG_ACTIVITY_NEW_TASK, so these methods can be called with an application or service context.
 */
package com.evrelio.android.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.entity.GameOrderInfo;

public class SwitchHelper {
    // Activity跳转类型
    public static final int FRAME_TYPE_NOTICE = 1; // 免责声明
    public static final int FRAME_TYPE_LOGIN = 2; // 登录
    public static final int FRAME_TYPE_LOGIN_AUTO = 4; // 登录 - 自动登录
    public static final int FRAME_TYPE_MAIN = 5; // 主界面
    public static final int FRAME_TYPE_MENU_WEB = 6; // 在线客服、论坛等
    public static final int FRAME_TYPE_USER_CENTER = 7; // 用户中心
    public static final int FRAME_TYPE_PAY_CENTER = 8; // 支付中心
    public static final int FRAME_TYPE_RECHARGE = 9; // 充值中心

    /**
     * 跳转到免责声明
     *
     * @param context 上下文
     */
    public static void switchToNotice(Context context) {
        // This is written before startActivity, so the value for this screen is stored by the time
        // the activity launches.
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        // Android requires NEW_TASK when startActivity is called from a context that is not an
        // Activity. setFlags replaces any other flags on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_NOTICE);
        context.startActivity(intent);
    }

    /**
     * 跳转到登录
     *
     * @param context 上下文
     */
    public static void switchToLogin(Context context) {
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_LOGIN);
        context.startActivity(intent);
    }

    /**
     * 跳转到自动登录
     *
     * @param context 上下文
     */
    public static void switchToLoginAuto(Context context) {
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_LOGIN_AUTO);
        context.startActivity(intent);
    }

    /**
     * 切换到首页
     *
     * @param context 上下文
     */
    public static void switchToMain(Context context) {
        // The main screen is the only one that stores true for this preference.
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", true);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_MAIN);
        context.startActivity(intent);
    }

    /**
     * 跳转到在线客服、论坛等
     *
     * @param context 上下文
     * @param title   标题
     * @param url     客服url
     */
    public static void switchToMenuWeb(Context context, String title, String url) {
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_MENU_WEB);
        // The title and URL are passed unchecked, and null values are allowed as extras.
        intent.putExtra("KEY_WEB_TITLE", title);
        intent.putExtra("KEY_WEB_URL", url);
        context.startActivity(intent);
    }

    /**
     * 跳转到用户中心
     *
     * @param context 上下文
     * @param title   标题
     * @param url     中心url
     */
    public static void switchToUserCentr(Context context, String title, String url) {
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This uses the same extra keys as the menu web screen and differs only in the frame type,
        // so the receiving screen tells them apart by that code.
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_USER_CENTER);
        intent.putExtra("KEY_WEB_TITLE", title);
        intent.putExtra("KEY_WEB_URL", url);
        context.startActivity(intent);
    }

    /**
     * 跳转到充值页面
     *
     * @param context 上下文
     */
    public static void switchToRecharge(Context context) {
        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_RECHARGE);
        context.startActivity(intent);
    }

    /**
     * 跳转到支付中心
     *
     * @param context       上下文
     * @param gameOrderInfo 游戏订单
     */
    public static void switchToPayCenter(Context context, GameOrderInfo gameOrderInfo) {
        // Each of the three checks logs and returns before the preference is written, so a
        // rejected order changes no state and starts nothing. A total price of 0 or less is
        // rejected.
        if (Helper.isNull(gameOrderInfo)) {
            Log.e("switchToPayCenter", "游戏订单不能为空");
            return;
        }

        if (Helper.isEmpty(gameOrderInfo.getGameOrderNo())) {
            Log.e("switchToPayCenter", "游戏订单号不能为空");
            return;
        }

        if (gameOrderInfo.getTotalPrice() <= 0) {
            Log.e("switchToPayCenter", "请设置填写总价格");
            return;
        }

        PreferencesHelper.getInstance().putBoolean("CAN_TOUCH_OUTSIDE", false);

        Intent intent = new Intent(context, EvrelioFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_FRAME_TYPE", SwitchHelper.FRAME_TYPE_PAY_CENTER);
        // For this putExtra call to compile, GameOrderInfo must be Serializable or Parcelable; the
        // activity gets a copy that has been through the Intent.
        intent.putExtra("KEY_GAME_ORDER_INFO", gameOrderInfo);
        context.startActivity(intent);
    }
}
