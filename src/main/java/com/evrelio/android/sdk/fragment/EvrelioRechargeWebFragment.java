/*
 * Hosts a WebView that loads the URL passed in the arguments, adding a DeviceInfo header to each
 * load, and lets the page drive native actions. Navigations whose decoded URL carries a client
 * query parameter are caught by handlerUrl and turned into native actions such as a nickname
 * update, screen switches, a clipboard copy, login, reload or an image upload; other links are
 * reloaded through the WebView with the header. The upload path runs from handlerUrl through a
 * bottom menu, the system picker, onActivityResult and a network request, whose success data is
 * handed to the page function stored in mCallBackJS. A JavaScript bridge named local_obj posts
 * http(s) URLs to mHandler, which shows a title-bar button that opens that URL. The WebView is
 * built in onViewCreated, paused and resumed with the fragment, and destroyed in onDestroyView.
 */
package com.evrelio.android.sdk.fragment;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.dialog.BottomMenuDialog;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.helper.ParamsHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.listener.JsInterface;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.utils.PhotoMetadataUtils;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Must be created through newInstance, otherwise obtainParams finds no arguments and mUrl and
 * mTitle stay null.
 */
public class EvrelioRechargeWebFragment extends BaseFragment {

    private WebView mWebView;
    private String mUrl;
    private String mTitle;
    private BaseEmptyView mBevContentView;
    private BottomMenuDialog mHeaderDialog;
    /**
     * Set on each uploadfile command and read only when the upload succeeds, so a second command
     * before the response replaces the function that receives the result.
     */
    private String mCallBackJS="";//定位webView的UI层的js的名字

