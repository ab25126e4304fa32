/*
 * Acts as the single entry point a game uses to drive the SDK. It holds channel, role and app
 * settings on one shared instance and opens the SDK screens. It reports every asynchronous result
 * as a broadcast whose action is the package name plus a fixed suffix. registerReceiver ties each
 * action to one AppFameProcessReceiver and its OnProcessListener, and the receivers live in a
 * static map. initEvrelio clears old receivers, registers the message fan-out, reads
 * META-INF/AppConfig, reports launch and checks the version. The version check then ends in an
 * init result code (1, 2, 3, 4 or 5), sent directly or after a dialog or the notice screen closes.
 */
package com.evrelio.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.helper.ResponseListener;
import com.tandy.android.fw2.utils.AppHelper;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.NetworkHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioGameArea;
import com.evrelio.android.sdk.data.EvrelioLogout;
import com.evrelio.android.sdk.data.EvrelioPushStartDevice;
import com.evrelio.android.sdk.data.EvrelioVersionUpdate;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.GameOrderInfo;
import com.evrelio.android.sdk.entity.MenuEntity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.entity.UserInfoEntity;
import com.evrelio.android.sdk.entity.UserRegisterEntity;
import com.evrelio.android.sdk.entity.VersionEntity;
import com.evrelio.android.sdk.entity.VersionUpdateEntity;
import com.evrelio.android.sdk.floatmenu.FloatMenuManager;
import com.evrelio.android.sdk.helper.ActivityHelper;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.listener.OnProcessListener;
import com.evrelio.android.sdk.receiver.AppFameProcessReceiver;
import com.evrelio.android.sdk.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主要作用:提供SDK使用的主要接口
 *
 */
public class Evrelio {

    /**
     * @开发者
     */
    private String mPID = "";
    /**
     * @渠道ID
     */
    private String mCHID = "0";
    /**
     * @游戏包版本编码
     */
    private String mGameVerNo = "1";
    /**
     * @游戏版本序号
     */
    private long mGameVer = 0;
    /**
     * @游戏角色编号
     */
    private String mRoleCode = "0";
    /**
     * @游戏角色名称
     */
    private String mRoleName = "0";
    /**
     * @游戏角色所在区服名称
     */
    private String mAreaName = "";
    /**
     * @游戏角色所在区服编码
     */
    private String mAreaCode = "";
    /**
     * @游戏游戏推广号
     */
    private String mPromoteID = "";
    /**
     * @游戏标识
     */
    private String mAppKey = "";
    /**
     * @签名ID
     */
    private String mSignId = "";
    /**
     * @微信AppId
     */
    private String mWechatAppId;
    /**
     * @游戏包Code
     */
    private String mAppVer;
    /**
     * @游戏包版本
     */
    private String mAppVerNo;
    /**
     * @Activity对象
     */
    private Activity mActivity;
    /**
     * @init打开的公告关闭时是否发送初始化完成事件
     */
    private boolean mSendInitOnNoticeClose;

    /**
     * @return 游戏包Code
     */
    public String getAppVer() {
        return mAppVer;
    }

    /**
     * @param appVer 游戏包Code
     */
    public void setAppVer(String appVer) {
        this.mAppVer = appVer;
    }

    /**
     * @return 游戏包版本
     */
    public String getAppVerNo() {
        return mAppVerNo;
    }

    /**
     * @param appVerNo 游戏包版本
     */
    public void setAppVerNo(String appVerNo) {
        this.mAppVerNo = appVerNo;
    }

    /**
     * @方向
     */
    private int mScreenOrientation = 0;
    /**
     * @包名信息
     */
    private String mPackageName;

    /**
     * @读取流的缓冲区大小
     */
    static final int BUFFER_SIZE = 4096;

    //--------------方法开始-----------------

    /**
     * @获取操作单例
     * @return
     */
    private static Evrelio sInstance;
    /**
     * Creates the object on the first call and returns that same object afterwards, so every
     * caller reads and writes the same role, channel and activity fields.
     */
    public static Evrelio getInstance() {
        if (null == sInstance) {
            sInstance = new Evrelio();
        }
        return sInstance;
    }

    /**
     * @获取签名Id
     * @return
     */
    public String getSignId() {
        return mSignId;
    }

    /**
     * @获取商户微信AppId
     * @return
     */
    public String getWechatAppId() {
        return mWechatAppId;
    }

