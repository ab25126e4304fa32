/*
 * Base for every signed request: subclasses fill mParamsMap in their constructors and supply the
 * URL, and this class turns the map into one signed parameter string plus a request builder with
 * fixed headers and timeout. getRequestBuilder builds that builder once per instance and caches
 * it. getParamsMapString adds VerNo and a signature each time it runs. The gact and method hooks
 * default to 0 and POST for subclasses that keep them.
 */
package com.evrelio.android.sdk.data;

import com.tandy.android.fw2.helper.RequestEntity;
import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.helper.ParamsHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseApi {

    public static final String API_VER_NO = "1";

    /**
     * Built lazily by getRequestBuilder and reused afterwards, so its params string reflects the
     * map as it was at the first call.
     */
    private RequestEntity.Builder mBuilder = null;
    public Map<String, String> mParamsMap = null;

    protected BaseApi() {
        // Keys compare ignoring case, so iteration runs alphabetically regardless of case (Phone,
        // then UserType, then VerNo). Two keys that differ only in case, such as Phone and phone,
        // are one entry, and the later put replaces its value. The map exists before any subclass
        // constructor body runs.
        this.mParamsMap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.toLowerCase().compareTo(obj2.toLowerCase());
            }
        });
    }

    protected RequestEntity.Builder getBaseRequestBuilder() {
        RequestEntity.Builder builder = new RequestEntity.Builder();
        builder.setUrl(getRequestUrl());
        builder.setRequestParams(getParamsMapString());
        builder.setGact(getRequestGact());
        boolean isPostDirectly = true;
        builder.setIsPostDirectly(isPostDirectly, "p");
        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("DeviceInfo", ParamsHelper.getHttpHeader());
        headMap.put("Connection", "Close");
        builder.setRequestHeaderMap(headMap);
        // 300000 ms is five minutes.
        builder.setTimeoutMs(300000);
        return builder;
    }

    public int getRequestGact() {
        return 0;
    }

    /**
     * 获取请求的url，如果直接设置在builder中，请返回null
     *
     * @param builder
     * @return
     */
    protected Map<String, String> getRequestUrlParams(RequestEntity.Builder builder) {
        return null;
    }

    public abstract String getRequestUrl();

    /**
     * 0: get;
     * 1: post
     *
     * @return
     */
    public int getRequestMethod() {
        return 1;
    }


    public Map<String, String> getRequestParams() {
        return null;
    }

    public RequestEntity.Builder getRequestBuilder() {
        if (Helper.isNull(mBuilder)) {
            mBuilder = getBaseRequestBuilder();
        }
        return mBuilder;
    }

    public String getParamsMapString() {
        // An empty map yields null before VerNo is added, so requests without parameters carry no
        // signed string.
        if (mParamsMap.isEmpty()) {
            return null;
        }
        mParamsMap.put("VerNo", API_VER_NO);
        // 签名
        String sign = ParamsHelper.getSignatureMD5(mParamsMap);
        return ParamsHelper.getRequestParams(mParamsMap, sign);
    }

    public String getUserAgent() {
        return "";
    }
}
