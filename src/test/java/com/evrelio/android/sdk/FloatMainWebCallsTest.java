/*
 * Drives the Evrelio SDK singleton under Robolectric against the platform server that
 * ServerTestBase supplies, checking the floating icon, the main menu screen, the SDK's web pages
 * and direct game-server requests. Most tests run start() and then login(), open a screen through
 * the icon or SwitchHelper, and take the frame activity it starts with nextFrame(). Web pages are
 * driven by calling the shadow WebViewClient directly: follow() sends an SDK link built from
 * CLIENT, and opens() checks which fragment such a link pushes and then pops it. Server fields
 * such as menuHot, users, noticeUdate and gameAreas are set or read between steps, so the SDK sees
 * changed answers mid-test.
 */
package com.evrelio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioTokenCheck;
import com.evrelio.android.sdk.fragment.EvrelioBindMobileFragment;
import com.evrelio.android.sdk.fragment.EvrelioChangePasswdFragment;
import com.evrelio.android.sdk.fragment.EvrelioRechargeInfoFragment;
import com.evrelio.android.sdk.fragment.EvrelioRechargeWebFragment;
import com.evrelio.android.sdk.fragment.EvrelioUnbindMobileFragment;
import com.evrelio.android.sdk.fragment.EvrelioWebFragment;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.listener.JsInterface;
import com.tandy.android.fw2.helper.ResponseListener;
import com.tandy.android.fw2.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;
import platform.server.PlatformServer;

/** The floating icon, the main screen, the SDK's web pages and the game's server calls, against the server stand-in. */
public class FloatMainWebCallsTest extends ServerTestBase {

    /**
     * Prefix of the SDK's in-page link; follow() appends the action and any extra parameters, so
     * "copy&copyvalue=T1" becomes client=copy with a copyvalue parameter.
     */
    private static final String CLIENT = "evrelio://api/informationcg?client=";

    @Test
    public void floatIconShowsOverTheGameHidesAndOpensTheMainScreen() {
        start();
        login();
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        // The icon must be appended at exactly this index, and after logout the child count must
        // come back to this value.
        int before = decor.getChildCount();
        Evrelio.getInstance().startFloatView();
        assertEquals(before + 1, decor.getChildCount());
        View icon = decor.getChildAt(before);
        Evrelio.getInstance().hideFloatingView();
        assertEquals(View.GONE, icon.getVisibility());
        Evrelio.getInstance().showFloatingView();
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Clicking the icon starts a frame whose layout holds the main menu container.
        icon.performClick();
        assertNotNull(nextFrame().findViewById(R.id.evrelio_lin_main_menu));
        Evrelio.getInstance().destroyFloatingView();
        assertNull(icon.getParent());

        // A second icon is added and then logout, not destroyFloatingView, must remove it once the
        // logout listener reports code 7.
        Evrelio.getInstance().startFloatView();
        Codes logout = new Codes();
        Evrelio.getInstance().logout(logout);
        waitFor(() -> logout.codes.contains(7));
        assertEquals(before, decor.getChildCount());
    }

