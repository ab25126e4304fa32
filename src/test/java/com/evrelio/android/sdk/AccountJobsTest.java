/*
 * Drives the SDK's account flows end to end under Robolectric. Each test calls the Evrelio
 * singleton as a game would, works its pages by finding views in the top fragment, and lets the
 * test server answer the requests. It then checks the result codes a Codes callback collected,
 * along with the stored state. The helpers at the bottom type into fields, click and idle the main
 * looper, read toasts and frame types, and switch off the network or the base URL to make requests
 * fail. Several tests change global settings such as the base URL property or the active network.
 */
package com.evrelio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.fragment.EvrelioBindMobileFragment;
import com.evrelio.android.sdk.fragment.EvrelioChangePasswdFragment;
import com.evrelio.android.sdk.fragment.EvrelioLoginAutoSuccessFragment;
import com.evrelio.android.sdk.fragment.EvrelioLoginFragment;
import com.evrelio.android.sdk.fragment.EvrelioRegisterAutoFragment;
import com.evrelio.android.sdk.fragment.EvrelioRegisterSuccessFragment;
import com.evrelio.android.sdk.fragment.EvrelioUnbindMobileFragment;
import com.evrelio.android.sdk.fragment.EvrelioUserCenterFragment;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.utils.FileUtils;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import platform.server.PlatformServer;

/** The account jobs, each from the game's call through the SDK's pages and the stand-in server to the game's code. */
public class AccountJobsTest extends ServerTestBase {

    /**
     * Collects the codes that login and logout send to the game; each init call gets its own
     * instance from init().
     */
    private final Codes codes = new Codes();
    private final Evrelio evrelio = Evrelio.getInstance();

    // 1. init

    @Test
    public void initReadsAppConfigPushesLaunchStoresSortedMenuAndCompletes() throws IOException {
        // The file is written before init and deleted in finally, where the SDK's values are also
        // reset so later tests do not inherit them.
        File config = new File("target/test-classes/META-INF/AppConfig");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(),
                "{\"CHID\":7,\"SignID\":3,\"PromoteID\":9,\"AppVer\":12,\"AppVerNo\":\"1.2\"}".getBytes());
        // Gives the first menu item a high sort index; the order asserted below depends on it.
        server.menus.get(0).SortIndex = 9;
        Codes init;
        try {
            // 2 is the completion code. Waiting for the launch report as well ensures the server
            // has received it before its fields are read.
            init = init(2);
            waitFor(() -> !server.launches.isEmpty());
        } finally {
            config.delete();
            evrelio.setCHID("0");
            evrelio.setSignId("0");
            evrelio.setPromoteID("0");
            evrelio.setAppVer("0");
            evrelio.setAppVerNo("1.0");
        }
        // Exactly one code reached this init's callback.
        assertEquals(List.of(2), init.codes);
        Map<String, String> launch = server.launches.get(0);
        assertEquals(Arrays.asList("7", "3", "9", "12", "1.2"), Arrays.asList(launch.get("chid"), launch.get("SignID"),
                launch.get("promoteID"), launch.get("AppVer"), launch.get("AppVerNo")));
        String menu = PreferencesHelper.getInstance().getString("MAIN_MENU_INFO");
        assertTrue(menu, menu.indexOf("Pack") < menu.indexOf("Service")
                && menu.indexOf("Service") < menu.indexOf("Message"));

