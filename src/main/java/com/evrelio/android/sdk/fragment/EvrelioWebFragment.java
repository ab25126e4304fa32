/*
 * Hosts one web page, given by title and URL, in a WebView, and decides what happens to each link
 * the page navigates to. CommonWebViewClient hands every link to handlerUrl first. Any link with a
 * client query parameter is run as an SDK command, such as nickname change, copy, login, image
 * upload or auto-login. Links on the SDK pack host reload in place, same-host links start a new
 * instance of this fragment, and the rest go to EvrelioHelper.downApkWithBrowse. After each page
 * finishes, injected script reports a field value through the local_obj bridge to mHandler, which
 * shows a title-bar button, and then the stored auto-login flag is pushed into the page.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.DebugLog;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.NetworkHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.R;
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
import com.evrelio.android.sdk.listener.JsInterface;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.utils.PhotoMetadataUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * mTitle and mUrl come from the fragment arguments. mCallBackJS carries the page's upload callback
 * name from the uploadfile command to the upload reply.
 */
public class EvrelioWebFragment extends BaseFragment {

    /**
     * onActivityResult matches this code to send the picked gallery image on to upload.
     */
    private static final int REQUEST_CODE_UPLOAD_IMAGE = 0;
    private static final String KEY_WEB_TITLE = "KEY_WEB_TITLE";
    private static final String KEY_WEB_URL = "KEY_WEB_URL";

    private String mTitle;
    private String mUrl;

    private BaseEmptyView mBevContentView;
    private WebView mWebView;
    private BottomMenuDialog mHeaderDialog;
    private String mJsAutoLogin = "javascript:autoLogin(%s)";

    // 上传图片成功回调
    private String mCallBackJS = "";

    // 获取交换活动信息
    public static final String JS_GET_EXCHANGE_ACTIVITY_INFO = "javascript:window.local_obj.onJSCallback(document.getElementById('navgationItemUrl').value);";

