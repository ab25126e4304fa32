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
    private final SharedPreferences mPreferences;

    private PreferencesHelper() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(TandyApplication.getContext());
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
        return mPreferences.getString(key, defValue);
    }

    /**
     * @return 没有保存过时为 0
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    /**
     * @return 没有保存过时为 false
     */
    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