        // the menu is stored again only when its timestamp changes
        server.menus.get(0).SortIndex = 0;
        // With the timestamp unchanged, the stored string stays exactly as before even though the
        // sort index changed.
        init(2);
        assertEquals(menu, PreferencesHelper.getInstance().getString("MAIN_MENU_INFO"));
        // Bumping the server's menu timestamp lets the next init replace the stored menu, now with
        // Message ahead of Pack.
        server.menuUdate++;
        init(2);
        menu = PreferencesHelper.getInstance().getString("MAIN_MENU_INFO");
        assertTrue(menu, menu.indexOf("Message") < menu.indexOf("Pack"));
    }

    @Test
    public void initNoticeOnceAndUpdateDialogs() {
        // A notice timestamp makes init open the notice page. init(0) returns without waiting, so
        // the notice can be closed before completion is awaited.
        server.noticeUdate = 7;
        Codes init = init(0);
        closeNotice();
        waitFor(() -> !init.codes.isEmpty());
        assertEquals(List.of(2), init.codes);
        init(2);
        // A second init with the same notice timestamp starts no page, so each notice is shown
        // once.
        assertNull(shadowOf(app).getNextStartedActivity());

        // recommended: two buttons; cancel completes, and the same version is not offered again
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String apk = server.baseUrl() + "/files/game.apk";
        // Version type 0 is the recommended update, offered with two buttons.
        server.version = new PlatformServer.Version(0, "新版本", "更新内容", apk);
        server.noticeUdate++;
        // The notice timestamp is bumped again, so both the notice and the update dialog appear
        // for this init.
        Codes cancel = init(0);
        AlertDialog dialog = updateDialog(cancel);
        closeNotice();
        assertTrue("the update dialog reports completion, not the notice", cancel.codes.isEmpty());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !cancel.codes.isEmpty());
        assertEquals(List.of(2), cancel.codes);
        init(2);
        // accept: 2 and the download opens in the browser
        server.verUdate++;
        // verUdate is bumped so the update dialog is offered again after the cancel above.
        Codes accept = init(0);
        updateDialog(accept).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> accept.codes.contains(2));
        assertEquals(apk, browser().getDataString());
        // forced: one button, 4
        server.version = new PlatformServer.Version(1, "必须更新", "更新内容", apk);
        server.verUdate++;
        Codes forced = init(0);
        dialog = updateDialog(forced);
        // The forced dialog hides its negative button, leaving only accept.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> forced.codes.contains(4));
        assertEquals(apk, browser().getDataString());
        // no storage: 3
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        server.version = new PlatformServer.Version(0, "新版本", "更新内容", apk);
        server.verUdate++;
        // With storage removed, accepting reports 3.
        Codes noStorage = init(0);
        updateDialog(noStorage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> noStorage.codes.contains(3));
    }

    @Test
    public void initReportsNoNetworkServerErrorAndFailedRequest() throws IOException {
        // setNetwork returns the active network, so it can be restored right after this case.
        NetworkInfo network = setNetwork(null);
        Codes offline = init(1);
        // The last callback bundle carries the message under KEY_ERROR_MESSAGE.
        assertEquals(str(R.string.evrelio_toast_network_cannot_connect), offline.last.getString("KEY_ERROR_MESSAGE"));
        setNetwork(network);

        // A wrong app key makes the server refuse the signature, and its message reaches the game
        // with code 5.
        evrelio.setAppKey("wrong-key");
        Codes refused = init(5);
        assertEquals("签名错误", refused.last.getString("KEY_ERROR_MESSAGE"));
        evrelio.setAppKey(APP_KEY);

        // closedUrl gives an address where nothing listens, so the request fails without an answer
        // and the SDK reports its own request-error text.
        System.setProperty("evrelio.base.url", closedUrl());
        Codes failed = init(5);
        assertEquals(str(R.string.evrelio_toast_network_request_error), failed.last.getString("KEY_ERROR_MESSAGE"));
    }

    // 2. login

    @Test
    public void loginWithAccountStoresCredentialsAndAccountAndCloses() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        // login sends no code straight away; idling the main looper lets it start the login frame
        // that nextFrame reads.
        evrelio.login(codes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), codes.codes);
        EvrelioFrameActivity page = nextFrame();
        type(page, R.id.evrelio_edt_user, "player01", R.id.evrelio_edt_passwd, "secret01");
        click(page, R.id.evrelio_txv_go_login);
        // 6 is login success, and the page finishes after it.
        waitFor(() -> codes.codes.contains(6));
        assertTrue(page.isFinishing());
        assertLoggedIn(user);
        SdcardUserEntity saved = SdcardUserHelper.getInstance().getUserListForStorage().get(0);
        assertEquals(Arrays.asList(user.id, "player01", "secret01", true),
                Arrays.asList(saved.getUserId(), saved.getUser(), saved.getPasswd(), saved.isAutoLogin()));
        // The account file on storage must not hold the account name as plain text.
        assertFalse(FileUtils.readContent(FileUtils.getSdcardUserPath()).contains("player01"));
    }

    @Test
    public void loginPageRefusesEmptyFieldsShowsServerErrorAndLogsInByPhone() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        user.phone = "13800000001";
        EvrelioFrameActivity page = loginPage();
        // Empty fields are refused on the page with a toast, before any request is made.
        click(page, R.id.evrelio_txv_go_login);
        assertEquals(str(R.string.evrelio_toast_account_cannot_empty), toast());
        type(page, R.id.evrelio_edt_user, "13800000001");
        click(page, R.id.evrelio_txv_go_login);
        assertEquals(str(R.string.evrelio_toast_passwd_cannot_empty), toast());
        assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());
        type(page, R.id.evrelio_edt_passwd, "wrong01");
        click(page, R.id.evrelio_txv_go_login);
        // A wrong password brings the server's refusal text as a toast, and the page stays open.
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertFalse(page.isFinishing());

        type(page, R.id.evrelio_edt_passwd, "secret01");
        ((CheckBox) view(page, R.id.evrelio_cb_remenber_passwd)).setChecked(false);
        click(page, R.id.evrelio_txv_go_login);
        waitFor(() -> codes.codes.contains(6));
        assertEquals(user.id, evrelio.getUserId());
        SdcardUserEntity saved = SdcardUserHelper.getInstance().getUserListForStorage().get(0);
        // The saved name is what was typed, here the phone number.
        assertEquals("13800000001", saved.getUser());
        assertNull(saved.getPasswd());
    }

    // 3. saved accounts

    @Test
    public void savedAccountsListNewestFirstFillAndDelete() throws InterruptedException {
        server.addUser("player01", "secret01", 0);
        server.addUser("player02", "secret02", 0);
        logIn("player01", "secret01", false);
        // The pause gives the two logins different save times, so the newer account sorts first.
        Thread.sleep(5);
        logIn("player02", "secret02", false);
        // Saved directly with an old update time and no password, this entry lands last in the
        // list.
        SdcardUserEntity noPasswd = new SdcardUserEntity();
        noPasswd.setUserId(3);
        noPasswd.setUser("player03");
        noPasswd.setUpdatetime(1);
        SdcardUserHelper.getInstance().saveUserListForStorage(noPasswd);
        EvrelioFrameActivity page = loginPage();
        // The page pre-fills the newest saved account.
        assertEquals("player02", text(page, R.id.evrelio_edt_user));

        click(page, R.id.evrelio_imv_user_arrow);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.evrelio_lv_userlist);
        assertEquals("player02", rowText(list, 0));
        assertEquals("player01", rowText(list, 1));
        // getView builds a fresh row on each call, so rows reflect the list after every change.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("player01", text(page, R.id.evrelio_edt_user));
        assertEquals("secret01", text(page, R.id.evrelio_edt_passwd));
        // an account saved without its password empties the field
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("player03", text(page, R.id.evrelio_edt_user));
        assertEquals("", text(page, R.id.evrelio_edt_passwd));
        // The remember-password box follows the entry and is unticked for one saved without a
        // password.
        assertFalse(((CheckBox) view(page, R.id.evrelio_cb_remenber_passwd)).isChecked());
        // Deletes row 2 (player03), then row 0 (player02), leaving only player01.
        list.getAdapter().getView(2, null, list).findViewById(R.id.evrelio_imv_user_delete).performClick();

        list.getAdapter().getView(0, null, list).findViewById(R.id.evrelio_imv_user_delete).performClick();
        List<SdcardUserEntity> left = SdcardUserHelper.getInstance().getUserListForStorage();
        assertEquals(1, left.size());
        assertEquals("player01", left.get(0).getUser());
        // The arrow stays visible while one account remains and hides once the list is empty.
        assertEquals(View.VISIBLE, view(page, R.id.evrelio_imv_user_arrow).getVisibility());
        list.getAdapter().getView(0, null, list).findViewById(R.id.evrelio_imv_user_delete).performClick();
        assertTrue(SdcardUserHelper.getInstance().getUserListForStorage().isEmpty());
        assertEquals(View.GONE, view(page, R.id.evrelio_imv_user_arrow).getVisibility());
    }

    // 4. auto login

    @Test
    public void autoLoginLogsInWithStoredCodeShowsSuccessAndSends6() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        // Logging in with auto login ticked stores the code that the next login call uses.
        logIn("player01", "secret01", true);
        String firstToken = user.token;
        codes.codes.clear();
        evrelio.login(codes);
        // peekNextStartedActivity reads the intent without consuming it, so nextFrame can still
        // start the page.
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN_AUTO,
                shadowOf(app).peekNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0));
        EvrelioFrameActivity page = nextFrame();
        // until advances the main looper's clock as it polls, letting the success page's timer run
        // before code 6 is sent.
        until(() -> page.getTopFragment() instanceof EvrelioLoginAutoSuccessFragment);
        assertTrue(codes.codes.isEmpty());
        until(() -> codes.codes.contains(6));
        // Code 6 arrives exactly once, and no other code is sent.
        assertEquals(List.of(6), codes.codes);
        assertTrue(page.isFinishing());
        // The auto login gives the account a new token, which the SDK now holds.
        assertNotEquals(firstToken, user.token);
        assertEquals(user.token, evrelio.getUserToken());
    }

    @Test
    public void autoLoginNetworkErrorSends5ChangeAccountAndRefusalGoToLogin() throws IOException {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        logIn("player01", "secret01", true);
        // A base URL on a closed port makes the auto login fail with 5 while its page is open.
        System.setProperty("evrelio.base.url", closedUrl());
        EvrelioFrameActivity page = loginPage();
        waitFor(() -> codes.codes.contains(5));
        click(page, R.id.evrelio_imv_login_auto_change);
        // Changing account closes the auto page and opens the login frame.
        assertTrue(page.isFinishing());
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, nextFrameType());

        System.setProperty("evrelio.base.url", server.baseUrl());
        // After the server's code for the account is changed, the stored code is refused, and the
        // auto page closes with a toast and opens the login frame.
        user.autoCode = "stale";
        EvrelioFrameActivity refused = loginPage();
        waitFor(refused::isFinishing);
        assertEquals("自动登录已失效，请重新登录", toast());
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, nextFrameType());
    }

    // 5. quick register

    @Test
    public void quickRegisterTakesOfferedNameRegistersShowsSuccessSavesAndSends6() {
        EvrelioFrameActivity page = loginPage();
        click(page, R.id.evrelio_txv_register_quick);
        // The quick register page fills in an offered name beginning with "ev"; waiting for it
        // ensures the fill is done before the fields are typed over.
        waitFor(() -> text(page, R.id.evrelio_edt_register_accout).startsWith("ev"));
        type(page, R.id.evrelio_edt_register_accout, "newplayer1", R.id.evrelio_edt_register_passwd, "secret01");
        denyPhoneState();
        click(page, R.id.evrelio_txv_register_now);
        grantPhoneState(page);
        waitFor(() -> page.getTopFragment() instanceof EvrelioRegisterSuccessFragment);
        // The account the server created is found by the typed name.
        PlatformServer.Account user = server.findUser("newplayer1");
        assertLoggedIn(user);
        // The password is saved with the account after registering.
        assertEquals("secret01", SdcardUserHelper.getInstance().getSdcardUserEntity(user.id).getPasswd());
        assertTrue(text(page, R.id.evrelio_txv_register_accout).contains("newplayer1"));
        assertEquals("您成功注册了1款游戏", text(page, R.id.evrelio_txv_register_count));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // Saving the account card writes one non-empty PNG into DCIM on mounted storage.
        click(page, R.id.evrelio_txv_register_save);
        waitFor(() -> null != dcim.listFiles() && dcim.listFiles().length == 1 && dcim.listFiles()[0].length() > 0);
        assertTrue(dcim.listFiles()[0].getName().endsWith(".png"));
        // The acknowledge button ends the flow with 6 and closes the page.
        click(page, R.id.evrelio_txv_register_i_know);
        waitFor(() -> codes.codes.contains(6));
        assertTrue(page.isFinishing());
    }

    @Test
    public void quickRegisterChecksLengthAndCharactersOnThePageAndShowsServerRefusal() {
        server.addUser("player01", "secret01", 0);
        EvrelioFrameActivity page = loginPage();
        click(page, R.id.evrelio_txv_register_quick);
        waitFor(() -> text(page, R.id.evrelio_edt_register_accout).startsWith("ev"));
        // Each row holds an account, a password and the expected toast. Every row fails on the
        // page, so the toast is checked right after the click without waiting.
        Object[][] cases = {
                {"", "secret01", R.string.evrelio_toast_account_cannot_empty},
                {"abc12", "secret01", R.string.evrelio_toast_account_length_error},
                {"1player", "secret01", R.string.evrelio_toast_account_not_legal},
                {"player09", "", R.string.evrelio_toast_passwd_cannot_empty},
                {"player09", "12345", R.string.evrelio_toast_passwd_length_error},
                {"player09", "abc def1", R.string.evrelio_toast_passwd_not_legal}};
        for (Object[] c : cases) {
            type(page, R.id.evrelio_edt_register_accout, c[0], R.id.evrelio_edt_register_passwd, c[1]);
            click(page, R.id.evrelio_txv_register_now);
            // The row's inputs label a failed assertion.
            assertEquals(c[0] + "/" + c[1], str((Integer) c[2]), toast());
        }
        // A valid but taken name reaches the server; its refusal keeps the register page on top
        // and logs nobody in.
        type(page, R.id.evrelio_edt_register_accout, "player01", R.id.evrelio_edt_register_passwd, "secret01");
        click(page, R.id.evrelio_txv_register_now);
        waitFor(() -> "该账号已存在".equals(toast()));
        assertTrue(page.getTopFragment() instanceof EvrelioRegisterAutoFragment);
        assertEquals(0, evrelio.getUserId());
    }

    // 6. phone register

    @Test
    public void phoneRegisterSendsCodeCountsDownConfirmsLeavingAndRegisters() {
        String phone = "13800000001";
        EvrelioFrameActivity page = loginPage();
        click(page, R.id.evrelio_txv_register_mobile);
        type(page, R.id.evrelio_edt_register_mobile, "2380000000");
        // A number in the wrong format is refused before any code is sent.
        click(page, R.id.evrelio_txv_register_send_smscode);
        assertEquals(str(R.string.evrelio_toast_mobile_format_error), toast());
        type(page, R.id.evrelio_edt_register_mobile, phone);
        denyPhoneState();
        click(page, R.id.evrelio_txv_register_send_smscode);
        grantPhoneState(page);
        // Once a code is sent, the send button is disabled while its countdown text runs.
        waitFor(() -> !view(page, R.id.evrelio_txv_register_send_smscode).isEnabled());
        assertTrue(text(page, R.id.evrelio_txv_register_send_smscode).endsWith("秒后重发"));

        // Backing out during the countdown asks for confirmation; the negative button keeps the
        // page, so the mobile field is still found.
        click(page, R.id.evrelio_imv_pager_back);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.evrelio_dialog_send_smscode_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotEquals(null, view(page, R.id.evrelio_edt_register_mobile));

        // server.smsCode returns the code the server issued for that number.
        type(page, R.id.evrelio_edt_register_passwd, "secret01",
                R.id.evrelio_edt_register_smscode, server.smsCode(phone));
        denyPhoneState();
        click(page, R.id.evrelio_txv_go_login);
        grantPhoneState(page);
        waitFor(() -> codes.codes.contains(6));
        assertTrue(page.isFinishing());
        PlatformServer.Account user = server.findUser(phone);
        assertLoggedIn(user);
        // The server stores the MD5 of the password.
        assertEquals(MD5.md5("secret01"), user.password);
    }

    // 7. forgotten password

    @Test
    public void forgottenPasswordResetsBySmsAndTheNewOneLogsIn() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        user.phone = "13800000001";
        EvrelioFrameActivity page = loginPage();
        click(page, R.id.evrelio_txv_forget_passwd);
        type(page, R.id.evrelio_edt_find_mobile, user.phone);
        // each request here first asks for the phone state and goes on once it is granted
        denyPhoneState();
        click(page, R.id.evrelio_txv_register_send_smscode);
        grantPhoneState(page);
        // The send button is disabled once a code has been sent.
        waitFor(() -> !view(page, R.id.evrelio_txv_register_send_smscode).isEnabled());
        type(page, R.id.evrelio_edt_find_smscode, server.smsCode(user.phone),
                R.id.evrelio_edt_find_newpasswd, "newpass01");
        denyPhoneState();
        click(page, R.id.evrelio_txv_go_find);
        grantPhoneState(page);
        // A reset returns to the login page with a toast, and the new password then logs in.
        waitFor(() -> page.getTopFragment() instanceof EvrelioLoginFragment);
        assertEquals("密码已重置，请重新登录", toast());

        type(page, R.id.evrelio_edt_user, "player01", R.id.evrelio_edt_passwd, "newpass01");
        denyPhoneState();
        click(page, R.id.evrelio_txv_go_login);
        grantPhoneState(page);
        waitFor(() -> codes.codes.contains(6));
        assertEquals(user.id, evrelio.getUserId());
    }

    // 8. user centre account links

    @Test
    public void userCentreLinksChangePasswordBindPhoneAndChangePhone() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        // Logs in, then opens the user centre frame on the server's page.
        EvrelioFrameActivity centre = loggedInUserCentre();
        WebView web = view(centre, R.id.evrelio_wv_common_webview);

        // link makes the web client handle an evrelio link, which opens the matching native page.
        link(web, "modifypassword");
        assertTrue(centre.getTopFragment() instanceof EvrelioChangePasswdFragment);
        type(centre, R.id.evrelio_edt_old_passwd, "secret01", R.id.evrelio_edt_new_passwd, "newpass01",
                R.id.evrelio_edt_new_passwd_again, "newpass01");
        click(centre, R.id.evrelio_txv_go_change_passwd);
        // Success returns to the user centre, and the server now holds the new password's MD5.
        waitFor(() -> centre.getTopFragment() instanceof EvrelioUserCenterFragment);
        assertEquals("密码修改成功", toast());
        assertEquals(MD5.md5("newpass01"), user.password);

        // Finishing the page load takes the content out of loading, so getLoadingView returns
        // null. After the binding it is non-null again, which shows that a reload started.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        BaseEmptyView content = view(centre, R.id.evrelio_bev_common_web_content);
        assertNull(content.getLoadingView());
        link(web, "bindphone");
        sendCodeAndBind(centre, "13800000001");
        assertEquals("13800000001", user.phone);
        // The SDK's cached user info gets the bound number as well.
        assertEquals("13800000001", UserInfoHelper.getInstance().getUserInfo().getPhone());
        assertTrue("the user centre reloads its page", null != content.getLoadingView());

        link(web, "modifyphone");
        assertTrue(centre.getTopFragment() instanceof EvrelioUnbindMobileFragment);
        // The unbind page shows the current number once it has loaded.
        waitFor(() -> "13800000001".equals(text(centre, R.id.txv_unbind_mobile)));
        denyPhoneState();
        click(centre, R.id.evrelio_txv_unbind_send_smscode);
        grantPhoneState(centre);
        waitFor(() -> !view(centre, R.id.evrelio_txv_unbind_send_smscode).isEnabled());
        type(centre, R.id.evrelio_edt_unbind_smscode, server.smsCode("13800000001"));
        denyPhoneState();
        click(centre, R.id.evrelio_txv_go_unbind_mobile);
        grantPhoneState(centre);
        // After unbinding, the bind page opens under the change-phone title, and binding again
        // replaces the number.
        waitFor(() -> centre.getTopFragment() instanceof EvrelioBindMobileFragment);
        assertEquals(str(R.string.evrelio_title_bind_change_mobile), text(centre, R.id.evrelio_txv_pager_title));
        sendCodeAndBind(centre, "13900000002");
        assertEquals("13900000002", user.phone);
        // The web view's reload calls are counted at the end, after the second bind.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void accountPagesValidateFieldsAndShowServerRefusals() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        EvrelioFrameActivity centre = loggedInUserCentre();
        WebView web = view(centre, R.id.evrelio_wv_common_webview);

        link(web, "bindphone");
        // An empty number is refused before a code is sent and an empty code before any request; a
        // wrong code brings the server's refusal.
        click(centre, R.id.evrelio_txv_bind_send_smscode);
        assertEquals(str(R.string.evrelio_toast_mobile_format_error), toast());
        type(centre, R.id.evrelio_edt_bind_mobile, "13800000001");
        click(centre, R.id.evrelio_txv_go_bind_mobile);
        assertEquals(str(R.string.evrelio_toast_smscode_cannot_empty), toast());
        type(centre, R.id.evrelio_edt_bind_smscode, "000000");
        click(centre, R.id.evrelio_txv_go_bind_mobile);
        waitFor(() -> "验证码错误".equals(toast()));
        // Back returns to the user centre.
        click(centre, R.id.evrelio_imv_pager_back);
        assertTrue(centre.getTopFragment() instanceof EvrelioUserCenterFragment);

        link(web, "modifypassword");
        // Each row holds the old password, the new one and its repeat, and pairs with the same
        // index in messages; every row fails on the page.
        String[][] cases = {{"", "newpass01", "newpass01"}, {"secret01", "", "newpass01"}, {"secret01", "newpass1", ""},
                {"secret01", "new01", "new01"}, {"secret01", "newpass01", "newpass02"}};
        int[] messages = {R.string.evrelio_toast_old_passwd_cannot_empty,
                R.string.evrelio_toast_new_passwd_cannot_empty,
                R.string.evrelio_toast_new_again_passwd_cannot_empty, R.string.evrelio_toast_passwd_length_error,
                R.string.evrelio_toast_new_passwd_cannot_match};
        for (int i = 0; i < cases.length; i++) {
            type(centre, R.id.evrelio_edt_old_passwd, cases[i][0], R.id.evrelio_edt_new_passwd, cases[i][1],
                    R.id.evrelio_edt_new_passwd_again, cases[i][2]);
            click(centre, R.id.evrelio_txv_go_change_passwd);
            assertEquals(str(messages[i]), toast());
        }
        // Only the old and repeat fields are typed. The new field still holds "newpass01" from the
        // last case, so the new fields now agree and the request reaches the server, which rejects
        // the old password.
        type(centre, R.id.evrelio_edt_old_passwd, "wrong01", R.id.evrelio_edt_new_passwd_again, "newpass01");
        click(centre, R.id.evrelio_txv_go_change_passwd);
        waitFor(() -> "原密码错误".equals(toast()));
        // Emptying the server's token for the user makes the next request fail as an expired
        // login: the centre closes, the login frame opens and the password stays unchanged.
        user.token = "";
        type(centre, R.id.evrelio_edt_old_passwd, "secret01");
        click(centre, R.id.evrelio_txv_go_change_passwd);
        waitFor(centre::isFinishing);
        assertEquals("登录已失效，请重新登录", toast());
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, nextFrameType());
        assertEquals(MD5.md5("secret01"), user.password);
    }

    // 9. logout

    @Test
    public void logoutClearsCredentialsAndUserInfoSends7AndOpensLogin() {
        PlatformServer.Account user = server.addUser("player01", "secret01", 0);
        logIn("player01", "secret01", true);
        UserInfoHelper.getInstance().updateNickname("Player One");
        // Logout sends 7, clears the token on the server and clears the local state, and
        // assertLoggedOut also expects the login frame to open.
        evrelio.logout(codes);
        waitFor(() -> codes.codes.contains(7));
        assertEquals("", user.token);
        assertLoggedOut();

        codes.codes.clear();
        // Offline, login sends 1 but still opens the login frame.
        setNetwork(null);
        evrelio.login(codes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), codes.codes);
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, nextFrameType());
    }

    @Test
    public void logoutWorksWithoutTheServersAnswerAndWithoutNetwork() throws IOException {
        server.addUser("player01", "secret01", 0);
        logIn("player01", "secret01", false);
        // Local state is cleared and 7 is sent both when the request fails and, below, when there
        // is no network.
        System.setProperty("evrelio.base.url", closedUrl());
        evrelio.logout(codes);
        waitFor(() -> codes.codes.contains(7));
        assertLoggedOut();

        System.setProperty("evrelio.base.url", server.baseUrl());
        logIn("player01", "secret01", false);
        codes.codes.clear();
        setNetwork(null);
        evrelio.logout(codes);
        waitFor(() -> codes.codes.contains(7));
        assertLoggedOut();
    }

    // helpers

    private Codes init(int awaited) {
        // Each call gets a fresh Codes; awaited 0 returns at once, and any other value waits until
        // that code arrives.
        Codes init = new Codes();
        evrelio.initEvrelio(game, init);
        waitFor(() -> 0 == awaited || init.codes.contains(awaited));
        return init;
    }

    /** Opens the notice that init started, closes it with its back button and lets the page end. */
    private void closeNotice() {
        // getNextStartedActivity consumes the intent, and the notice is then built as an activity
        // from it.
        waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SwitchHelper.FRAME_TYPE_NOTICE, intent.getIntExtra("KEY_FRAME_TYPE", 0));
        ActivityController<EvrelioFrameActivity> notice = Robolectric.buildActivity(EvrelioFrameActivity.class, intent).setup();
        click(notice.get(), R.id.evrelio_imv_pager_back);
        assertTrue(notice.get().isFinishing());
        // Takes the notice through the rest of its lifecycle, then runs the work it posted.
        notice.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog updateDialog(Codes init) {
        // Captures the dialog shown before and waits for a newer one; no code may have arrived
        // while the new dialog is open.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> before != ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(init.codes.isEmpty());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent browser() {
        waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private EvrelioFrameActivity loginPage() {
        evrelio.login(codes);
        return nextFrame();
    }

    private void assertLoggedIn(PlatformServer.Account user) {
        assertEquals(user.id, evrelio.getUserId());
        assertEquals(user.token, evrelio.getUserToken());
    }

    /** Logs in through the login page, with auto login ticked or not. */
    private void logIn(String account, String passwd, boolean auto) {
        EvrelioFrameActivity page = loginPage();
        type(page, R.id.evrelio_edt_user, account, R.id.evrelio_edt_passwd, passwd);
        ((CheckBox) view(page, R.id.evrelio_cb_auto_login)).setChecked(auto);
        click(page, R.id.evrelio_txv_go_login);
        // Waits for the page to finish, which happens after login completes.
        waitFor(page::isFinishing);
    }

    private EvrelioFrameActivity loggedInUserCentre() {
        logIn("player01", "secret01", false);
        // switchToUserCentr starts the frame that nextFrame then builds.
        SwitchHelper.switchToUserCentr(app, "用户中心", server.baseUrl() + "/page/usercenter");
        return nextFrame();
    }

    private void sendCodeAndBind(EvrelioFrameActivity centre, String phone) {
        // Sends a code to the number, types it in and binds, then expects to return to the user
        // centre with the success toast.
        type(centre, R.id.evrelio_edt_bind_mobile, phone);
        denyPhoneState();
        click(centre, R.id.evrelio_txv_bind_send_smscode);
        grantPhoneState(centre);
        waitFor(() -> !view(centre, R.id.evrelio_txv_bind_send_smscode).isEnabled());
        type(centre, R.id.evrelio_edt_bind_smscode, server.smsCode(phone));
        denyPhoneState();
        click(centre, R.id.evrelio_txv_go_bind_mobile);
        grantPhoneState(centre);
        waitFor(() -> centre.getTopFragment() instanceof EvrelioUserCenterFragment);
        assertEquals("绑定成功", toast());
    }

    private void assertLoggedOut() {
        assertEquals(0, evrelio.getUserId());
        assertEquals("", evrelio.getUserToken());
        assertEquals("", PreferencesHelper.getInstance().getString("AUTO_CODE"));
        assertEquals("", evrelio.getUserInfo().getNickName());
        // Consumes the next started intent, so the login frame must be the most recent page
        // started.
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, nextFrameType());
    }

    private String str(int id) {
        return app.getString(id);
    }

    private int nextFrameType() {
        // Consumes the next started intent; the result is 0 when the intent carries no frame type.
        return shadowOf(app).getNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0);
    }

    private static void link(WebView web, String client) {
        // Calls the web client as if the page followed an evrelio link with the given client
        // value.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "evrelio://api/informationcg?client=" + client);
    }

    /** A view of the page on top (the pages below stay, hidden). */
    private static <T extends View> T view(EvrelioFrameActivity page, int id) {
        // Searches only the top fragment's view, so ids on the pages below are not found.
        return page.getTopFragment().getView().findViewById(id);
    }

    private static String text(EvrelioFrameActivity page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private static void type(EvrelioFrameActivity page, Object... idsAndTexts) {
        // Arguments alternate id and text; an odd count ends in an index error.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) view(page, (Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void click(EvrelioFrameActivity page, int id) {
        view(page, id).performClick();
        // Idling runs the work the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.evrelio_txv_user_accout)).getText().toString();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom view, or null when no toast has been shown.
        return null == toast ? null
                : ((TextView) toast.getView().findViewById(R.id.evrelio_txv_toast_message)).getText().toString();
    }

    /** Like waitFor, letting the pages' timers run as well. */
    private static void until(BooleanSupplier done) {
        waitFor(() -> {
            // Each poll moves the looper's clock 100 ms forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        // Returns the previous network so the caller can restore it.
        shadowOf(cm).setActiveNetworkInfo(network);
        return before;
    }

    private static String closedUrl() throws IOException {
        // Port 0 asks for any free port, and the socket is closed on return, so nothing listens
        // there when the URL is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