    /**
     * Title and URL live in the arguments Bundle so they survive fragment re-creation, and
     * obtainParams reads them back in onCreate. An empty title makes onPageFinished use the page's
     * own title.
     */
    public static EvrelioWebFragment newInstance(String title, String url) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_WEB_TITLE, title);
        bundle.putString(KEY_WEB_URL, url);

        EvrelioWebFragment commonFragment = new EvrelioWebFragment();
        commonFragment.setArguments(bundle);

        return commonFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onViewCreated, because actionLoadUrl reads mUrl.
        obtainParams();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_web_common, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();

        // initUI has to come first, since actionLoadUrl uses mWebView and mBevContentView, which
        // it assigns.
        actionLoadUrl();
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... params) {

        Log.i(TAG, "onResponseSuccess: " + response);

        // Only gact 7 is treated as the upload reply; every other code goes straight to the base
        // class.
        if (7 == gact) {

            reponseUploadFile(response);
        }

        return super.onResponseSuccess(gact, response, params);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... params) {

        if (7 == gact) {

            // Closes the progress dialog opened in onActivityResult, so a failed upload does not
            // leave it on screen.
            dismissProgressDialog();

            showShortToast(getString(R.string.evrelio_toast_change_face_url));
        }

        return super.onResponseError(gact, response, error, params);
    }

    // 上传文件响应
    private void reponseUploadFile(String response) {

        dismissProgressDialog();

        // The reply is parsed as BaseEntity<String>, whose data holds the URL of the uploaded
        // file.
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();

        // Result code "0" means success; any other code shows the server's message as a toast.
        if ("0".equals(resultCode)) {

            String uploadFileUrl = baseEntity.getData();

            String jsFunction = "javascript:" + mCallBackJS + "('" + uploadFileUrl + "')";

            mWebView.loadUrl(jsFunction);
        } else {

            showShortToast(resultMessage);
        }

    }

    private void actionLoadUrl() {

        // The loading state stays until onPageFinished or onReceivedError switches it to content,
        // error or empty.
        mBevContentView.showLoading();

        // 加载网页
        mWebView.loadUrl(mUrl, getWebHeader());
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeWebView();
    }

    @Override
    public void onPause() {

        pauseWebView();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Destroys the WebView and sets mWebView to null. resumeWebView and pauseWebView check for
        // null, so later lifecycle calls are skipped.
        destoryWebView();

        if (Helper.isNotNull(mHandler)) {

            // Dropping queued messages keeps handleMessage from looking up title views after the
            // view has been torn down.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String setPagerTitle() {

        return mTitle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns here, with no progress dialog and no upload.
        if (Activity.RESULT_OK != resultCode) return;

        switch (requestCode) {

            case REQUEST_CODE_UPLOAD_IMAGE:

                if (Helper.isNull(data)) return;

                Uri uri = data.getData();

                // The content Uri is turned into a file path because the upload takes a File.
                String path = PhotoMetadataUtils.getPhotoPathFromContentUri(EvrelioApplication.getInstance(), uri);

                showProgressDialog();

                // The progress dialog shown above is dismissed by reponseUploadFile or
                // onResponseError.
                EvrelioHelper.requestUploadFile(1, new File(path), this);

                break;
        }
    }

    private void obtainParams() {

        Bundle bundle = getArguments();

        // Without arguments, mTitle and mUrl both stay null.
        if (Helper.isNotNull(bundle)) {

            mTitle = bundle.getString(KEY_WEB_TITLE);
            mUrl = bundle.getString(KEY_WEB_URL);

        }
    }

    private void initUI() {

        mBevContentView = findView(R.id.evrelio_bev_common_web_content);

        mWebView = findView(R.id.evrelio_wv_common_webview);

        buildWebView();

    }

    private void buildWebView() {

        WebSettings wSet = mWebView.getSettings();

        wSet.setSupportZoom(false);
        wSet.setBuiltInZoomControls(false);
        wSet.setJavaScriptEnabled(true);
        wSet.setPluginState(WebSettings.PluginState.ON);
        wSet.setJavaScriptCanOpenWindowsAutomatically(true);
        wSet.setAllowFileAccess(true);
        wSet.setLoadWithOverviewMode(true);
        wSet.setDomStorageEnabled(true);

        wSet.setJavaScriptEnabled(true);
        wSet.setDomStorageEnabled(true);
        // LOAD_NO_CACHE ignores the cache, so each load comes from the network.
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSet.setUseWideViewPort(true);
        wSet.setNeedInitialFocus(false);

        // 禁止 file 协议页面中的 js 跨源访问
        methodInvoke(wSet, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
        // methodInvoke catches any failure, so if the runtime WebSettings lacks one of these
        // methods the setting is simply skipped.
        methodInvoke(wSet, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});

        // These plugin setters run only below API 18 (JELLY_BEAN_MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            methodInvoke(wSet, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
            methodInvoke(wSet, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        }

        mWebView.setWebViewClient(new CommonWebViewClient());

        mWebView.setWebChromeClient(new CommonWebChromeClient());

        // The name "local_obj" must match window.local_obj in JS_GET_EXCHANGE_ACTIVITY_INFO, or
        // the activity-info callback never arrives.
        mWebView.addJavascriptInterface(new JsCallback(), "local_obj");

    }

    public class JsCallback implements JsInterface {

        @JavascriptInterface
        @Override
        public void onJSCallback(String url) {

            if (Helper.isNotEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {

                Message msg = new Message();
                msg.obj = url;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 获取 请求头
     */
    private HashMap<String, String> getWebHeader() {

        // The single DeviceInfo header goes with the first load and with loads on the SDK pack
        // host.
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        paramsMap.put("DeviceInfo", ParamsHelper.getHttpHeader());

        return paramsMap;
    }

    @Override
    public void retryRequest() {
        super.retryRequest();

        // A retry reloads the original mUrl, not whichever page was last shown.
        actionLoadUrl();
    }

    class CommonWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i(TAG, "shouldOverrideUrlLoading: " + url);

            // Command links are consumed here, even when their client value is unknown.
            boolean hasHandle = handlerUrl(url);

            if (hasHandle) return true;

            // 加载网页
            if (url.startsWith("https://pack.sdk.example/")) {

                // Pages on the SDK pack host stay in this WebView and carry the DeviceInfo header.
                view.loadUrl(url, getWebHeader());
            } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {

                // A link on the same host as mUrl opens a new fragment, titled with the current
                // page's title.
                start(newInstance(view.getTitle(), url));
            } else {

                // 其他站点的网页交给系统浏览器, 不在带 JS 接口和 client 处理的页面里打开
                try {
                    EvrelioHelper.downApkWithBrowse(url, EvrelioApplication.getInstance());
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Returning true in every branch means the WebView never navigates by itself; each
            // load comes from an explicit call above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            view.requestFocus();

            // A default error-page title is treated as a load failure, even when no
            // onReceivedError arrived.
            if (isWebViewTitleFindErrorPager(view)) {

                showError();
            } else {

                mBevContentView.showContent();
            }

            // Only an empty-string title is replaced; a null title, which happens when there are
            // no arguments, is kept.
            if ("".equals(mTitle)) {

                mTitle = view.getTitle();

                TextView txvTitle = findView(R.id.evrelio_txv_pager_title);
                txvTitle.setText(mTitle);
            }

            // 是否是精彩活动， 获取交换活动参数
            mWebView.loadUrl(JS_GET_EXCHANGE_ACTIVITY_INFO);

            // The auto-login state reads stored user records, so it goes through the
            // storage-permission check first.
            autoLoginCheckJsTask();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            showError();
        }
    }

    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE)
    public void autoLoginCheckJsTask() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {

            autoLoginCheckJs();
        } else {

            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge),
                    RC_WR_EXTERNAL_STORAGE, perms);
        }
    }

    private void autoLoginCheckJs() {

        long userId = PreferencesHelper.getInstance().getLong("USER_ID");

        SdcardUserEntity sdcardUserEntity = SdcardUserHelper.getInstance().getSdcardUserEntity(userId);

        // If no record exists for the saved USER_ID, nothing is sent to the page.
        if (Helper.isNotNull(sdcardUserEntity)) {

            boolean autoLogin = sdcardUserEntity.isAutoLogin();

            // The page receives autoLogin(1) or autoLogin(0), the same calls the autologin command
            // sends.
            if (autoLogin) {

                // 自动登录
                mWebView.loadUrl("javascript:autoLogin(1)");
            } else {

                // 不自动登录
                mWebView.loadUrl("javascript:autoLogin(0)");
            }
        }

    }

    private void showError() {

        // This tells "offline" (empty view) apart from "page failed while online" (error view).
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {

            mBevContentView.showError();
        } else {

            mBevContentView.showEmpty();
        }
    }

    /**
     * 处理 url
     *
     * @param url
     * @return true 处理， false 没有处理
     */
    private boolean handlerUrl(String url) {

        boolean hasDeal = false;

        // The URL is decoded first so that encoded separators still match. For example,
        // "a%3Fclient%3Dcopy" decodes to "a?client=copy". (?s) lets the dot match line breaks too.
        String handleUrl = Uri.decode(url);

        // 只有带 client 参数的链接才是 SDK 指令
        if (handleUrl.matches("(?s).*[?&]client=.*")) {

            // Set to true for any client value, including unknown ones, so such links are never
            // loaded or opened elsewhere.
            hasDeal = true;

            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            // UrlQuerySanitizer drops unregistered parameters by default. Allowing them lets
            // client, callback, copyvalue and act be read.
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(handleUrl);

            String client = urlQuerySanitizer.getValue("client");

            if ("changenickname".equals(client)) {

                // NickName is read from the original URL through Uri.getQueryParameter, which
                // decodes it. Reading it from the already-decoded string would decode it twice.
                Uri uri = Uri.parse(url);
                String nickname = uri.getQueryParameter("NickName");

                UserInfoHelper.getInstance().updateNickname(nickname);
            } else if ("modifypassword".equals(client)) {

                start(EvrelioChangePasswdFragment.newInstance());
            } else if ("bindphone".equals(client)) {

                start(EvrelioBindMobileFragment.newInstance(0));
            } else if ("modifyphone".equals(client)) {


                start(EvrelioUnbindMobileFragment.newInstance());
            } else if ("push".equals(client)) {

                // push and option both open the full command URL in a new fragment. The empty
                // title makes that fragment take the page title.
                start(EvrelioWebFragment.newInstance("", url));
            } else if ("copy".equals(client)) {


                String copyValue = urlQuerySanitizer.getValue("copyvalue");
                ClipboardManager myClipboard = (ClipboardManager) EvrelioApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", copyValue);
                myClipboard.setPrimaryClip(myClip);

                showShortToast(getString(R.string.evrelio_toast_copy_success));
            } else if ("login".equals(client)) {

                // After switching to login, this fragment closes itself.
                SwitchHelper.switchToLogin(EvrelioApplication.getInstance());

                finish();
            } else if ("uploadfile".equals(client)) {

                // Stored for reponseUploadFile, which turns the upload reply into a call of this
                // function.
                mCallBackJS = urlQuerySanitizer.getValue("callback");

                // 回调名会拼进 javascript: 链接, 只接受函数名
                if (String.valueOf(mCallBackJS).matches("[\\w$.]+")) {
                    // The pattern accepts only letters, digits, underscore, $ and dots, as in
                    // "app.onUpload". Any other name leaves the picker closed.
                    slectUploadImage();
                }
            } else if ("refresh".equals(client)) {

                mWebView.reload();
            } else if ("autologin".equals(client)) {

                // act "check" or "uncheck" updates both the page and the saved state; any other
                // act does nothing.
                String act = urlQuerySanitizer.getValue("act");

                long userId = PreferencesHelper.getInstance().getLong("USER_ID");

                if ("check".equals(act)) {

                    // 自动登录
                    mWebView.loadUrl("javascript:autoLogin(1)");

                    SdcardUserHelper.getInstance().changeAutoLoginState(userId, true);
                } else if ("uncheck".equals(act)) {

                    // 不自动登录
                    mWebView.loadUrl("javascript:autoLogin(0)");

                    SdcardUserHelper.getInstance().changeAutoLoginState(userId, false);
                }
            } else if ("update".equals(client)) {

                // The whole command URL, not a parameter, is passed to downApkWithBrowse.
                EvrelioHelper.downApkWithBrowse(url, EvrelioApplication.getInstance());
            } else if ("option".equals(client)) {

                start(EvrelioWebFragment.newInstance("", url));
            }

        }

        return hasDeal;
    }

    private void slectUploadImage() {

        // The dialog is kept in a field so its one menu item's listener can dismiss it before the
        // gallery opens.
        mHeaderDialog = new BottomMenuDialog.Builder(mActivity)
                .addMenu(getString(R.string.evrelio_lable_select_header_from_photo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mHeaderDialog.dismiss();

                        pickImageFromGallery();

                    }
                })
                .create();

        mHeaderDialog.show();
    }

    /**
     * 从图库中选择图片
     */
    private void pickImageFromGallery() {

        try {

            Intent intent = new Intent();

            intent.setType("image/*");

            // API 19 and later use ACTION_OPEN_DOCUMENT and older levels use ACTION_GET_CONTENT.
            // CATEGORY_OPENABLE limits results to items that can be opened as a stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {

                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, REQUEST_CODE_UPLOAD_IMAGE);
        } catch (ActivityNotFoundException e) {

            // If no app handles the picker intent, nothing happens except a printed stack trace.
            e.printStackTrace();
        }

    }

    /**
     * Finds a public method by name and parameter types on the object's runtime class and calls
     * it. Any exception is printed and swallowed, and the result is always null.
     */
    private static final Object methodInvoke(Object obj, String method,
                                             Class<?>[] parameterTypes, Object[] args) {
        try {
            final Class<?> c = obj.getClass();
            final Method m = c.getMethod(method, parameterTypes);
            m.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean isWebViewTitleFindErrorPager(WebView view) {

        // With no activity the page is not counted as an error; a null view is.
        if (Helper.isNull(mActivity)) return false;

        if (Helper.isNull(view)) return true;

        // Compares against the WebView's default error-page titles in Chinese and English.
        if ("找不到网页".equals(view.getTitle()) || "Webpage not available".equals(view.getTitle())) {

            return true;
        }

        return false;
    }

    class CommonWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Alerts keep the default WebChromeClient handling.
            return super.onJsAlert(view, url, message, result);
        }
    }

    private void resumeWebView() {

        if (Helper.isNull(mWebView)) return;

        try {

            // onResume is called by reflection; any failure is only logged, so the lifecycle goes
            // on.
            mWebView.getClass()
                    .getMethod("onResume")
                    .invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
            DebugLog.e(e.toString());
        }

    }

    private void pauseWebView() {

        if (Helper.isNull(mWebView)) return;

        try {

            mWebView.getClass()
                    .getMethod("onPause")
                    .invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
            DebugLog.e(e.toString());
        }
    }

    private void destoryWebView() {

        if (Helper.isNull(mWebView)) return;

        // The WebView is detached from its parent before destroy.
        ViewGroup viewGroup = (ViewGroup) mWebView.getParent();

        if (viewGroup != null) {

            viewGroup.removeView(mWebView);
        }

        mWebView.destroy();
        mWebView = null;
    }

    /**
     * 获取活动信息
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Code 0, sent by JsCallback, is the only message handled; the others are ignored.
            switch (msg.what) {

                case 0:

                    final String data = (String) msg.obj;

                    // Shows the right title-bar image. Clicking it opens the reported URL in a new
                    // fragment with an empty title.
                    ImageView imvTitleQuestion = findView(R.id.evrelio_imv_pager_right);

                    imvTitleQuestion.setVisibility(View.VISIBLE);

                    imvTitleQuestion.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            start(EvrelioWebFragment.newInstance("", data));
                        }
                    });

                    break;
            }

        }
    };


}
