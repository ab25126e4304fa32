/*
 * A mutable holder for one locally saved account, with a plain getter and setter per field and no
 * validation. Nothing here fills Updatetime or ties Passwd to the remember-password choice, so
 * callers must keep those rules. Unset fields default to 0, false or null.
 */
package com.evrelio.android.sdk.entity;

/**
 * 保存在存储卡上的本地账号：用户id、账号、密码(记住密码时才有)、是否自动登录及最后修改时间(毫秒)
 */
public class SdcardUserEntity {

    private long UserId;
    private String User;
    private String Passwd;
    private boolean AutoLogin;
    private long Updatetime;

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long UserId) {
        this.UserId = UserId;
    }

    public String getUser() {
        return User;
    }

    public void setUser(String User) {
        this.User = User;
    }

    public String getPasswd() {
        return Passwd;
    }

    public void setPasswd(String Passwd) {
        this.Passwd = Passwd;
    }

    public boolean isAutoLogin() {
        return AutoLogin;
    }

    public void setAutoLogin(boolean AutoLogin) {
        this.AutoLogin = AutoLogin;
    }

    public long getUpdatetime() {
        return Updatetime;
    }

    public void setUpdatetime(long Updatetime) {
        this.Updatetime = Updatetime;
    }
}
