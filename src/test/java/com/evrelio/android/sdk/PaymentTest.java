/*
 * Drives the SDK's pay centre and recharge screens end to end under Robolectric against a local
 * platform server. It checks the amounts each screen shows, the orders the server records and the
 * codes the game's listeners receive. Each test seeds an account with gold and vouchers, logs in
 * through the login screen with initAndLogin and opens a screen, which nextFrame starts. It then
 * clicks views and pumps the main looper with waitFor until the expected text, toast, page or code
 * appears. The providers' static sPaid flags decide whether a simulated payment succeeds, and
 * waits for a success page call settle to get past its delay.
 */
package com.evrelio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.entity.GameOrderInfo;
import com.evrelio.android.sdk.fragment.EvrelioRechargeInfoFragment;
import com.evrelio.android.sdk.fragment.EvrelioRechargeSuccessFragment;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.shengpay.express.smc.ExpressSmcClientActivity;
import com.switfpass.pay.activity.PayPlugin;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import platform.server.PlatformServer;

public class PaymentTest extends ServerTestBase {

    /**
     * The sPaid flags are static, so one set to true would make every later test's payment
     * succeed. Clearing all three after each test makes every test start unpaid.
     */
    @After
    public void unpaid() {
        PayTask.sPaid = false;
        PayPlugin.sPaid = false;
        ExpressSmcClientActivity.sPaid = false;
    }