    @Test
    public void mainScreenShowsTheUserAndMenusAndMarksChangedMenus() {
        // The server reports value 100 for the Message menu before anything is stored locally, and
        // the first display still shows that row with no dot.
        server.menuHot.put("Message", 100L);
        start();
        login();
        EvrelioFrameActivity main = openMain();
        TextView gold = main.findViewById(R.id.evrelio_imv_main_gold);
        // The 88.5 balance given in login() is shown with two decimals after the label.
        assertEquals("乐币：88.50", gold.getText().toString());
        LinearLayout menus = main.findViewById(R.id.evrelio_lin_main_menu);
        assertEquals(4, menus.getChildCount());
        assertEquals("消息", ((TextView) menus.getChildAt(0).findViewById(R.id.evrelio_txv_menu_text)).getText());
        assertFalse(hasDot(menus.getChildAt(0)));
        menus.getChildAt(0).performClick();
        EvrelioFrameActivity message = nextFrame();
        // The first row opens a web frame on the server's message page, titled with the menu's
        // name.
        assertEquals(server.baseUrl() + "/page/message", shadowOf(web(message)).getLastLoadedUrl());
        assertEquals("消息", ((TextView) message.findViewById(R.id.evrelio_txv_pager_title)).getText());

        // A hot value that differs from the stored 100 makes the reopened main screen mark the
        // row; waitFor is used because the dot appears only after the menu info arrives.
        server.menuHot.put("Message", 200L);
        main = openMain();
        menus = main.findViewById(R.id.evrelio_lin_main_menu);
        // Effectively final copy of the row container for use inside the lambda.
        LinearLayout shown = menus;
        waitFor(() -> hasDot(shown.getChildAt(0)));
        assertFalse(hasDot(menus.getChildAt(1)));
        menus.getChildAt(0).performClick();
        assertFalse(hasDot(menus.getChildAt(0)));
        // Clicking a marked row clears its dot and stores the new hot value, as a string, under
        // the menu's name.
        assertEquals("200", PreferencesHelper.getInstance().getString("Message"));
        // Takes the frame opened by the click before the main screen is opened again.
        nextFrame();

        // without hot info from the server the menus show, with no dots
        server.menuHot.clear();
        // A new nickname gives openMain a fresh value to wait for, so it returns only after this
        // screen has loaded the user again.
        server.findUser("player01").nickName = "Player Two";
        main = openMain();
        menus = main.findViewById(R.id.evrelio_lin_main_menu);
        assertEquals(4, menus.getChildCount());
        assertFalse(hasDot(menus.getChildAt(0)));

        main.findViewById(R.id.evrelio_rel_main_usercenter).performClick();
        // The user centre is checked through the intent it starts: its frame type and the web
        // address passed in the extras.
        Intent centre = shadowOf(app).getNextStartedActivity();
        assertEquals(SwitchHelper.FRAME_TYPE_USER_CENTER, centre.getIntExtra("KEY_FRAME_TYPE", 0));
        assertEquals(server.baseUrl() + "/page/usercenter", centre.getStringExtra("KEY_WEB_URL"));
    }

