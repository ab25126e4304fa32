/*
 * Builds the parameters for a version-update request. Each constructor fills the inherited
 * mParamsMap with a protocol version, plus timestamps and URLs last saved in preferences.
 * getRequestParams then wraps the serialized map under one key. The no-argument constructor sends
 * the saved version timestamp once one exists; the boolean constructor always sends the app
 * version string.
 */
package com.evrelio.android.sdk.data;

import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.Evrelio;

import java.util.HashMap;
import java.util.Map;

public class EvrelioVersionUpdate extends BaseApi {

    public EvrelioVersionUpdate() {

        mParamsMap.put("V", "1");
        // 最后一次更新的时间 不存在为 0
        String appVer = Evrelio.getInstance().getAppVer();
        // A result of 0 means no VER_UPDATE entry has been saved yet, because 0 is the fallback
        // passed here.
        long verUpdate = PreferencesHelper.getInstance().getLong("VER_UPDATE", 0); // 每次请求时，取上一次保存的
        if (verUpdate == 0) {
            mParamsMap.put("VerUdate", String.valueOf(appVer)); // 第一次调用，使用 app版本号
        } else {
            // Reads VER_UPDATE again instead of reusing verUpdate; with no write in between, both
            // reads give the same nonzero value.
            mParamsMap.put("VerUdate", String.valueOf(PreferencesHelper.getInstance().getLong("VER_UPDATE", 0)));
        }
        // 最后一次更新的时间 如果不存在为 0
        mParamsMap.put("NoticeUdate", String.valueOf(PreferencesHelper.getInstance().getLong("NOTICE_UPDATE", 0)));
        mParamsMap.put("NoticeUrl", PreferencesHelper.getInstance().getString("NOTICE_URL", ""));
        mParamsMap.put("UserCenterUrl", PreferencesHelper.getInstance().getString("USER_CENTER_URL", ""));
        // Reads the key spelled MEMU_UPDATE, so code that saves the menu timestamp must use that
        // exact spelling or this lookup falls back to 0.
        mParamsMap.put("MenuUdate", String.valueOf(PreferencesHelper.getInstance().getLong("MEMU_UPDATE", 0)));
    }

    /**
     * The about flag is never read; choosing this overload only makes VerUdate the app version
     * whatever is stored.
     */
    public EvrelioVersionUpdate(boolean about) {
        mParamsMap.put("V", "1");
        String appVer = Evrelio.getInstance().getAppVer();
        mParamsMap.put("VerUdate", String.valueOf(appVer)); // 始终使用 app版本号
        // 最后一次更新的时间 如果不存在为 0
        mParamsMap.put("NoticeUdate", String.valueOf(PreferencesHelper.getInstance().getLong("NOTICE_UPDATE", 0)));
        mParamsMap.put("NoticeUrl", PreferencesHelper.getInstance().getString("NOTICE_URL", ""));
        mParamsMap.put("UserCenterUrl", PreferencesHelper.getInstance().getString("USER_CENTER_URL", ""));
        mParamsMap.put("MenuUdate", String.valueOf(PreferencesHelper.getInstance().getLong("MEMU_UPDATE", 0)));
    }


    @Override
    public String getRequestUrl() {
        return "https://api.game-sdk.example/Version/Update";
    }

    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> requestParamsMap = new HashMap<>();
        // The whole parameter map goes out as one string under "p", produced by the inherited
        // getParamsMapString.
        requestParamsMap.put("p", getParamsMapString());
        return requestParamsMap;
    }
}
