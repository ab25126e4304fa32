// Stand-in for com.tandy.android.fw2.helper.ResponseListener (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.helper;

import com.android.volley.VolleyError;

/**
 * 请求结果回调(主线程)。gact 为请求标识，extras 为发请求时带上的附加参数
 */
public interface ResponseListener {

    boolean onResponseSuccess(int gact, String response, Object... extras);

    /**
     * @param response 服务器返回的内容，没有时为 null
     */
    boolean onResponseError(int gact, String response, VolleyError error, Object... extras);
}
