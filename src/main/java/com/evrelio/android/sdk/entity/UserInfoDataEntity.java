/*
 * Groups a user-info object with a MenuHotEntity so both travel as one value; either may be null
 * until set.
 */
package com.evrelio.android.sdk.entity;

public class UserInfoDataEntity {

    private UserInfoEntity UserInfo;
    private MenuHotEntity MenuHot;

    public UserInfoEntity getUserInfo() {
        return UserInfo;
    }

    public void setUserInfo(UserInfoEntity UserInfo) {
        this.UserInfo = UserInfo;
    }

    public MenuHotEntity getMenuHot() {
        return MenuHot;
    }

    public void setMenuHot(MenuHotEntity MenuHot) {
        this.MenuHot = MenuHot;
    }
}