    /**
     * @设置商户微信AppId
     * @param wechatAppId
     */
    public void setWechatAppId(String wechatAppId) {
        this.mWechatAppId = wechatAppId;
    }

    /**
     * @param signId 签名ID
     */
    public void setSignId(String signId) {
        this.mSignId = signId;
    }

    /**
     * @param pid 开发者ID
     */
    public void setPID(String pid) {
        this.mPID = pid;
    }

    /**
     * @return 开发者ID
     */
    public String getPID() {
        // When the field is empty, the value comes from the manifest meta-data key UMGAME_PID.
        // String.valueOf turns whatever object the lookup returns into text, and the result is
        // cached, so the lookup runs again only while the field is still empty.
        if (Helper.isEmpty(mPID)) {
            mPID = String.valueOf(AppHelper.getMetaData(EvrelioApplication.getInstance(), "UMGAME_PID"));
        }
        return mPID;
    }

    /**
     * @return 渠道ID
     */
    public String getCHID() {
        return mCHID;
    }

    /**
     * @param CHID 渠道ID
     */
    public void setCHID(String CHID) {
        this.mCHID = CHID;
    }

    /**
     * @return 游戏角色编号
     */
    public String getRoleCode() {
        return mRoleCode;
    }

    /**
     * @param roleCode 游戏角色编号
     */
    public void setRoleCode(String roleCode) {
        this.mRoleCode = roleCode;
    }

    /**
     * @return 游戏角色名称
     */
    public String getRoleName() {
        return mRoleName;
    }

    /**
     * @param roleName 游戏角色名称
     */
    public void setRoleName(String roleName) {
        this.mRoleName = roleName;
    }

    /**
     * @return 游戏角色区服名称
     */
    public String getAreaName() {
        return mAreaName;
    }

    /**
     * @param areaName 游戏角色区服名称
     */
    public void setAreaName(String areaName) {
        this.mAreaName = areaName;
    }

    /**
     * @return 游戏角色区服编码
     */
    public String getAreaCode() {
        return mAreaCode;
    }

    /**
     * @param areaCode 游戏角色区服编码
     */
    public void setAreaCode(String areaCode) {
        this.mAreaCode = areaCode;
    }

    /**
     * @return 游戏推广号
     */
    public String getPromoteID() {
        return mPromoteID;
    }

    /**
     * @param promoteID 游戏推广号
     */
    public void setPromoteID(String promoteID) {
        this.mPromoteID = promoteID;
    }


    /**
     * @return 游戏标识
     */
    public String getAppKey() {
        if (Helper.isEmpty(mAppKey)) {
            // Same lazy lookup as getPID, but the meta-data value is cast to String rather than
            // converted.
            mAppKey = (String) AppHelper.getMetaData(EvrelioApplication.getInstance(), "UMGAME_APP_KEY");
        }
        return mAppKey;
    }


    /**
     * @param appKey 游戏标识
     */
    public void setAppKey(String appKey) {
        this.mAppKey = appKey;
    }

    /**
     * 获取游戏版本编码
     * @return
     */
    public String getmGameVerNo() {
        return mGameVerNo;
    }

    /**
     * 设置游戏版本编码
     * @param mGameVerNo
     */
    public void setmGameVerNo(String mGameVerNo) {
        this.mGameVerNo = mGameVerNo;
    }

    /**
     * 获取游戏版本
     * @return
     */
    public long getmGameVer() {
        return mGameVer;
    }

    /**
     * 设置游戏版本
     * @param gameVer
     */
    public void setmGameVer(long gameVer) {
        this.mGameVer = gameVer;
    }

    /**
     * 获取包名
     * @return
     */
    public String getPackageName() {
        // This uses the application context, so EvrelioApplication.initContext must already have
        // run. Every action name in this class is built from this package name.
        return EvrelioApplication.getInstance().getPackageName();
    }
    /**
     * @return 用户编号
     */
    public long getUserId() {
        // Reads the id that saveLoginInfo writes; clearLoginInfo sets it back to 0.
        return PreferencesHelper.getInstance().getLong("USER_ID");
    }

    /**
     * @return 登录凭证
     */
    public String getUserToken() {
        // Reads the token stored by saveLoginInfo; after clearLoginInfo this is the empty string.
        return PreferencesHelper.getInstance().getString("USER_TOKEN");
    }

    /**
     * @return 用户信息
     */
    public UserInfoEntity getUserInfo() {
        return UserInfoHelper.getInstance().getUserInfo();
    }