    /**
     * Only an empty title, not a null one, makes onPageFinished fall back to the page's own title.
     */
    public static EvrelioRechargeWebFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("KEY_WEB_TITLE", title);
        args.putString("KEY_WEB_URL", url);
        EvrelioRechargeWebFragment fragment = new EvrelioRechargeWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so mUrl and mTitle are ready before onViewCreated loads the
        // page.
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
        // initUI must run first because actionLoadUrl uses the views it looks up.
        initUI();
        actionLoadUrl();
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        Log.i(TAG, "onResponseSuccess: "+response);
        // Request id 7 is handled as the upload response; every other id goes straight to the base
        // class.
        if (gact == 7) {
            reponseUploadFile(response);
        }
        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        if (gact == 7) {
            // On upload failure the progress dialog opened in onActivityResult is closed and the
            // page callback is never called.
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_change_face_url));
        }
        return super.onResponseError(gact, response, error, extras);
    }

    /**
     * Parses the body as BaseEntity<String>; result code "0" means success and the data is the
     * file URL. Example: data a.png with callback onUp loads javascript:onUp("a.png"). Any other
     * code only shows the server message.
     */
    private void reponseUploadFile(String response) {
        dismissProgressDialog();
        Type responseType = new TypeToken<BaseEntity<String>>() {}.getType();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, responseType);
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if ("0".equals(resultCode)) {
            String uploadFileUrl = baseEntity.getData();
            // quote the value so it cannot break out of the JS string literal
            String jsFunction = "javascript:"+mCallBackJS+"(" + JSONObject.quote(uploadFileUrl) + ")";
            mWebView.loadUrl(jsFunction);
        } else {
            showShortToast(resultMessage);
        }
    }


    private void actionLoadUrl() {
        // The loading state lasts until onPageFinished or onReceivedError switches it to content,
        // error or empty.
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
        pauseWebView();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending handler messages are dropped so a queued bridge message cannot look up title
        // views after the view is gone.
        destoryWebView();
        if (Helper.isNotNull(mHandler)) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void retryRequest() {
        super.retryRequest();
        // A retry always reloads the original mUrl, not the page currently shown.
        actionLoadUrl();
    }

    @Override
    public String setPagerTitle() {
        return mTitle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one pickImageFromGallery uses; only an OK result that carries data
        // reaches the upload.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 0:
                if (Helper.isNull(data)) return;
                Uri headerFileUri = data.getData();
                // The content URI is resolved to a file path, and the progress dialog stays open
                // until the upload response or error arrives.
                String path = PhotoMetadataUtils.getPhotoPathFromContentUri(EvrelioApplication.getInstance(), headerFileUri);
                showProgressDialog();
                EvrelioHelper.requestUploadFile(1, new File(path) , EvrelioRechargeWebFragment.this);
                break;
        }
    }

    private void obtainParams() {
        Bundle bundle = getArguments();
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

    private void buildWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        //H5本地存储功能
        settings.setDomStorageEnabled(true);
        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);

        // 禁止 file 协议页面中的 js 跨源访问
        methodInvoke(settings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
        methodInvoke(settings, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});

        // Below API 18 the plugin setters are also called by reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            methodInvoke(settings, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
            methodInvoke(settings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        }
        mWebView.setWebViewClient(new CommonWebViewClient());
        mWebView.setWebChromeClient(new CommonWebChromeClient());

        //JS与Android交互
        mWebView.addJavascriptInterface(new JsCallback(), "local_obj");
    }

    /**
     * When loaded as a URL, reads the value of the page element navgationItemUrl and passes it to
     * the bridge's onJSCallback.
     */
    public static final String JS_GET_EXCHANGE_ACTIVITY_INFO = "javascript:window.local_obj.onJSCallback(document.getElementById('navgationItemUrl').value);";
    public class JsCallback implements JsInterface{

        @Override
        @JavascriptInterface
        public void onJSCallback(String data) {
            if (Helper.isNotEmpty(data) && (data.startsWith("http://") || data.startsWith("https://"))) {
                Message msg = new Message();
                msg.obj = data;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the fragment. Each message shows the right title icon and replaces its click listener, so
     * the most recent URL is the one opened.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    final String data = (String) msg.obj;
                    ImageView imvTitleQuestion = findView(R.id.evrelio_imv_pager_right);
                    imvTitleQuestion.setVisibility(View.VISIBLE);
                    imvTitleQuestion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            start(EvrelioWebFragment.newInstance("", data));
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    class CommonWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("捕获链接", "shouldOverrideUrlLoading: " + url);
            // Command URLs are consumed here; all others are reloaded with the header so it
            // travels with in-page navigation too, and returning true stops the WebView from
            // loading them a second time without it.
            if (handlerUrl(url)) return true;
            view.loadUrl(url, getWebHeader());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.requestFocus();
            // A failed load is detected by the page title rather than by a status code.
            if (isWebViewTitleFindErrorPager(view)) {
                showError();
            } else {
                mBevContentView. showContent();
            }

            // Only an empty string matches; a null title is left as it is.
            if ("".equals(mTitle)) { //如果没有，就拿网页自带的标题
                mTitle = view.getTitle();
                TextView txvTitle = findView(R.id.evrelio_txv_pager_title);
                txvTitle.setText(mTitle);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showError();
        }
    }

    /**
     * Shows the error view when a network is available and the empty view when offline.
     */
    private void showError() {
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            mBevContentView. showError();
        } else {
            mBevContentView.showEmpty();
        }
    }

    /**
     * Returns true whenever the decoded URL has a client parameter after ? or &, even for unknown
     * values, so such URLs never load in the WebView. (?s) lets the pattern match across line
     * breaks. Example: page?client=copy&copyvalue=abc copies abc.
     */
    private boolean handlerUrl(String url) {
        //帐号信息修改/重置密码/绑定手机号/网页push/复制uuid用到

        String handleUrl = Uri.decode(url);
        // 只有带 client 参数的链接才是 SDK 指令
        if (handleUrl.matches("(?s).*[?&]client=.*")) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(handleUrl);
            String client = urlQuerySanitizer.getValue("client");
            if ("changenickname".equals(client)) {
                Uri uri = Uri.parse(url);
                // The nickname is read from the raw URL through Uri, which decodes the value
                // itself, while the other values come from the decoded string.
                String nickname = uri.getQueryParameter("NickName");
                UserInfoHelper.getInstance().updateNickname(nickname);
            } else if ("modifypassword".equals(client)) {
                start(EvrelioChangePasswdFragment.newInstance());
            } else if ("bindphone".equals(client)) {
                // bindphone is recognised but needs no action here
            } else if ("modifyphone".equals(client)) {
                start(EvrelioUnbindMobileFragment.newInstance());
            } else if ("push".equals(client)) {
                // The whole URL, client parameter included, is opened in a new web fragment.
                start(EvrelioWebFragment.newInstance("", url));
            } else if ("copy".equals(client)) {
                String copyValue = urlQuerySanitizer.getValue("copyvalue");
                android.content.ClipboardManager myClipboard = (android.content.ClipboardManager) EvrelioApplication.getInstance()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", copyValue);
                myClipboard.setPrimaryClip(myClip);
                showShortToast(getString(R.string.evrelio_toast_copy_success));
            } else if ("login".equals(client)) {
                // Switches to the login flow and closes this screen.
                SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
                finish();
            }else if ("uploadfile".equals(client)) {
				// Only callbacks made of letters, digits, underscore, $ and dots open the picker,
				// because the name is later placed directly into a javascript: URL; any other
				// value opens nothing but is still stored.
				mCallBackJS = urlQuerySanitizer.getValue("callback");
                // 回调名会拼进 javascript: 链接, 只接受函数名
                if (String.valueOf(mCallBackJS).matches("[\\w$.]+")) {
                    slectUploadImage();
                }
            } else if ( "refresh".equals(client) ) {
                mWebView.reload();
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a one-entry bottom menu; the dialog is dismissed before the picker starts.
     */
    private void slectUploadImage() {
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
     * 从系统相册中选择图片获取文件路径
     */
    private void pickImageFromGallery() {
        // On API 19 and above ACTION_OPEN_DOCUMENT is used, otherwise ACTION_GET_CONTENT;
        // CATEGORY_OPENABLE limits results to streams that can be opened. With no picker installed
        // the exception is only printed, and no progress dialog has been shown yet.
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取头部信息
     */
    private HashMap<String, String> getWebHeader() {
        // A new map is built on each call, holding one DeviceInfo header.
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("DeviceInfo", ParamsHelper.getHttpHeader());

        return headerMap;
    }

    /**
     * Looks up a public method by name and exact parameter types and invokes it; any exception is
     * printed and swallowed, and null is always returned.
     */
    private static final Object methodInvoke(Object obj, String method, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method m = obj.getClass().getMethod(method, parameterTypes);
            m.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns false once the activity is gone, true for a null view, and true when the title
     * equals either of the two fixed error-page titles.
     */
    private boolean isWebViewTitleFindErrorPager(WebView view) {
        final Activity activity = mActivity;
        if (Helper.isNull(activity)) return false;

        if (Helper.isNull(view)) return true;
        if ("\u627e\u4e0d\u5230\u7f51\u9875".equals(view.getTitle()) ||
                "Webpage not available".equals(view.getTitle())) {
            return true;
        }
        return false;
    }

    /**
     * Alerts use the default handling.
     */
    class CommonWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Skipped once destoryWebView has set mWebView to null; reflection failures are only logged.
     */
    private void resumeWebView() {//通过反射调用WebView的onResume
        if (Helper.isNull(mWebView)) return;
        try {
            Method onResume = mWebView.getClass().getMethod("onResume");
            onResume.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            DebugLog.e(e.toString());
        }
    }

    /**
     * Same rules as resumeWebView, calling the WebView's onPause.
     */
    private void pauseWebView() {
        if (Helper.isNull(mWebView)) return;
        try {
            Method onPause = mWebView.getClass().getMethod("onPause");
            onPause.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            DebugLog.e(e.toString());
        }
    }

    private void destoryWebView() {
        if (Helper.isNull(mWebView)) return;
        // The view is detached from its parent before destroy, and the field is cleared so later
        // pause or resume calls do nothing.
        ViewParent parent = mWebView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(mWebView);
        }
        mWebView.destroy();
        mWebView = null;
    }
}
