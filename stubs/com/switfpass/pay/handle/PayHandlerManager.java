// Plain stand-in for the H5 payment SDK's handler registry (com.switfpass.pay); not the real SDK.
package com.switfpass.pay.handle;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class PayHandlerManager {

    private static final Map<Integer, Handler> sHandlers = new HashMap<>();

    public static synchronized void registerHandler(int key, Handler handler) {
        sHandlers.put(key, handler);
    }
}