    /**
     * @return 当前Activity
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * @设置当前Activity
     */
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * @InputStram转换为String
     * @param in
     * @return
     * @throws Exception
     */
    private String inputStreamTOString(InputStream in) throws Exception {
        // Collects the whole stream in memory, BUFFER_SIZE bytes at a time; for example, 10000
        // bytes arrive as reads of 4096, 4096 and 1808, and the loop ends when read returns -1.
        // The stream is not closed here, so the caller must close it.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;

        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
            //流转换
            outStream.write(data, 0, count);
        }
        data = null;

        //指定编码
        return new String(outStream.toByteArray(), "ISO-8859-1");
    }

    /**
     * @初始化APP配置信息
     */
    private void initAppConfig() {
        //初始化渠道信息
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("META-INF/AppConfig");
        // The config is a classpath resource read as one JSON object. Whether the resource is
        // missing or reading and parsing fail, the same defaults are set: "0" for the four ids and
        // "1.0" for AppVerNo.
        if (Helper.isNotNull(inputStream)) {
            // try-with-resources closes the stream when the block exits, whether parsing succeeds
            // or throws.
            try (InputStream configStream = inputStream) {
                //指定编码
                String content = inputStreamTOString(inputStream);
                JSONObject jsonObject = new JSONObject(content);
                // optLong gives 0 for a missing or non-numeric key, so {"CHID":12} yields CHID
                // "12" and SignID, PromoteID and AppVer "0", without reaching the catch block.
                long CHID = jsonObject.optLong("CHID");
                long SignID = jsonObject.optLong("SignID");
                long PromoteID = jsonObject.optLong("PromoteID");
                long AppVer = jsonObject.optLong("AppVer");
                // optString gives "" for a missing key, so a config without AppVerNo stores an
                // empty string, not the "1.0" fallback.
                String AppVerNo = jsonObject.optString("AppVerNo");

                // All five setters run only after every value has been read, so a parse error
                // leaves none of them half applied before the catch block resets them.
                setCHID(String.valueOf(CHID));
                setSignId(String.valueOf(SignID));
                setPromoteID(String.valueOf(PromoteID));
                setAppVer(String.valueOf(AppVer));
                setAppVerNo(AppVerNo);
            } catch (Exception e) {
                e.printStackTrace();//获取渠道错误

                setCHID("0");
                setSignId("0");
                setPromoteID("0");
                setAppVer("0");
                setAppVerNo("1.0");
            }
        } else {
            //获取渠道错误
            setCHID("0");
            setSignId("0");
            setPromoteID("0");
            setAppVer("0");
            setAppVerNo("1.0");
        }
    }

    /**
     * @param screenOrientation 当前屏幕方向
     */
    public void setScreenOrientation(int screenOrientation) {
        this.mScreenOrientation = screenOrientation;
    }

    /**
     * @return 当前屏幕方向
     */
    public int getScreenOrientation() {
        return mScreenOrientation;
    }


    /**
     * @初始化SDK
     * @param activity      当前Activity
     * @param listener      初始化结果的监听器
     */
    public void initEvrelio(Activity activity, OnProcessListener listener) {
        //设置当前Activity
        setActivity(activity);

        //清除所有监听器
        clearCallbackAndListener();

        //注册消息回调
        registerMessageReceiver();

        //初始化App配置信息
        initAppConfig();

        //发送启动信息
        sendLanuchInfo();

        //检测版本更新
        checkUpdateVersion(activity, listener);
    }

    /**
     * @param ctx           上下文
     * @param listener      初始化结果的监听器
     * @描述：检查版本更新信息
     */
    private void checkUpdateVersion(final Context ctx, final OnProcessListener listener) {
        // The init listener is bound to this action, and every init outcome below is broadcast on
        // it. registerReceiver ignores an action that is already registered, so a new listener
        // takes effect only because initEvrelio clears the old receivers first.
        final String action = getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX");
        registerReceiver(action, listener);
        //判断网络连通性
        if (EvrelioHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            //提交请求
            new DataRequestCreator().setRequestApi(new EvrelioVersionUpdate()).setResponseListener(new ResponseListener() {

                @Override
                public boolean onResponseError(int gact, String resp, VolleyError error, Object... args) {
                    // A failed request reports code 5 to the init listener, with the toast text
                    // under KEY_ERROR_MESSAGE.
                    sendInitErrorMessge(EvrelioApplication.getInstance(), ctx.getString(R.string.evrelio_toast_network_request_error));
                    return false;
                }

                @SuppressWarnings("unchecked")
                @Override
                public boolean onResponseSuccess(int gact, String resp, Object... args) {
                    // The server reply is parsed as BaseEntity<VersionUpdateEntity>, and a
                    // resultCode of "0" means success.
                    BaseEntity<VersionUpdateEntity> baseEntity = JsonHelper.fromJson(resp, new TypeToken<BaseEntity<VersionUpdateEntity>>() {
                    }.getType());
                    String resultCode = baseEntity.getResultCode();//返回码
                    String resultMessage = baseEntity.getResultMessage();//返回描述
                    if ("0".equals(resultCode)) {
                        VersionUpdateEntity versionUpdateEntity = baseEntity.getData();//返回内容
                        if (Helper.isNotNull(versionUpdateEntity)) {
                            //获取游戏公告链接及用户中心链接
                            String noticeUrl = versionUpdateEntity.getNoticeUrl();
                            String userCenterUrl = versionUpdateEntity.getUserCenterUrl();
                            long verUdate = versionUpdateEntity.getVerUdate();//版本更新时间
                            //保存游戏公告链接及用户中心链接
                            PreferencesHelper.getInstance().putString("NOTICE_URL", noticeUrl);
                            PreferencesHelper.getInstance().putString("USER_CENTER_URL", userCenterUrl);

                            VersionEntity versionEntity = versionUpdateEntity.getVersion();
                            if (Helper.isNotNull(versionEntity)) {
                                // Forceupdate 0 shows the optional-update dialog and also runs the
                                // menu and notice check with isSendMessage false, so completion
                                // comes from the dialog buttons. Forceupdate 1 shows only the
                                // forced dialog and skips the menu and notice check.
                                int forceUpdate = versionEntity.getForceupdate();//是否强制更新(1-强制,0-不强制)
                                String title = versionEntity.getTitle();//更新标题
                                String content = versionEntity.getContent();//更新内容
                                String downloadUrl = versionEntity.getUrl();//更新地址
                                if (forceUpdate == 0) {//非强制更新
                                    recommendUpdateVersionHandler(title, content, downloadUrl, ctx, verUdate);
                                    checkMenuUpdate(ctx, versionUpdateEntity, false);
                                } else if (forceUpdate == 1) {//强制更新
                                    forceUpdateVersionHandler(title, content, downloadUrl, ctx);
                                }
                            } else {
                                // With no version data there is no dialog, so checkMenuUpdate is
                                // told to send completion itself, either at once or when the
                                // notice screen closes.
                                checkMenuUpdate(ctx, versionUpdateEntity, true);
                            }

                        }
                    } else {
                        //初始化错误
                        sendInitErrorMessge(ctx, resultMessage);
                    }
                    return false;
                }
            }).commit();
        } else {
            // Without network no request is made, and the init listener gets code 1 with the
            // message.
            sendInitNetworkErrorMessge(EvrelioApplication.getInstance(), ctx.getString(R.string.evrelio_toast_network_cannot_connect));
        }
    }

    /**
     * @param ctx
     * @param versionUpdateEntity
     * @param isSendMessage 公告无更新时是否发送初始化完成事件
     * @检查菜单更新
     */
    private void checkMenuUpdate(final Context ctx, VersionUpdateEntity versionUpdateEntity, boolean isSendMessage) {
        // The stored and server timestamps are only compared for inequality, so any change, even a
        // smaller value, replaces the menus. For example, stored 0 on a fresh install and server 5
        // triggers a save; both 5 skips it.
        long oldMenuUdate = PreferencesHelper.getInstance().getLong("MEMU_UPDATE", 0);
        long newMenuUdate = versionUpdateEntity.getMenuUdate();
        if (oldMenuUdate != newMenuUdate) {
            //菜单有更新
            ArrayList<MenuEntity> menuList = versionUpdateEntity.getMenus();
            // saveMenuInfo sorts this list in place before storing it.
            saveMenuInfo(menuList, versionUpdateEntity.getMenuUdate());
        }

        //公告检测
        long oldNoticeUdate = PreferencesHelper.getInstance().getLong("NOTICE_UPDATE", 0);
        long newNoticeUdate = versionUpdateEntity.getNoticeUdate();
        // When the notice timestamp changes, the new value is stored before the notice screen
        // opens, so that notice opens only once. Completion is then sent when that screen closes.
        if (newNoticeUdate != oldNoticeUdate) {
            PreferencesHelper.getInstance().putLong("NOTICE_UPDATE", newNoticeUdate);
            // The flag is set before the notice screen opens, so onNoticeClosed already sees it
            // when that screen closes.
            mSendInitOnNoticeClose = isSendMessage;
            SwitchHelper.switchToNotice(ctx);
        } else if (isSendMessage) {
            //初始化成功后发送事件
            sendInitCompleteMessge(ctx);
        }
    }

    /**
     * @描述：发送启动信息
     */
    private void sendLanuchInfo() {
        //判断网络连通性
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            //提交请求
            new DataRequestCreator().setRequestApi(new EvrelioPushStartDevice()).setResponseListener(new ResponseListener() {
                // Both callbacks ignore the response, so the launch report never affects the init
                // result or any listener.
                @Override
                public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
                    return false;
                }
                @Override
                public boolean onResponseSuccess(int gact, String response, Object... extras) {
                    return false;
                }
            }).commit();
        }
    }

    /**
     * @登录
     * @param loginListener 登录的监听器
     */
    public void login(OnProcessListener loginListener) {
        // Binds the login listener to the login action. Later codes on it, such as 6 from
        // sendLoginSuccess, reach this listener only while its receiver stays registered.
        String action = getPackageName().concat("_EVRELIO_ACTION_LOGIN");
        registerReceiver(action, loginListener);

        //如果登录过，退出前未清除自动登录信息，则登录时静默登录
        long userId = PreferencesHelper.getInstance().getLong("USER_ID");
        String autoCode = PreferencesHelper.getInstance().getString("AUTO_CODE");
        // 判断自动登录是否设置
        boolean isAutoLogin = false;
        // Silent login needs the saved USER_ID to match a stored user entry whose auto-login flag
        // is set; the loop stops at the first match.
        ArrayList<SdcardUserEntity> entityList = SdcardUserHelper.getInstance().getUserListOrderForUpdateTime();
        if (Helper.isNotEmpty(entityList)) {
            for (SdcardUserEntity entity : entityList) {
                if (userId == entity.getUserId() && entity.isAutoLogin()) {
                    isAutoLogin = true;
                    break;
                }
            }
        }
        // With auto login set but no network, the manual login screen opens, and no error code is
        // sent to the listener on that path.
        if (isAutoLogin && Helper.isNotEmpty(userId) && Helper.isNotEmpty(autoCode)) {
            //判断网络连通性
            if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
                SwitchHelper.switchToLoginAuto(EvrelioApplication.getInstance());
            } else {
                //网络不可用时进入登录界面
                SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
            }
        } else {
            // On this path the manual login screen opens. The login listener first receives code 1
            // only when there is no network.
            if (!NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
                sendNetworkErrorMessge(EvrelioApplication.getInstance(), getPackageName().concat("_EVRELIO_ACTION_LOGIN"));
            }
            SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
        }
    }

    /**
     * @param userRegisterEntity 用户登录信息
     * @保存游戏用户信息
     */
    public void saveLoginInfo(UserRegisterEntity userRegisterEntity) {//用户登录信息、UserID、AutoCode
        // A null entity returns without touching the stored values, so the previous login stays in
        // place.
        if (Helper.isNull(userRegisterEntity)) {
            return;
        }
        // These three values go under the same keys that login, getUserId and getUserToken read.
        long userId = userRegisterEntity.getUserID();
        String autoCode = userRegisterEntity.getAutoCode();
        String userToken = userRegisterEntity.getUserToken();
        PreferencesHelper.getInstance().putLong("USER_ID", userId);
        PreferencesHelper.getInstance().putString("AUTO_CODE", autoCode);
        PreferencesHelper.getInstance().putString("USER_TOKEN", userToken);
    }

    /**
     * @清除保存的登录信息.UserID、AutoCode、UserToken
     */
    public void clearLoginInfo() {
        // Resets the same three keys, so a later login finds an empty AUTO_CODE and getUserToken
        // returns "".
        PreferencesHelper.getInstance().putLong("USER_ID", 0);
        PreferencesHelper.getInstance().putString("AUTO_CODE", "");
        PreferencesHelper.getInstance().putString("USER_TOKEN", "");
    }

    // 保存菜单信息
    private void saveMenuInfo(ArrayList<MenuEntity> menuList, long lastupdate) {
        // Menus are sorted by sortIndex before they are serialized, so the stored string is
        // already in display order. The MEMU_UPDATE timestamp is written after the content, using
        // the key spelled as checkMenuUpdate reads it.
        Collections.sort(menuList, new SortBySeq());
        String content = EvrelioHelper.listToString(menuList);
        PreferencesHelper.getInstance().putString("MAIN_MENU_INFO", content);
        PreferencesHelper.getInstance().putLong("MEMU_UPDATE", lastupdate);
    }

    // 序号从小到大排序
    class SortBySeq implements Comparator<MenuEntity> {
        @Override
        public int compare(MenuEntity lhs, MenuEntity rhs) {
            int lSeq = lhs.getSortIndex();
            int rSeq = rhs.getSortIndex();
            // Equal indices compare as 0, so such entries keep their order.
            return Integer.compare(lSeq, rSeq);
        }
    }

    /**
     * @param title     标题
     * @param content   内容
     * @param updateUrl 链接地址
     * @param ctx       上下文
     * @强制更新处理
     */
    private void forceUpdateVersionHandler(String title, String content, final String updateUrl, final Context ctx) {
        // The single button starts the download through executeUpdateVersion. That sends code 4,
        // or code 3 without an SD card, and code 2 is never sent on the forced path.
        ActivityHelper.showAlertDialog(ctx, 0, title, content, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeUpdateVersion(updateUrl, ctx, 4);//4-强制更新
            }
        });
    }

    /**
     * @描述：推荐更新处理.new\cancel
     * @param title     标题
     * @param content   内容
     * @param updateUrl 链接地址
     * @param ctx       上下文
     */
    private void recommendUpdateVersionHandler(String title, String content, final String updateUrl, final Context ctx, final long verUdate) {
        // Both buttons dismiss the dialog and store verUdate under VER_UPDATE. OK starts the
        // download with code 2, or code 3 without an SD card; Cancel sends code 2 directly, so in
        // most cases the listener gets code 2.
        ActivityHelper.showAlertDialog(ctx, 0, title, content, false, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PreferencesHelper.getInstance().putLong("VER_UPDATE", verUdate);
                executeUpdateVersion(updateUrl, ctx, 2);//2-非强制更新
            }
        }, android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PreferencesHelper.getInstance().putLong("VER_UPDATE", verUdate);
                //初始化成功后发送事件
                sendInitCompleteMessge(ctx);
            }
        });
    }

    /**
     * @execute update version
     *
     * @param updateUrl
     *            update download link address
     * @param ctx
     *            context
     * @param code
     *            update type code
     *
     * @return void
     */
    private void executeUpdateVersion(final String updateUrl, final Context ctx, final int code) {
        // Without an SD card, nothing is downloaded and code 3 is sent. Otherwise the given code
        // is broadcast at once on the calling thread, while a background thread waits about one
        // second before handing the link to downApkWithBrowse. The listener therefore hears the
        // code before the download starts.
        if (FileUtils.hasSDCard()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short, and the download still starts.
                        e.printStackTrace();
                    }
                    EvrelioHelper.downApkWithBrowse(updateUrl, ctx);
                }
            }.start();
            //发送更新类型
            EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX"), code, ctx);
        } else {
            EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX"), 3, ctx);
        }
    }

    /**
     * @param ctx
     * @param msg
     * @描述：发送初始化错误信息
     */
    private void sendInitErrorMessge(Context ctx, String msg) {
        // Code 5 carries the message under KEY_ERROR_MESSAGE, the same key that the network-error
        // variant uses.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ERROR_MESSAGE", msg);
        EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX"), 5, ctx, bundle);
    }

    /**
     * @param ctx
     * @param msg
     * @描述：发送初始化网络错误信息
     */
    private void sendInitNetworkErrorMessge(Context ctx, String msg) {
        // Same bundle layout as sendInitErrorMessge, but with code 1.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ERROR_MESSAGE", msg);
        EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX"), 1, ctx, bundle);
    }

    /**
     * @param ctx
     * @param action
     * @发送一般错误信息
     */
    public void sendErrorMessage(Context ctx, String action) {
        // Public, and it takes any action, so SDK screens can report code 5 to whichever listener
        // is bound to that action; no bundle is attached.
        EvrelioHelper.sendBroadcast(action, 5, ctx);
    }

    /**
     * @param ctx
     * @param action
     * @发送网络错误信息
     */
    private void sendNetworkErrorMessge(Context ctx, String action) {
        // Code 1 with no message bundle; login uses it to warn before the manual login screen
        // opens.
        EvrelioHelper.sendBroadcast(action, 1, ctx);
    }

    /**
     * @登录成功调用的方法（登入成功前检测）
     */
    public void sendLoginSuccess() {
        // Code 6 goes to the login action, so it reaches the listener that login registered, if
        // that receiver has not been cleared.
        EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_LOGIN"), 6, EvrelioApplication.getInstance());
    }

    /**
     * @param ctx
     * @描述：init打开的公告页关闭时发送一次初始化完成事件
     */
    public void onNoticeClosed(Context ctx) {
        // The flag is cleared before sending, so however many times this runs, completion is sent
        // at most once for each notice opened by checkMenuUpdate.
        if (mSendInitOnNoticeClose) {
            mSendInitOnNoticeClose = false;
            sendInitCompleteMessge(ctx);
        }
    }

    /**
     * @param ctx
     * @描述：发送初始化完成事件
     */
    private void sendInitCompleteMessge(Context ctx) {
        EvrelioHelper.sendBroadcast(getPackageName().concat("_EVRELIO_ACTION_INIT_POSTFIX"), 2, ctx);
    }

    /**
     * The fan-out listener registered for the message action; finishProcess passes each broadcast
     * on to every entry in mMessageCallbackList.
     */
    private OnProcessListener mMessageListener;

    /**
     * @清理回调和接收器
     */
    private void clearCallbackAndListener() {
        // Callbacks are emptied first and then every receiver is unregistered. Clearing the map
        // afterwards lets registerReceiver register fresh receivers for the same actions.
        if (Helper.isNotEmpty(mMessageCallbackList)) {//清理所有消息呼叫
            mMessageCallbackList.clear();
        }
        if (Helper.isNotEmpty(mListenerList)) {//清理所有过程呼叫
            Iterator<Map.Entry<String, AppFameProcessReceiver>> ite = mListenerList.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, AppFameProcessReceiver> entry = ite.next();
                AppFameProcessReceiver item = entry.getValue();
                if (null != item) {
                    // Every receiver, including the message receiver, is unregistered. After this
                    // or finish(), no SDK broadcast reaches the game until initEvrelio runs again.
                    EvrelioApplication.getInstance().unregisterReceiver(item);
                }
            }
            mListenerList.clear();
        }
    }

    /**
     * @描述：消息接收器注册
     */
    private void registerMessageReceiver() {
        // Forwards each message broadcast to the callbacks in the order they were added, skipping
        // null entries, and passes the same code and bundle to each.
        mMessageListener = new OnProcessListener() {
            @Override
            public void finishProcess(int requestCode, Bundle bundle) {
                if (Helper.isNotEmpty(mMessageCallbackList)) {
                    for (int i = 0; i < mMessageCallbackList.size(); i++) {
                        OnProcessListener itemProcess = mMessageCallbackList.get(i);
                        if (null != itemProcess) {
                            itemProcess.finishProcess(requestCode, bundle);
                        }
                    }
                }
            }
        };
        //消息接收器
        registerReceiver(getPackageName().concat("_EVRELIO_ACTION_MESSAGE_POSTFIX"), mMessageListener);
    }

    /**
     * @保存广播data
     */
    private static HashMap<String, AppFameProcessReceiver> mListenerList = new HashMap<>();

    /**
     * @param action 消息标识
     * @param listener 处理监听
     * @描述：广播接收器
     */
    private void registerReceiver(String action, OnProcessListener listener) {
        // The map holds one receiver per action. A second call with the same action keeps the
        // first listener, so login(A) followed by login(B) notifies only A until the receivers are
        // cleared.
        if (!mListenerList.containsKey(action)) {
            AppFameProcessReceiver receiver = new AppFameProcessReceiver(action, listener);
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            // From API 33 the RECEIVER_NOT_EXPORTED flag registers the receiver so that broadcasts
            // from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EvrelioApplication.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                EvrelioApplication.getInstance().registerReceiver(receiver, filter);
            }
            mListenerList.put(action, receiver);
        }
    }

    /**
     * @用户退出。如果需要退出当前用户，则需要调用该接口(该接口调用后，自动弹回登录界面)
     * @param logoutListener 退出的监听器
     */
    public void logout(final OnProcessListener logoutListener) {
        //退出处理
        final String action = getPackageName().concat("_EVRELIO_ACTION_LOGOUT");
        //接收发送过程数据
        registerReceiver(action, logoutListener);
        //判断网络连通性
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            //提交请求
            new DataRequestCreator().setRequestApi(new EvrelioLogout()).setResponseListener(new ResponseListener() {
                // Both callbacks run doLogout, so local data is cleared whether or not the server
                // accepts the logout.
                @Override
                public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
                    doLogout(action);//不管服务器成功失败，均清除本地信息
                    return false;
                }

                @Override
                public boolean onResponseSuccess(int gact, String response, Object... extras) {
                    doLogout(action);
                    return false;
                }
            }).commit();

        } else {
            // With no network, the server call is skipped and the local logout runs at once.
            doLogout(action);
        }
    }

    /**
     * @释放所有回调和接收器
     */
    public void finish() {
        //清理回调和接收器
        clearCallbackAndListener();
    }

    /**
     * @上报游戏区服信息
     * @param roleLevel 等级
     * @param responseListener 上报数据的回调
     */
    public void pushGameArea(String roleLevel, ResponseListener responseListener) {
        //提交请求
        new DataRequestCreator().setRequestApi(new EvrelioGameArea(roleLevel)).setResponseListener(responseListener).commit();
    }

    /**
     * @注销处理(登出处理)
     * @param action
     */
    private void doLogout(String action) {
        //隐藏浮标，不管服务器成功失败，均清除用户信息
        FloatMenuManager.getInstance().destroy();
        // This runs after the floating menu is destroyed, so the float view is gone before stored
        // credentials and user info are cleared. Code 7 is then broadcast, and only after that
        // does the login screen open.
        clearLoginInfo();
        //清除用户信息
        UserInfoHelper.getInstance().clearUserInfo();
        //发送退出完成事件
        EvrelioHelper.sendBroadcast(action, 7, EvrelioApplication.getInstance());
        SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
    }

    /**
     * @消息回调列表
     */
    private static ArrayList<OnProcessListener> mMessageCallbackList = new ArrayList<>();

    /**
     * @声明公共方法
     * @获取消息回调
     * @param mListener
     */
    public void setMessageCallBack(OnProcessListener mListener) {
        // The callback list is static and emptied by clearCallbackAndListener, which initEvrelio
        // calls. Callbacks must therefore be added after initEvrelio, and contains keeps the same
        // listener from being added twice.
        if (Helper.isNull(mMessageCallbackList)) {
            mMessageCallbackList = new ArrayList<>();
        }
        if (Helper.isNotNull(mListener) && !mMessageCallbackList.contains(mListener)) {
            mMessageCallbackList.add(mListener);
        }
    }

    /**
     * @声明公共方法
     * @移除消息
     * @param mListener
     */
    public void removeMessageCallBack(OnProcessListener mListener) {
        if (Helper.isNull(mMessageCallbackList)) {
            mMessageCallbackList = new ArrayList<>();
        }
        // Removes the listener only if it is present; a null or unknown listener leaves the list
        // unchanged.
        if (Helper.isNotNull(mListener) && mMessageCallbackList.contains(mListener)) {
            mMessageCallbackList.remove(mListener);
        }
    }

    /**
     * 打开支付中心
     * @param gameOrderInfo
     */
    public void openPayCenter(GameOrderInfo gameOrderInfo) {
        // Opens through the application context rather than the stored activity, so this works
        // even when setActivity has not been called.
        SwitchHelper.switchToPayCenter(EvrelioApplication.getInstance(), gameOrderInfo);
    }

    /**
     * 打开游戏充值
     */
    public void openRecharge() {
        SwitchHelper.switchToRecharge(EvrelioApplication.getInstance());
    }

    /**
     * 开启浮标第一次显示
     */
    public void startFloatView() {
        // Starts the floating menu; showFloatingView and hideFloatingView then only toggle it, and
        // destroyFloatingView tears it down the same way doLogout does.
        FloatMenuManager.getInstance().startFloatView(EvrelioApplication.getInstance());
    }

    /**
     * 显示浮标
     */
    public void showFloatingView() {
        FloatMenuManager.getInstance().showFloatingView();
    }

    /**
     * 隐藏浮标
     */
    public void hideFloatingView() {
        FloatMenuManager.getInstance().hideFloatingView();
    }

    /**
     * 注销浮标
     */
    public void destroyFloatingView() {
        FloatMenuManager.getInstance().destroy();
    }
}
