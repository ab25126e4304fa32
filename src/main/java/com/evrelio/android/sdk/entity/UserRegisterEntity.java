/*
 * Holds a long user id, two strings and a count, with getters and setters only.
 */
package com.evrelio.android.sdk.entity;

public class UserRegisterEntity {

    /**
     * UserID is a long, so ids beyond the int range are kept whole; it reads 0 until set.
     */
    private long UserID;
    private String AutoCode;
    private String UserToken;
    private int RegisterCount;

    public long getUserID() {
        return UserID;
    }

    public void setUserID(long UserID) {
        this.UserID = UserID;
    }

    public String getAutoCode() {
        return AutoCode;
    }

    public void setAutoCode(String AutoCode) {
        this.AutoCode = AutoCode;
    }

    public String getUserToken() {
        return UserToken;
    }

    public void setUserToken(String UserToken) {
        this.UserToken = UserToken;
    }

    public int getRegisterCount() {
        return RegisterCount;
    }

    public void setRegisterCount(int RegisterCount) {
        this.RegisterCount = RegisterCount;
    }
}
