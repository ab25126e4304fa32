// Stand-in for com.tandy.android.fw2.helper.RequestHelper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tandy.android.fw2.utils.app.TandyApplication;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 通过 Volley 发送 GET/POST 请求，结果在主线程回调给 ResponseListener
 */
public class RequestHelper {

    private static RequestQueue sRequestQueue;

    // 系统属性 evrelio.base.url 非空时，把请求地址的 scheme+host(+port) 换成它(指向测试服务器)，保留路径和参数
    private static final HurlStack.UrlRewriter URL_REWRITER = new HurlStack.UrlRewriter() {
        @Override
        public String rewriteUrl(String originalUrl) {
            String baseUrl = System.getProperty("evrelio.base.url");
            int start = originalUrl.indexOf("://");
            if (null == baseUrl || baseUrl.isEmpty() || start < 0) {
                return originalUrl;
            }
            int end = start + 3;
            while (end < originalUrl.length() && "/?#".indexOf(originalUrl.charAt(end)) < 0) {
                end++;
            }
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            return baseUrl + originalUrl.substring(end);
        }
    };

    public static void get(RequestEntity entity, ResponseListener listener, Object... extras) {
        String url = entity.getUrl();
        String form = entity.getFormString();
        if (null != form) {
            url = url + (url.contains("?") ? "&" : "?") + form;
        }
        send(Request.Method.GET, url, null, null, entity.getHeaderMap(), entity.getTimeoutMs(), entity.getGact(), listener, extras);
    }

    public static void post(RequestEntity entity, ResponseListener listener, Object... extras) {
        String form = entity.getFormString();
        send(Request.Method.POST, entity.getUrl(), null, null == form ? null : form.getBytes(StandardCharsets.UTF_8),
                entity.getHeaderMap(), entity.getTimeoutMs(), entity.getGact(), listener, extras);
    }

    private static synchronized RequestQueue getRequestQueue() {
        if (null == sRequestQueue) {
            sRequestQueue = Volley.newRequestQueue(TandyApplication.getContext(), new HurlStack(URL_REWRITER));
        }
        return sRequestQueue;
    }

    /**
     * 发送请求；contentType 为 null 时按表单提交。不缓存、不重试，结果在主线程回调
     */
    public static void send(int method, String url, final String contentType, final byte[] body,
                            final Map<String, String> headers, int timeoutMs, final int gact,
                            final ResponseListener listener, final Object... extras) {
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponseSuccess(gact, response, extras);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                String errorBody = null == response || null == response.data
                        ? null : new String(response.data, StandardCharsets.UTF_8);
                listener.onResponseError(gact, errorBody, error, extras);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return null == contentType ? super.getBodyContentType() : contentType;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
}
