// Stand-in for com.tandy.android.fw2.utils.JsonHelper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson 解析
 */
public class JsonHelper {

    private static final Gson GSON = new Gson();

    /**
     * @return 解析结果；json 为 null/空 或格式不对时返回 null
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            DebugLog.e(e.toString());
            return null;
        }
    }
}