    /**
     * Worked case: 100 gold, one voucher worth 10, order 30. The voucher takes 10, gold covers the
     * other 20 and nothing is left to pay, so the pay-method panel is hidden. After paying, the
     * account holds 100 - 20 = 80 and the voucher is marked used. Leaving the success page sends
     * code 8 and finishes the page.
     */
    @Test
    public void payCentreWithGoldAndVoucherPaysAndTellsTheGame() {
        PlatformServer.Account user = server.addUser("payer01", "secret01", 100,
                new PlatformServer.Voucher(7, "10元券", 0, 10));
        Codes messages = initAndLogin("payer01", "secret01");

        // The amounts arrive asynchronously, so the test waits for the order money text before it
        // reads the other fields.
        Evrelio.getInstance().openPayCenter(order("G1", 30));
        EvrelioFrameActivity pay = nextFrame();
        waitFor(() -> "￥30.0".equals(text(pay, R.id.evrelio_txt_order_money)));
        assertTrue(text(pay, R.id.evrelio_txt_accout).contains("100.0乐币"));
        assertEquals("-￥10.0", text(pay, R.id.evrelio_txt_voucher_total_value));
        assertEquals("-￥20.0", text(pay, R.id.evrelio_txt_order_gold_use));
        assertEquals("￥0.0", text(pay, R.id.evrelio_txt_order_need_pay));
        assertEquals(View.GONE, pay.findViewById(R.id.evrelio_lin_pay_method).getVisibility());

        pay.findViewById(R.id.evrelio_txv_go_pay).performClick();
        // settle returns false, so each pass advances the looper 600 ms and keeps waiting until
        // the success page's back-to-game button exists.
        waitFor(() -> null != pay.findViewById(R.id.evrelio_txv_back_game) || settle());
        assertEquals(80, user.gold, 0);
        assertTrue(user.vouchers.get(0).used);
        pay.findViewById(R.id.evrelio_txv_back_game).performClick();
        waitFor(() -> messages.codes.contains(8));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payCentreOpensOnlyForAValidOrderAndRecomputesTheAmounts() {
        Evrelio evrelio = Evrelio.getInstance();
        evrelio.openPayCenter(null);
        evrelio.openPayCenter(order("", 30));
        evrelio.openPayCenter(order("G2", 0));
        evrelio.openPayCenter(order("G2", -6));
        // A null order, an empty order number, a zero price and a negative price each leave no
        // started activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        server.addUser("payer02", "secret02", 5, new PlatformServer.Voucher(1, "A", 0, 10),
                new PlatformServer.Voucher(2, "B", 0, 20), new PlatformServer.Voucher(3, "C", 50, 30));
        Codes messages = initAndLogin("payer02", "secret02");
        evrelio.openPayCenter(order("G2", 30));
        EvrelioFrameActivity pay = nextFrame();
        waitFor(() -> "￥30.0".equals(text(pay, R.id.evrelio_txt_order_money)));
        // Only two of the three vouchers count as usable for a 30 order; the one built with 50 as
        // its third argument does not.
        assertEquals("2张可用", text(pay, R.id.evrelio_txt_order_voucher_count));
        // Default split: voucher A's 10 and all 5 gold leave 30 - 10 - 5 = 15 to pay.
        assertAmounts(pay, "-￥10.0", "-￥5.0", "￥15.0");
        CheckBox gold = pay.findViewById(R.id.evrelio_ch_use_gold);
        assertTrue(gold.isChecked());

        ViewGroup vouchers = pay.findViewById(R.id.evrelio_lin_voucher_list);
        CheckBox first = vouchers.getChildAt(0).findViewById(R.id.evrelio_ch_use_voucher);
        // The second voucher's row is child 2 of the list, not child 1.
        CheckBox second = vouchers.getChildAt(2).findViewById(R.id.evrelio_ch_use_voucher);
        // Checking B unchecks A, so only one voucher applies: 30 - 20 - 5 = 5.
        second.performClick();
        assertFalse(first.isChecked());
        assertAmounts(pay, "-￥20.0", "-￥5.0", "￥5.0");
        // Unchecking B leaves no voucher: 30 - 0 - 5 = 25.
        second.performClick();
        assertAmounts(pay, "-￥0.0", "-￥5.0", "￥25.0");
        // Unchecking gold as well leaves the full 30 to pay. The pay button is then hidden while
        // the pay-method panel stays visible.
        gold.performClick();
        assertAmounts(pay, "-￥0.0", "-￥0.0", "￥30.0");
        assertEquals(View.GONE, pay.findViewById(R.id.evrelio_txv_go_pay).getVisibility());
        // Checking A and gold again restores the first split: 10 and 5, with 15 to pay.
        first.performClick();
        gold.performClick();
        assertAmounts(pay, "-￥10.0", "-￥5.0", "￥15.0");

        // The right pager button closes the pay centre and sends code 10.
        pay.findViewById(R.id.evrelio_imv_pager_right).performClick();
        waitFor(() -> messages.codes.contains(10));
        assertTrue(pay.isFinishing());

        // a voucher worth more than the price covers the order alone: no gold is used
        PlatformServer.Account poor = server.addUser("payer03", "secret03", 3, new PlatformServer.Voucher(4, "D", 0, 10));
        Codes logout = new Codes();
        evrelio.logout(logout);
        // The game waits for logout code 7 before logging in as the next account.
        waitFor(() -> logout.codes.contains(7));
        initAndLogin("payer03", "secret03");
        evrelio.openPayCenter(order("G3", 6));
        EvrelioFrameActivity small = nextFrame();
        waitFor(() -> "￥6.0".equals(text(small, R.id.evrelio_txt_order_money)));
        // Worked case: order 6, voucher 10, gold 3. The voucher alone covers 6, so gold use and
        // need-pay both show zero while the pay button stays visible. Paying marks the voucher
        // used and leaves the 3 gold as it was.
        assertEquals("-￥0.0", text(small, R.id.evrelio_txt_order_gold_use));
        assertEquals("￥0.0", text(small, R.id.evrelio_txt_order_need_pay));
        assertEquals(View.VISIBLE, small.findViewById(R.id.evrelio_txv_go_pay).getVisibility());
        small.findViewById(R.id.evrelio_txv_go_pay).performClick();
        waitFor(() -> poor.vouchers.get(0).used);
        assertEquals(3, poor.gold, 0);
    }

    @Test
    public void payByChannelHandsTheOrderToTheProviderAndOpensTheSuccessPage() {
        server.addUser("payer04", "secret04", 0);
        Codes messages = initAndLogin("payer04", "secret04");
        // the amounts and the order each first ask for the phone state and go on once it is granted
        denyPhoneState();
        Evrelio.getInstance().openPayCenter(order("G4", 6));
        EvrelioFrameActivity pay = nextFrame();
        // grantPhoneState checks that a prompt was started and that no dialog covers it, then
        // calls the top fragment's permission callback so loading goes on.
        grantPhoneState(pay);
        waitFor(() -> "￥6.0".equals(text(pay, R.id.evrelio_txt_order_need_pay)));
        // With the plugin's flag set, choosing the plugin completes the payment. The server's
        // first order then carries the game order number G4 as its merchant number.
        PayPlugin.sPaid = true;
        denyPhoneState();
        clickItem(pay, R.id.evrelio_gv_pay_method_list, 1); // H5 plugin
        grantPhoneState(pay);
        waitFor(() -> null != pay.findViewById(R.id.evrelio_txv_back_game) || settle());
        assertEquals("G4", server.orders.get(0).merchantNo);
        pay.findViewById(R.id.evrelio_txv_back_game).performClick();
        waitFor(() -> messages.codes.contains(8));
    }

