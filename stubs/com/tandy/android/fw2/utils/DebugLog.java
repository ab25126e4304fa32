// Stand-in for com.tandy.android.fw2.utils.DebugLog (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
