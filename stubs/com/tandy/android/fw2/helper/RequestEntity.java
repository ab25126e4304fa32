// Stand-in for com.tandy.android.fw2.helper.RequestEntity (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.helper;

import com.android.volley.DefaultRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求的描述，由 Builder 生成
 */
public class RequestEntity {

    private final String mUrl;
    private final String mRequestParams;
    private final int mGact;
    private final boolean mIsPostDirectly;
    private final String mPostKey;
    private final Map<String, String> mHeaderMap;
    private final int mTimeoutMs;

    private RequestEntity(Builder builder) {
        mUrl = builder.mUrl;
        mRequestParams = builder.mRequestParams;
        mGact = builder.mGact;
        mIsPostDirectly = builder.mIsPostDirectly;
        mPostKey = builder.mPostKey;
        mHeaderMap = null == builder.mHeaderMap ? new HashMap<String, String>() : new HashMap<>(builder.mHeaderMap);
        mTimeoutMs = builder.mTimeoutMs;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getGact() {
        return mGact;
    }

    public Map<String, String> getHeaderMap() {
        return mHeaderMap;
    }

    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    /**
     * @return 表单串：整体提交时为 key=URL编码后的参数串，否则为参数串本身；没有参数时为 null
     */
    public String getFormString() {
        if (null == mRequestParams) {
            return null;
        }
        if (!mIsPostDirectly) {
            return mRequestParams;
        }
        try {
            return mPostKey + "=" + URLEncoder.encode(mRequestParams, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {

        private String mUrl;
        private String mRequestParams;
        private int mGact;
        private boolean mIsPostDirectly;
        private String mPostKey;
        private HashMap<String, String> mHeaderMap;
        private int mTimeoutMs = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setRequestParams(String requestParams) {
            mRequestParams = requestParams;
            return this;
        }

        public Builder setGact(int gact) {
            mGact = gact;
            return this;
        }

        /**
         * @param isPostDirectly true 时把整个参数串作为名为 key 的一个表单字段提交
         */
        public Builder setIsPostDirectly(boolean isPostDirectly, String key) {
            mIsPostDirectly = isPostDirectly;
            mPostKey = key;
            return this;
        }

        public Builder setRequestHeaderMap(HashMap<String, String> headerMap) {
            mHeaderMap = headerMap;
            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            mTimeoutMs = timeoutMs;
            return this;
        }

        public RequestEntity getRequestEntity() {
            return new RequestEntity(this);
        }
    }
}
