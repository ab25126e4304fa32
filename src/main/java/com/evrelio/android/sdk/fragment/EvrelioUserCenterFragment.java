/*
 * Hosts a WebView page for the user centre and bridges it to native screens. The URL and title
 * come from the fragment arguments, and the page is loaded with a DeviceInfo header. Navigations
 * whose decoded URL carries a client= parameter are caught by handlerUrl and sent to native
 * actions instead of loading. Changing the avatar runs as a chain: a gallery pick, then the system
 * crop tool writing to mTempFilePath, then an upload whose gact 7 success or error callback ends
 * the flow. After each page finishes, the code checks storage permissions and passes the stored
 * auto-login flag to the page's autoLogin script. A local broadcast and a returning bind-phone
 * screen both reload the page, and lifecycle hooks pause, resume and destroy the WebView.
 */
package com.evrelio.android.sdk.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.AppHelper;
import com.tandy.android.fw2.utils.DebugLog;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.NetworkHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.dialog.BottomMenuDialog;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.helper.ParamsHelper;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.utils.PhotoMetadataUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioUserCenterFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Built from the host package name when the class loads. A local broadcast with this action
     * reloads the page through mBindChangeReceiver.
     */
    public static final String ACTION_BIND_CHANGE = Evrelio.getInstance().getPackageName() + ".ACTION_BIND_CHANGE";

    /**
     * Passed to startForResult when the bind-phone screen opens. onFragmentResult reloads the page
     * only when that screen returns with RESULT_CODE_BIND_MOBILE.
     */
    public static final int REQUEST_CODE_BIND_MOBILE = 0;
    public static final int RESULT_CODE_BIND_MOBILE = 1;

    private BaseEmptyView mBevContentView;
    private WebView mWebView;

    private String mUrl;
    private String mTitle;
    private BottomMenuDialog mHeaderDialog;

    /**
     * JPEG path that the crop activity writes to. It is set in cropPickedImage and read when
     * request code 2 returns, so it must not change between those two steps.
     */
    private String mTempFilePath;
    /**
     * The %s receives "true" or "false", giving for example "javascript: autoLogin(true)", which
     * loadUrl runs in the current page.
     */
    private String mJsAutoLogin = "javascript: autoLogin(%s)";

    private static final int RC_WR_EXTERNAL_STORAGE = 123;
    private static final int RC_SETTINGS_SCREEN = 0x7d;

    /**
     * Stores title and URL under the two keys that obtainParams reads back in onCreate.
     */
    public static EvrelioUserCenterFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("KEY_WEB_TITLE", title);
        args.putString("KEY_WEB_URL", url);

        EvrelioUserCenterFragment fragment = new EvrelioUserCenterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, because actionLoadUrl there reads mUrl.
        obtainParams();

        IntentFilter intentFilter = new IntentFilter(ACTION_BIND_CHANGE);
        // The receiver is registered for the fragment's whole life rather than the view's, so it
        // can fire after the view is destroyed; it checks mWebView for null for that reason.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBindChangeReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_user_center, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI finds the WebView and installs the clients, so it must come before the first
        // loadUrl.
        initUI();
        actionLoadUrl();
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        // Only gact 7 is handled as the avatar-change reply. Every code, this one included, is
        // still passed on to the base class.
        if (gact == 7) {
            reponseChangeFaceUrl(response);
        }
        return super.onResponseSuccess(gact, response, extras);
    }

    /**
     * 请求修改登陆用户头像
     *
     * @param response
     */
    private void reponseChangeFaceUrl(String response) {
        dismissProgressDialog();
        // Success is decided only by resultCode "0", and in that case the data field holds the new
        // avatar URL. In both branches the server message is shown as a toast.
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if ("0".equals(resultCode)) {
            String headerUrl = baseEntity.getData();
            UserInfoHelper.getInstance().updateFaceUrl(headerUrl); //更新缓存用户信息
            mWebView.reload(); //加载页面
            showShortToast(resultMessage);
        } else {
            showShortToast(resultMessage);
        }
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        // A failed avatar request only hides the progress dialog and shows a fixed toast. The
        // cached user info and the page stay unchanged.
        if (gact == 7) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_change_face_url));
        }
        return super.onResponseError(gact, response, error, extras);
    }

    private void actionLoadUrl() {
        // The loading state stays up until onPageFinished or onReceivedError switches it to
        // content, error or empty.
        mBevContentView.showLoading();
        mWebView.loadUrl(mUrl, getWebHeader());
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    @Override
    public void onPause() {
        // The WebView is paused before the base class pauses.
        pauseWebView();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is destroyed after the base class tears down the view, and mWebView becomes
        // null for any later callbacks.
        destoryWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (Helper.isNotNull(mBindChangeReceiver)) {
            LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).unregisterReceiver(mBindChangeReceiver);
        }
    }

    @Override
    public String setPagerTitle() {
        return mTitle;
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Any other request or result code leaves the page as it is.
        if (requestCode == REQUEST_CODE_BIND_MOBILE && resultCode == RESULT_CODE_BIND_MOBILE) { //绑定修改手机号成功
            actionLoadUrl();
        }
    }

    /*##################################### Inner ##########################################*/
    /**
     * 获取参数
     */
    private void obtainParams() {
        Bundle bundle = getArguments();
        // With no arguments, mTitle and mUrl stay null.
        if (Helper.isNotNull(bundle)) {
            mTitle = bundle.getString("KEY_WEB_TITLE");
            mUrl = bundle.getString("KEY_WEB_URL");
        }
    }

    private void initUI() {
        mBevContentView = findView(R.id.evrelio_bev_common_web_content);
        mWebView = findView(R.id.evrelio_wv_common_webview);
        buildWebView();
    }

    /**
     * 创建 webview
     */
    private void buildWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(false); //支持缩放, 默认true
        settings.setBuiltInZoomControls(false); //显示缩放工具，默认false
        settings.setJavaScriptEnabled(true); //支持Javascript, 默认false
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //允许使用js打开窗
        settings.setAllowFileAccess(true); //设置可以访问文件
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true); //支持LocalStorage
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With LOAD_NO_CACHE, every load and reload fetches from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存，只从网络获取

        settings.setUseWideViewPort(true);
        // 禁止 file 协议页面中的 js 跨源访问
        methodInvoke(settings, "setAllowUniversalAccessFromFileURLs",
                new Class[]{boolean.class}, new Object[]{false});
        methodInvoke(settings, "setAllowFileAccessFromFileURLs",
                new Class[]{boolean.class}, new Object[]{false});
        // Below JELLY_BEAN_MR2 the plugin setters are also called by reflection. A missing method
        // only prints a stack trace inside methodInvoke.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            methodInvoke(settings, "setPluginState", new Class[]{WebSettings.PluginState.class},
                    new Object[]{WebSettings.PluginState.ON});
            methodInvoke(settings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        }
        // These clients send every navigation to handlerUrl and every page end to the
        // loading-state switch.
        mWebView.setWebViewClient(new CommonWebViewClient());
        mWebView.setWebChromeClient(new CommonWebChromeClient());
    }

    /**
     * 获取网页请求头
     *
     * @return
     */
    private HashMap<String, String> getWebHeader() {
        // A new map is built on each call. Only the DeviceInfo header is sent.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("DeviceInfo", ParamsHelper.getHttpHeader());
        return headers;
    }

    /**
     * 处理url
     *
     * @see // 更改昵称
     * @see // evrelio://api/informationcg?client=changenickname&&NickName=dsfs
     * @see // 修改/绑定手机号
     * @see // evrelio://api/informationcg?client=bindphone
     * @see // 解绑手机号
     * @see // evrelio://api/informationcg?client=modifyphone
     * @see // 修改密码
     * @see // evrelio://api/informationcg?client=modifypassword
     * @see // 打开网页
     * @see // evrelio://api/informationcg?client=push&&url=<url>
     * @see // 切换用户
     * @see // evrelio://api/informationcg?client=login
     * @see // 刷新页面
     * @see // evrelio://api/informationcg?client=refresh
     * @see // 更改头像
     * @see // evrelio://api/informationcg?client=modifyicon
     * @see // 进入充值
     * @see // evrelio://api/informationcg?client=recharge
     */
    private boolean handlerUrl(String url) {
        String need2handlerUrl = Uri.decode(url);

        // 只有带 client 参数的链接才是 SDK 指令
        if (need2handlerUrl.matches("(?s).*[?&]client=.*")) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(); //构建一个UrlQuerySanitizer对象
            // UrlQuerySanitizer drops unregistered parameters unless this is set, and without it
            // "client" and "act" could not be read.
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(need2handlerUrl);
            String clientValue = urlQuerySanitizer.getValue("client");

            if ("changenickname".equals(clientValue)) { //更改昵称
                // The nickname is read from the undecoded original url through Uri, which decodes
                // the query value by itself.
                Uri uri = Uri.parse(url);
                String nickname = uri.getQueryParameter("NickName");
                UserInfoHelper.getInstance().updateNickname(nickname);
            } else if ("modifypassword".equals(clientValue)) { //修改密码
                start(EvrelioChangePasswdFragment.newInstance());
            } else if ("bindphone".equals(clientValue)) { //修改/绑定手机号
                // The bind screen's result comes back through onFragmentResult under
                // REQUEST_CODE_BIND_MOBILE.
                startForResult(EvrelioBindMobileFragment.newInstance(0), REQUEST_CODE_BIND_MOBILE);
            } else if ("modifyphone".equals(clientValue)) { //解绑手机号
                start(EvrelioUnbindMobileFragment.newInstance());
            } else if ("push".equals(clientValue)) { //打开网页
                // The whole original link is passed to the new web fragment, not just its url
                // parameter.
                start(EvrelioWebFragment.newInstance("", url));
            } else if ("login".equals(clientValue)) { //切换用户
                // After switching to the login flow, this fragment is closed.
                SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
                finish();
            } else if ("modifyicon".equals(clientValue)) { //修改头像
                modifyHeader();
            } else if ("refresh".equals(clientValue)) { //刷新页面
                mWebView.reload();
            } else if ("recharge".equals(clientValue)) { //充值页面
                start(EvrelioRechargeInfoFragment.newInstance());
            } else if ("autologin".equals(clientValue)) { //自动登录
                // Only "check" and "uncheck" change the stored flag for the user id kept in
                // preferences; any other act value does nothing.
                String actValue = urlQuerySanitizer.getValue("act");
                long lastUserId = PreferencesHelper.getInstance().getLong("USER_ID");
                if ("check".equals(actValue)) { // 允许自动登录
                    SdcardUserHelper.getInstance().changeAutoLoginState(lastUserId, true);
                } else if ("uncheck".equals(actValue)) { //不允许自动登录
                    SdcardUserHelper.getInstance().changeAutoLoginState(lastUserId, false);
                }
            } else if ("option".equals(clientValue)) {
                start(EvrelioWebFragment.newInstance("", url));
            }
            // Every link with a client parameter, even one with an unknown value, returns true, so
            // the WebView never loads it.
            return true;
        }
        return false;
    }

    /*############################利用系统图片展示更改头像 start########################*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored for both the gallery pick and the crop.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 0 comes from pickImageFromGallery. A null intent means there is no
            // image URI to crop.
            case 0: { //选择相册
                if (Helper.isNull(data)) {
                    return;
                }

                Uri uri = data.getData();
                String photoPath = PhotoMetadataUtils.getPhotoPathFromContentUri(EvrelioApplication.getInstance(),
                        uri);
                if (Helper.isEmpty(photoPath)) {
                    cropPickedImage(uri);
                } else {
                    cropPickedImage(Uri.parse("file://".concat(photoPath)));
                }
            }
            break;
            // Request code 2 comes from cropPickedImage. The image is read from mTempFilePath
            // rather than from the intent, because the crop was started with return-data false.
            case 2: { //截取图片
                showProgressDialog();
                EvrelioHelper.requestUploadFile(0, new File(mTempFilePath), this); //请求修改头像
            }
            break;
        }
    }

    /**
     * 更改头像
     */
    private void modifyHeader() {
        // The dialog is kept in a field so that its one menu entry can dismiss it before opening
        // the gallery.
        mHeaderDialog = new BottomMenuDialog.Builder(mActivity)
                .addMenu(getString(R.string.evrelio_lable_select_header_from_photo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHeaderDialog.dismiss();
                        pickImageFromGallery();
                    }
                }).create();
        mHeaderDialog.show();
    }

    /**
     * 从图库获取图片
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            // KitKat and later use ACTION_OPEN_DOCUMENT, and older versions use
            // ACTION_GET_CONTENT. In both cases CATEGORY_OPENABLE limits the choice to openable
            // content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, the stack trace is printed and nothing else
            // happens.
            e.printStackTrace();
        }
    }

    /**
     * 截取选择的图片
     *
     * @param uri
     */
    private void cropPickedImage(Uri uri) {
        //调用系统的裁图工具
        try {
            // The crop is square (aspect 1:1) at 200x200 pixels and is written as JPEG to the file
            // URI passed in the "output" extra.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1); //输出图片的宽高比
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 200); //图片宽高
            intent.putExtra("outputY", 200);
            intent.putExtra("scale", true); //裁图时，是否保留图片比例
            // The file name is the current time in milliseconds, giving "<cache
            // path><millis>.jpg", so each crop gets a new file.
            mTempFilePath = AppHelper.getBaseCachePath().concat(String.valueOf(System.currentTimeMillis()))
                    .concat(".jpg");
            File file = new File(mTempFilePath);
            Uri tempUri = Uri.fromFile(file); //This will be the temporary path of the picture selected for cropping
            intent.putExtra("output", tempUri);
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*############################利用系统图片展示更改头像 end########################*/

    /*###############################错误重新加载 start ##############################*/
    @Override
    public void retryRequest() {
        // A retry reloads the starting URL and shows the loading state again.
        super.retryRequest();
        actionLoadUrl();
    }

    /*####################################### end ############################################*/

    /*#################################### Inner ################################################*/

    class CommonWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; false lets it load as usual.
            return handlerUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.requestFocus();

            // A missing view or an error-page title shows the error state; any other page shows
            // the content.
            if (isWebViewTitleFindErrorPager(view)) {
                showError();
            } else {
                mBevContentView.showContent();
            }

            // This runs after every page finish, reloads included, so the permission request can
            // appear again while access is still denied.
            autoLoginCheckJsTask();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error state is chosen by network availability in showError.
            showError();
        }
    }

    class CommonWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts use the default WebChromeClient handling.
            return super.onJsAlert(view, url, message, result);
        }
    }

    BroadcastReceiver mBindChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored, as is any broadcast that arrives after
            // the WebView has been destroyed.
            if (Helper.isNotNull(intent)) {
                String action = intent.getAction();
                if (ACTION_BIND_CHANGE.equals(action) && Helper.isNotNull(mWebView)) {
                    mWebView.reload();
                }
            }
        }
    };

    /**
     * js 自动登录
     */
    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE)
    public void autoLoginCheckJsTask() {
        // Both storage permissions must be held. If not, they are requested with a rationale, and
        // the annotation calls this method again once they are granted.
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            autoLoginCheckJs();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge),
                    RC_WR_EXTERNAL_STORAGE, perms);
        }
    }

    /**
     * token & autologin 自动登录判断
     */
    private void autoLoginCheckJs() {
        // The user id comes from preferences. If there is no stored entry for that id, no script
        // is run.
        long lastUserId = PreferencesHelper.getInstance().getLong("USER_ID");
        SdcardUserEntity sdcardUserEntity = SdcardUserHelper.getInstance().getSdcardUserEntity(lastUserId);
        if (Helper.isNotNull(sdcardUserEntity)) {
            boolean isAutologin = sdcardUserEntity.isAutoLogin();
            // The boolean becomes "true" or "false" text inside the autoLogin call, so the page
            // must define autoLogin.
            mWebView.loadUrl(String.format(mJsAutoLogin, String.valueOf(isAutologin)));
        }
    }

    /**
     * 如果有网络显示异常,
     * 否则显示无网络连接
     */
    private void showError() {
        // With a network, the error view is shown; without one, the empty view is shown as the
        // no-connection state.
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            mBevContentView.showError();
        } else {
            mBevContentView.showEmpty();
        }
    }

    /**
     * 反射调用
     *
     * @param obj
     * @param method
     * @param parameterTypes
     * @param args
     */
    private static final Object methodInvoke(Object obj, String method, Class<?>[] parameterTypes, Object[] args) {
        Method m;
        try {
            // getMethod finds only public methods. Any failure, such as a missing method or an
            // invocation error, is caught and printed, and the method always returns null.
            m = obj.getClass().getMethod(method, parameterTypes);
            m.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * webview 标题找不到网页
     *
     * @param view
     */
    private boolean isWebViewTitleFindErrorPager(WebView view) {
        Activity activity = mActivity;
        // Without an activity the page is not treated as an error page, so the caller shows the
        // content.
        if (Helper.isNull(activity)) {
            return false;
        }
        if (Helper.isNull(view)) {
            return true;
        } else if ("\u627e\u4e0d\u5230\u7f51\u9875".equals(view.getTitle()) || "Webpage not available".equals(view.getTitle())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * webview_onresume
     */
    private void resumeWebView() {
        if (Helper.isNull(mWebView)) {
            return;
        }
        try {
            // onResume is called by reflection, and any failure is only logged through DebugLog.
            mWebView.getClass().getMethod("onResume").invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            DebugLog.e(e.toString());
        }
    }

    /**
     * webview_onpause
     */
    private void pauseWebView() {
        if (Helper.isNull(mWebView)) {
            return;
        }
        try {
            // onPause is called the same way; a failure is logged and the fragment still pauses.
            mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            DebugLog.e(e.toString());
        }
    }

    /**
     * webview_destroy
     */
    private void destoryWebView() {
        if (Helper.isNull(mWebView)) {
            return;
        }
        // The WebView is detached from its parent before destroy, and the field is cleared so that
        // the receiver and the pause/resume helpers skip it afterwards.
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
        mWebView = null;
    }
}
