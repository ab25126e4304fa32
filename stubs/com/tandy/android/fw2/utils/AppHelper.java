// Stand-in for com.tandy.android.fw2.utils.AppHelper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tandy.android.fw2.utils.app.TandyApplication;

import java.io.File;

public class AppHelper {

    /**
     * @return 应用 meta-data 中 key 对应的值，没有时返回 null
     */
    public static Object getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return null == info.metaData ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return 缓存目录(以分隔符结尾)：优先外部缓存，不可用时用内部缓存；不存在则创建
     */
    public static String getBaseCachePath() {
        Context context = TandyApplication.getContext();
        File dir = context.getExternalCacheDir();
        if (null == dir) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