    @Test
    public void mainScreenWithAnExpiredTokenGoesToLogin() {
        start();
        login();
        // An empty server-side token makes the main screen's user request fail; openMain's wait
        // then ends on isFinishing rather than on the nickname.
        server.findUser("player01").token = "";
        EvrelioFrameActivity main = openMain();
        waitFor(main::isFinishing);
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, shadowOf(app).getNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0));
    }

    @Test
    public void webPagesLoadShowErrorAndRetryAndTheUserCentreChangesNicknameAndAvatar() throws IOException {
        // With this notice flag set, start() opens the notice page frame.
        server.noticeUdate = 1;
        start();
        EvrelioFrameActivity notice = nextFrame();
        WebView page = web(notice);
        assertEquals(server.baseUrl() + "/page/notice", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getLastAdditionalHttpHeaders().get("DeviceInfo"));
        // The page stays hidden until onPageFinished; an error code of -2 shows the error text
        // instead.
        assertEquals(View.GONE, page.getVisibility());
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", server.baseUrl() + "/page/notice");
        assertEquals(View.VISIBLE, notice.findViewById(R.id.emptyView_errorText).getVisibility());
        // Clicking the error text hides it and keeps the page hidden until the reload finishes.
        notice.findViewById(R.id.emptyView_errorText).performClick();
        assertEquals(View.GONE, notice.findViewById(R.id.emptyView_errorText).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, server.baseUrl() + "/page/notice");
        assertEquals(View.VISIBLE, page.getVisibility());

        login();
        EvrelioFrameActivity main = openMain();
        main.findViewById(R.id.evrelio_rel_main_usercenter).performClick();
        EvrelioFrameActivity centre = nextFrame();
        page = web(centre);
        assertEquals(server.baseUrl() + "/page/usercenter", shadowOf(page).getLastLoadedUrl());
        PlatformServer.Account user = server.findUser("player01");
        // Submits the nickname form straight to the server with the user's id and token; redirects
        // are left unfollowed so the 302 Location can be passed to the WebViewClient, which
        // updates the SDK's cached nickname.
        HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "/page/usercenter/nickname?UserID="
                + user.id + "&UserToken=" + user.token + "&NickName=Hero+Two").openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
        assertEquals("Hero Two", Evrelio.getInstance().getUserInfo().getNickName());

        // The modifyicon link opens the image chooser; after the pick a crop activity is started
        // for a result with an output Uri, and bytes written there are uploaded once RESULT_OK is
        // returned.
        follow(page, "modifyicon");
        pickImage(centre);
        Intent crop = shadowOf(centre).getNextStartedActivityForResult().intent;
        Files.write(new File(crop.<Uri>getParcelableExtra("output").getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> !Evrelio.getInstance().getUserInfo().getFaceUrl().isEmpty());
        // The first file the server stores is served at /files/0, the server's user record holds
        // the same address, and the page is reloaded once.
        assertEquals(server.baseUrl() + "/files/0", Evrelio.getInstance().getUserInfo().getFaceUrl());
        assertEquals(user.faceUrl, Evrelio.getInstance().getUserInfo().getFaceUrl());
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void menuPageFollowsTheSdkLinksAndTheJsBridge() throws IOException {
        start();
        login();
        SwitchHelper.switchToMenuWeb(app, "活动", server.baseUrl() + "/page/activity");
        EvrelioFrameActivity frame = nextFrame();
        // Kept so the test can later show that an outside link leaves this fragment on top.
        SupportFragment menu = frame.getTopFragment();
        WebView page = web(frame);

        follow(page, "copy&copyvalue=ABC-123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        follow(page, "changenickname&NickName=Neo");
        assertEquals("Neo", Evrelio.getInstance().getUserInfo().getNickName());
        follow(page, "refresh");
        assertEquals(1, shadowOf(page).getReloadInvocations());
        long userId = Evrelio.getInstance().getUserId();
        // Unchecking and checking auto-login change the saved SD-card entry, and checking also
        // runs autoLogin(1) in the page.
        follow(page, "autologin&act=uncheck");
        assertFalse(SdcardUserHelper.getInstance().getSdcardUserEntity(userId).isAutoLogin());
        follow(page, "autologin&act=check");
        assertTrue(SdcardUserHelper.getInstance().getSdcardUserEntity(userId).isAutoLogin());
        assertEquals("javascript:autoLogin(1)", shadowOf(page).getLastLoadedUrl());

        // The uploaded file's address comes back through the named JavaScript callback as a
        // single-quoted argument.
        follow(page, "uploadfile&callback=onUploaded");
        pickImage(frame);
        waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onUploaded"));
        assertEquals("javascript:onUploaded('" + server.baseUrl() + "/files/0')", shadowOf(page).getLastLoadedUrl());

        opens(frame, page, "modifypassword", EvrelioChangePasswdFragment.class);
        opens(frame, page, "modifyphone", EvrelioUnbindMobileFragment.class);
        opens(frame, page, "bindphone", EvrelioBindMobileFragment.class);
        // a page of the same site opens as a new page, even when its path has the word client; other sites go
        // to the browser; file pages get no access to other files
        String guide = server.baseUrl() + "/page/client-guide";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, guide);
        assertEquals(guide, shadowOf(web(frame)).getLastLoadedUrl());
        frame.getTopFragment().pop();
        // A foreign address starts an outside activity with that address as data and pushes no
        // fragment.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/news");
        assertEquals(menu, frame.getTopFragment());
        assertEquals("https://elsewhere.example/news", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        // A same-site address with a client parameter whose value is not an SDK action still opens
        // as a new page.
        String push = server.baseUrl() + "/page/pack?client=push";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, push);
        assertEquals(push, shadowOf(web(frame)).getLastLoadedUrl());
        // The bridge is registered under local_obj; "undefined" keeps the title bar's right button
        // hidden, and the main looper is idled so posted UI work runs first.
        JsInterface bridge = (JsInterface) shadowOf(page).getJavascriptInterface("local_obj");
        bridge.onJSCallback("undefined");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.getView().findViewById(R.id.evrelio_imv_pager_right).getVisibility());
        // A real address shows the right button, and clicking it opens that address in a new web
        // page.
        bridge.onJSCallback("https://help.example/faq");
        waitFor(() -> menu.getView().findViewById(R.id.evrelio_imv_pager_right).getVisibility() == View.VISIBLE);
        menu.getView().findViewById(R.id.evrelio_imv_pager_right).performClick();
        assertEquals("https://help.example/faq", shadowOf(web(frame)).getLastLoadedUrl());

        // The login link finishes this frame and starts the login frame.
        follow(page, "login");
        assertTrue(frame.isFinishing());
        assertEquals(SwitchHelper.FRAME_TYPE_LOGIN, shadowOf(app).getNextStartedActivity().getIntExtra("KEY_FRAME_TYPE", 0));
    }

    @Test
    public void userCentreRetriesAfterAnErrorAndItsLinksOpenTheAccountAndRechargePages() {
        start();
        login();
        String url = server.baseUrl() + "/page/usercenter";
        SwitchHelper.switchToUserCentr(app, "用户中心", url);
        EvrelioFrameActivity frame = nextFrame();
        WebView page = web(frame);
        // After an error the retry click reloads the same address, and the page shows again only
        // when loading finishes.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", url);
        assertEquals(View.GONE, page.getVisibility());
        frame.findViewById(R.id.emptyView_errorText).performClick();
        assertEquals(View.GONE, frame.findViewById(R.id.emptyView_errorText).getVisibility());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.VISIBLE, page.getVisibility());
        // Once the user centre has loaded, it runs autoLogin(true) in the page, unlike the
        // autoLogin(1) seen on the menu page.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("autoLogin(true)"));
        opens(frame, page, "bindphone", EvrelioBindMobileFragment.class);
        opens(frame, page, "modifyphone", EvrelioUnbindMobileFragment.class);
        opens(frame, page, "modifypassword", EvrelioChangePasswdFragment.class);
        opens(frame, page, "recharge", EvrelioRechargeInfoFragment.class);
        opens(frame, page, "option", EvrelioWebFragment.class);
        // An ordinary same-site link returns false, so the WebView loads it itself without a new
        // fragment.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/page/help"));
        follow(page, "login");
        assertTrue(frame.isFinishing());
    }

    @Test
    public void cashierPageHandlesSdkLinksInPlaceAndShowsEmptyWithoutNetwork() throws IOException {
        start();
        login();
        SwitchHelper.switchToMenuWeb(app, "活动", server.baseUrl() + "/page/activity");
        EvrelioFrameActivity frame = nextFrame();
        String cashier = server.baseUrl() + "/pay/cashier?TradeNo=T1";
        // The cashier fragment is pushed onto the menu frame, and web() then returns its WebView.
        frame.getTopFragment().start(EvrelioRechargeWebFragment.newInstance("收银台", cashier));
        WebView page = web(frame);
        assertEquals(cashier, shadowOf(page).getLastLoadedUrl());

        follow(page, "copy&copyvalue=T1");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("T1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // SDK links are handled without navigating, so the last loaded address is still the
        // cashier page.
        assertEquals(cashier, shadowOf(page).getLastLoadedUrl());
        follow(page, "uploadfile&callback=onPicked");
        pickImage(frame);
        waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onPicked"));
        // Here the callback gets a double-quoted argument whose slashes may be escaped, so they
        // are unescaped before comparing.
        assertEquals("javascript:onPicked(\"" + server.baseUrl() + "/files/0\")", shadowOf(page).getLastLoadedUrl().replace("\\/", "/"));

        // With no active network the error shows the empty view, and clicking it hides the view
        // again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", cashier);
        View empty = frame.getTopFragment().getView().findViewById(R.id.emptyView_empty_error);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void gameServerCallsReachTheServerAndReturnItsAnswer() {
        // Server calls need only a logged-in user, so start() is not run here.
        login();
        Evrelio evrelio = Evrelio.getInstance();
        evrelio.setRoleCode("r1");
        evrelio.setRoleName("Hero");
        evrelio.setAreaCode("s1");
        evrelio.setAreaName("Server 1");
        // One slot per request; each slot stays null until its listener stores the answer.
        String[] answers = new String[3];
        // The level is sent together with the role and area set above and the user id, and the
        // server records each as a parameter.
        evrelio.pushGameArea("12", answer(answers, 0));
        waitFor(() -> null != answers[0]);
        assertEquals("{\"ResultCode\":\"0\",\"ResultMessage\":\"\"}", answers[0]);
        Map<String, String> area = server.gameAreas.get(0);
        assertEquals("12", area.get("RoleLevel"));
        assertEquals(Arrays.asList("r1", "Hero", "s1", "Server 1", String.valueOf(evrelio.getUserId())), Arrays.asList(
                area.get("roleCode"), area.get("roleName"), area.get("areaCode"), area.get("areaName"), area.get("UserID")));

        long userId = evrelio.getUserId();
        String token = evrelio.getUserToken();
        // A token check with the current id and token gets ResultCode 0; the same request after
        // logout gets ReLogin.
        new DataRequestCreator().setRequestApi(new EvrelioTokenCheck(userId, "1001", token)).setResponseListener(answer(answers, 1)).commit();
        waitFor(() -> null != answers[1]);
        assertTrue(answers[1], answers[1].contains("\"ResultCode\":\"0\""));
        Codes logout = new Codes();
        evrelio.logout(logout);
        waitFor(() -> logout.codes.contains(7));
        new DataRequestCreator().setRequestApi(new EvrelioTokenCheck(userId, "1001", token)).setResponseListener(answer(answers, 2)).commit();
        waitFor(() -> null != answers[2]);
        assertTrue(answers[2], answers[2].contains("\"ResultCode\":\"ReLogin\""));
    }

    /**
     * Stores the raw response, or "error " plus the Volley error, in the given slot; both methods
     * return false.
     */
    private static ResponseListener answer(String[] answers, int index) {
        return new ResponseListener() {
            @Override
            public boolean onResponseSuccess(int gact, String response, Object... extras) {
                answers[index] = response;
                return false;
            }

            @Override
            public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
                answers[index] = "error " + error;
                return false;
            }
        };
    }

    /**
     * Ends when the init listener has received any code or an activity has been queued; peek
     * leaves that activity for nextFrame to take.
     */
    private void start() {
        Codes init = new Codes();
        Evrelio.getInstance().initEvrelio(game, init);
        waitFor(() -> !init.codes.isEmpty() || null != shadowOf(app).peekNextStartedActivity());
    }

    /**
     * Adds the account each time it runs, fills in the login frame, taps the login button and
     * waits for code 6 from the login listener.
     */
    private void login() {
        server.addUser("player01", "secret01", 88.5);
        Codes login = new Codes();
        Evrelio.getInstance().login(login);
        EvrelioFrameActivity page = nextFrame();
        ((EditText) page.findViewById(R.id.evrelio_edt_user)).setText("player01");
        ((EditText) page.findViewById(R.id.evrelio_edt_passwd)).setText("secret01");
        page.findViewById(R.id.evrelio_txv_go_login).performClick();
        waitFor(() -> login.codes.contains(6));
    }

    /**
     * Starts the icon, taps the last decor child (the icon just added) and waits until the
     * nickname label matches the server or the frame finishes.
     */
    private EvrelioFrameActivity openMain() {
        Evrelio.getInstance().startFloatView();
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        EvrelioFrameActivity main = nextFrame();
        TextView nickname = main.findViewById(R.id.evrelio_imv_main_nickname);
        // Read before waiting, so a later change to the server-side name has no effect on this
        // call.
        String name = server.findUser("player01").nickName;
        waitFor(() -> name.contentEquals(nickname.getText()) || main.isFinishing());
        return main;
    }

    /**
     * True when the icon view has been wrapped in another view instead of sitting directly in its
     * row.
     */
    private static boolean hasDot(View row) {
        return row.findViewById(R.id.evrelio_imv_menu_icon).getParent() != row;
    }

    /**
     * Always reads the top fragment, so after a push it returns the new page's WebView, not the
     * earlier one.
     */
    private static WebView web(EvrelioFrameActivity frame) {
        return frame.getTopFragment().getView().findViewById(R.id.evrelio_wv_common_webview);
    }

    private static void follow(WebView page, String link) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CLIENT + link);
    }

    /**
     * Checks the class of the pushed fragment, pops it and checks the previous top is back,
     * leaving the stack as it was for the next call.
     */
    private static void opens(EvrelioFrameActivity frame, WebView page, String link, Class<? extends Fragment> screen) {
        SupportFragment top = frame.getTopFragment();
        follow(page, link);
        assertEquals(screen, frame.getTopFragment().getClass());
        frame.getTopFragment().pop();
        assertEquals(top, frame.getTopFragment());
    }

    /** Chooses the photo item of the bottom menu and delivers a picked image file to the page. */
    private void pickImage(Activity frame) throws IOException {
        // The first child of the latest dialog's content is the menu, and its first item is the
        // photo choice.
        ViewGroup menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        menu.getChildAt(0).performClick();
        File image = new File(app.getCacheDir(), "picked.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The chooser must use ACTION_OPEN_DOCUMENT; it gets back a file Uri for the written
        // image.
        Intent pick = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(frame).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }
}
