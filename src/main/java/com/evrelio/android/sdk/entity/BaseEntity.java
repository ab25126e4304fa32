package com.evrelio.android.sdk.entity;

/**
 * Common server answer: result code ("0" is success), result message and the data payload.
 */
public class BaseEntity<T> {

    /**
     * Capitalised names as the server sends them. Any field absent from the answer stays null.
     */
    private String ResultCode;
    private String ResultMessage;
    private T Data;

    public String getResultCode() {
        return ResultCode;
    }

    public String getResultMessage() {
        return ResultMessage;
    }

    public T getData() {
        return Data;
    }
}
