/*
 * A base for SDK activities: a Fragmentation SupportActivity that also implements ResponseListener
 * with handlers that do nothing and return false, so subclasses can act as request listeners and
 * override only the callbacks they need.
 */
package com.evrelio.android.sdk.base;

import com.android.volley.VolleyError;
import com.tandy.android.fw2.helper.ResponseListener;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * <p>Description: activity基类，承载各页面fragment</p>
 */
public class BaseFragmentActivity extends SupportActivity implements ResponseListener {

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        return false;
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        return false;
    }
}