    /**
     * Four unpaid attempts (wallet, H5 plugin, quick-pay and cashier) each create one order, hence
     * four orders on the server. The wallet and the plugin show different toast texts for an
     * unpaid answer.
     */
    @Test
    public void eachProviderGetsTheOrderAndUnpaidAnswersAreToldApart() {
        PlatformServer.Account user = server.addUser("payer05", "secret05", 0);
        initAndLogin("payer05", "secret05");
        Evrelio.getInstance().openPayCenter(order("G5", 6));
        EvrelioFrameActivity pay = nextFrame();
        waitFor(() -> "￥6.0".equals(text(pay, R.id.evrelio_txt_order_need_pay)));

        clickItem(pay, R.id.evrelio_gv_pay_method_list, 0); // wallet
        waitFor(() -> toast("用户中途取消"));
        clickItem(pay, R.id.evrelio_gv_pay_method_list, 1); // H5 plugin
        waitFor(() -> toast("支付已取消"));
        // The quick-pay toast has the plugin's text, and toast() reads only the latest toast.
        // Without the reset, the wait would pass on the plugin's old toast.
        ShadowToast.reset();
        clickItem(pay, R.id.evrelio_gv_pay_method_list, 3); // quick-pay activity
        quickPay(pay);
        waitFor(() -> toast("支付已取消"));

        clickItem(pay, R.id.evrelio_gv_pay_method_list, 2); // cashier page
        waitFor(() -> null != pay.findViewById(R.id.evrelio_wv_common_webview));
        String url = shadowOf((WebView) pay.findViewById(R.id.evrelio_wv_common_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/pay/cashier?TradeNo=T"));
        assertEquals(4, server.orders.size());
        // Going back leaves the cashier web page so the method list can be clicked again.
        pay.onBackPressed();

        // With the quick-pay flag set, the same path now succeeds; one settle gets past the
        // success page's delay.
        ExpressSmcClientActivity.sPaid = true;
        clickItem(pay, R.id.evrelio_gv_pay_method_list, 3);
        quickPay(pay);
        settle();
        assertNotNull(pay.findViewById(R.id.evrelio_txv_back_game));

        // With the server-side token emptied, the next pay centre finishes at once and the login
        // screen is started instead.
        user.token = "";
        Evrelio.getInstance().openPayCenter(order("G6", 6));
        EvrelioFrameActivity again = nextFrame();
        waitFor(again::isFinishing);
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, shadowOf(app).getNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0));
    }

    /**
     * Six presets load; preset 1 pairs 30.0 with 30 gold, and paying it adds 30 on the server's
     * first order. Recharge-again returns to the info page, where a typed 100 shows 100 gold and
     * adds 100 to this user.
     */
    @Test
    public void rechargeByPresetAndByTypedAmount() {
        PlatformServer.Account user = server.addUser("payer06", "secret06", 0);
        initAndLogin("payer06", "secret06");
        Evrelio.getInstance().openRecharge();
        EvrelioFrameActivity recharge = nextFrame();
        waitFor(() -> 6 == ((AdapterView<?>) recharge.findViewById(R.id.evrelio_gv_recharge_list)).getCount());
        assertEquals("30.0元 = 30乐币", text(recharge, R.id.evrelio_gv_recharge_list, R.id.evrelio_txv_recharge_item, 1));

        PayTask.sPaid = true;
        clickItem(recharge, R.id.evrelio_gv_recharge_list, 1);
        denyPhoneState();
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 0);
        grantPhoneState(recharge);
        waitFor(() -> recharge.getTopFragment() instanceof EvrelioRechargeSuccessFragment || settle());
        assertEquals(30, server.orders.get(0).goldAdded);
        recharge.findViewById(R.id.evrelio_txv_recharge_again).performClick();
        assertTrue(recharge.getTopFragment() instanceof EvrelioRechargeInfoFragment);

