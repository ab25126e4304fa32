// Stand-in for com.tandy.android.fw2.utils.PreferencesHelper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tandy.android.fw2.utils.app.TandyApplication;

/**
 * 应用默认 SharedPreferences 的读写
 */
public class PreferencesHelper {

    private static PreferencesHelper sInstance;
    // 每次取当前应用上下文的 SharedPreferences
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(TandyApplication.getContext());
    }

    public static synchronized PreferencesHelper getInstance() {
        if (null == sInstance) {
            sInstance = new PreferencesHelper();
        }
        return sInstance;
    }

    /**
     * @return 没有保存过时为 null
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    /**
     * @return 没有保存过时为 0
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return preferences().getFloat(key, defValue);
    }

    /**
     * @return 没有保存过时为 false
     */
    public boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
