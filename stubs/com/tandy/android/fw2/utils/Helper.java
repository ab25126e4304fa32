// Stand-in for com.tandy.android.fw2.utils.Helper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class Helper {

    public static boolean isNull(Object obj) {
        return null == obj;
    }

    public static boolean isNotNull(Object obj) {
        return null != obj;
    }

    /**
     * null、空字符串、空集合、空Map为空；其它非null对象(如数字)不为空
     */
    public static boolean isEmpty(Object obj) {
        if (null == obj) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