        ((EditText) recharge.findViewById(R.id.umgame_edt_recharge_input_money)).setText("100");
        assertEquals("100", text(recharge, R.id.umgame_txv_recharge_input_gold));
        recharge.findViewById(R.id.evrelio_txv_go_recharge).performClick();
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 0);
        waitFor(() -> recharge.getTopFragment() instanceof EvrelioRechargeSuccessFragment || settle());
        assertEquals(100, server.orders.get(1).goldAdded);
        assertEquals(user.id, server.orders.get(1).userId);
        recharge.findViewById(R.id.evrelio_txv_back_game).performClick();
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void rechargeRefusesBadAmountsAndRecoversFromErrors() {
        PlatformServer.Account user = server.addUser("payer07", "secret07", 0);
        initAndLogin("payer07", "secret07");
        // Nothing listens on loopback port 1, so loading fails and the error view shows. Restoring
        // the URL and clicking the error text retries the load.
        System.setProperty("evrelio.base.url", "http://127.0.0.1:1");
        Evrelio.getInstance().openRecharge();
        EvrelioFrameActivity recharge = nextFrame();
        waitFor(() -> recharge.findViewById(R.id.emptyView_errorText).isShown());
        System.setProperty("evrelio.base.url", server.baseUrl());
        recharge.findViewById(R.id.emptyView_errorText).performClick();
        waitFor(() -> 6 == ((AdapterView<?>) recharge.findViewById(R.id.evrelio_gv_recharge_list)).getCount());
        assertTrue(recharge.findViewById(R.id.evrelio_gv_recharge_list).isShown());

        EditText money = recharge.findViewById(R.id.umgame_edt_recharge_input_money);
        View go = recharge.findViewById(R.id.evrelio_txv_go_recharge);
        go.performClick();
        waitFor(() -> toast("请输入充值金额"));
        // A leading zero is rejected and the field is emptied.
        money.setText("05");
        assertEquals("", money.getText().toString());
        // 50001 is over the limit; the limit toast shows and the info page stays on top.
        money.setText("50001");
        ShadowToast.reset();
        go.performClick();
        waitFor(() -> toast("单次最多充值5万"));
        assertTrue(recharge.getTopFragment() instanceof EvrelioRechargeInfoFragment);
        // 9999999999 is larger than an int can hold, yet it gets the same limit toast and stays on
        // the info page.
        money.setText("9999999999");
        ShadowToast.reset();
        go.performClick();
        waitFor(() -> toast("单次最多充值5万"));
        assertTrue(recharge.getTopFragment() instanceof EvrelioRechargeInfoFragment);

        // 50000, the limit itself, is accepted and moves on to the method list.
        money.setText("50000");
        go.performClick();
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 0); // wallet, unpaid
        waitFor(() -> toast("用户中途取消"));
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 1); // H5 plugin, unpaid
        waitFor(() -> toast("支付已取消"));
        ShadowToast.reset();
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 3); // quick-pay, unpaid
        quickPay(recharge);
        waitFor(() -> toast("支付已取消"));
        // Each unpaid attempt still created an order; the third one carries the 50000 gold.
        assertEquals(50000, server.orders.get(2).goldAdded);

        // An emptied token during recharge also finishes the page and opens the login screen.
        user.token = "";
        clickItem(recharge, R.id.evrelio_gv_recharge_method_list, 0);
        waitFor(recharge::isFinishing);
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, shadowOf(app).getNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0));
    }

    /**
     * A listener registered twice still gets each code once. A removed listener gets no more
     * codes, and after finish neither listener gets any.
     */
    @Test
    public void messageCallbacksReachEachListenerOnceUntilRemovedOrFinished() {
        Evrelio evrelio = Evrelio.getInstance();
        // No login is done here; closing the pay centre still sends code 10.
        evrelio.initEvrelio(game, new Codes());
        Codes first = new Codes();
        Codes second = new Codes();
        evrelio.setMessageCallBack(first);
        evrelio.setMessageCallBack(first);
        evrelio.setMessageCallBack(second);
        closePayCentre();
        assertEquals(Arrays.asList(10), first.codes);
        assertEquals(Arrays.asList(10), second.codes);

        evrelio.removeMessageCallBack(second);
        closePayCentre();
        assertEquals(Arrays.asList(10, 10), first.codes);
        assertEquals(Arrays.asList(10), second.codes);

        evrelio.finish();
        closePayCentre();
        assertEquals(2, first.codes.size());
    }

    private void closePayCentre() {
        Evrelio.getInstance().openPayCenter(order("G8", 6));
        nextFrame().findViewById(R.id.evrelio_imv_pager_right).performClick();
        // Idling delivers the queued callbacks before the caller checks the codes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Besides the three amount texts, it checks that the pay-method panel is visible. That holds
     * in every call here, unlike the fully covered case.
     */
    private static void assertAmounts(Activity pay, String voucher, String gold, String needPay) {
        assertEquals(voucher, text(pay, R.id.evrelio_txt_voucher_total_value));
        assertEquals(gold, text(pay, R.id.evrelio_txt_order_gold_use));
        assertEquals(needPay, text(pay, R.id.evrelio_txt_order_need_pay));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.evrelio_lin_pay_method).getVisibility());
    }

    /**
     * Waits for init code 2, then registers the message listener before login so that later codes
     * reach it. It then logs in through the login screen and waits for code 6.
     */
    private Codes initAndLogin(String account, String password) {
        Codes init = new Codes();
        Evrelio.getInstance().initEvrelio(game, init);
        waitFor(() -> init.codes.contains(2));
        Codes messages = new Codes();
        Evrelio.getInstance().setMessageCallBack(messages);
        Codes login = new Codes();
        Evrelio.getInstance().login(login);
        EvrelioFrameActivity page = nextFrame();
        ((EditText) page.findViewById(R.id.evrelio_edt_user)).setText(account);
        ((EditText) page.findViewById(R.id.evrelio_edt_passwd)).setText(password);
        page.findViewById(R.id.evrelio_txv_go_login).performClick();
        waitFor(() -> login.codes.contains(6));
        // Intents started during login are dropped, so the next nextFrame gets the screen opened
        // after this.
        shadowOf(app).clearNextStartedActivities();
        return messages;
    }

    /**
     * Unit and total price are set to the same value.
     */
    private static GameOrderInfo order(String no, double price) {
        GameOrderInfo order = new GameOrderInfo();
        order.setOrderTitle("Gems");
        order.setGameOrderNo(no);
        order.setItemCode("gem");
        order.setItemName("Gems");
        order.setUnitPrice(price);
        order.setTotalPrice(price);
        return order;
    }

    /** Runs the main looper past the SDK's 500 ms delay before a success page. */
    private static boolean settle() {
        // 600 ms gets past the 500 ms delay. Returning false lets waitFor's condition use it with
        // || and keeps the loop going.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the position as the child index, which holds only while the list is at its top.
     */
    private static String text(Activity activity, int listId, int id, int position) {
        return ((TextView) ((ViewGroup) activity.findViewById(listId)).getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void clickItem(Activity activity, int listId, int position) {
        AdapterView<?> list = activity.findViewById(listId);
        // Rows exist as children only after layout and only while visible. Position minus the
        // first visible position gives the child index, and the wait lasts until that row exists.
        waitFor(() -> null != list.getChildAt(position - list.getFirstVisiblePosition()));
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** Runs the quick-pay activity the page started and hands its result back, as Android would. */
    private static void quickPay(Activity page) {
        ShadowActivity.IntentForResult started;
        do {
            // Other started-for-result intents, such as permission prompts, are skipped until the
            // quick-pay activity's intent turns up.
            waitFor(() -> null != shadowOf(page).peekNextStartedActivityForResult());
            started = shadowOf(page).getNextStartedActivityForResult();
        } while (!ExpressSmcClientActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(1001, started.requestCode);
        Activity smc = Robolectric.buildActivity(ExpressSmcClientActivity.class, started.intent).setup().get();
        // The built activity's result code and data are handed back to the page as
        // onActivityResult would receive them.
        shadowOf(page).receiveResult(started.intent, shadowOf(smc).getResultCode(), shadowOf(smc).getResultIntent());
    }

    /** The SDK's toasts show their text in their own view. */
    private static boolean toast(String text) {
        Toast toast = ShadowToast.getLatestToast();
        // contentEquals compares the CharSequence from getText without converting it to a String.
        return null != toast && text.contentEquals(((TextView) toast.getView().findViewById(R.id.evrelio_txv_toast_message)).getText());
    }
}
