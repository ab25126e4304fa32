// Stand-in for com.tandy.android.fw2.utils.app.TandyApplication (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils.app;

import android.app.Application;
import android.content.Context;

/**
 * 保存应用上下文，供其它工具类使用
 */
public class TandyApplication {

    private static Context sContext;

    public static void init(Application app) {
        sContext = app.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
