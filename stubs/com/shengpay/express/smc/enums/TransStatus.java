// Plain stand-in for the quick-pay SDK's transaction status (com.shengpay.express.smc); not the real SDK.
package com.shengpay.express.smc.enums;

public enum TransStatus {
    SUCCESS,
    FAILED,
    CANCEL;

    public static boolean isSuccess(String value) {
        return SUCCESS.name().equals(value);
    }

    public static boolean isFailed(String value) {
        return FAILED.name().equals(value);
    }
}
