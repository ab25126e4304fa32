/*
 * Stores the signed-in user's profile as separate preference entries, one key per field, through
 * the shared PreferencesHelper. setUserInfo writes all nine fields, and getUserInfo builds a new
 * entity from them, using empty strings or zeros where a key is missing. The update methods
 * overwrite single fields, and clearUserInfo writes those same defaults, so a cleared profile
 * reads back the same as one that was never stored.
 */
package com.evrelio.android.sdk.helper;

import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.entity.UserInfoEntity;

public class UserInfoHelper {

    private static UserInfoHelper sInstance;

    /**
     * These strings are the preference keys; renaming one leaves the value stored under the old
     * key unreadable.
     */
    private static final String Account = "Account";
    private static final String Phone = "Phone";
    private static final String NickName = "NickName";
    private static final String Sex = "Sex";
    private static final String GoldValue = "GoldValue";
    private static final String Email = "Email";
    private static final String Sign = "Sign";
    private static final String FaceUrl = "FaceUrl";
    private static final String QQ = "QQ";

    public static UserInfoHelper getInstance() {
        if (Helper.isNull(sInstance)) {
            sInstance = new UserInfoHelper();
        }
        return sInstance;
    }

    /**
     * 设置用户信息
     */
    public void setUserInfo(UserInfoEntity userInfoEntity) {

        // The entity must be non-null. Each field is written by its own call, so the nine writes
        // are not one atomic step.
        PreferencesHelper.getInstance().putString(Account, userInfoEntity.getAccount());
        PreferencesHelper.getInstance().putString(Phone, userInfoEntity.getPhone());
        PreferencesHelper.getInstance().putString(NickName, userInfoEntity.getNickName());
        PreferencesHelper.getInstance().putInt(Sex, userInfoEntity.getSex());
        // Gold is stored as a float, so large values lose precision: 123456789.0 comes back as
        // 123456792.0.
        PreferencesHelper.getInstance().putFloat(GoldValue, (float) userInfoEntity.getGoldValue());
        PreferencesHelper.getInstance().putString(Email, userInfoEntity.getEmail());
        PreferencesHelper.getInstance().putString(Sign, userInfoEntity.getSign());
        PreferencesHelper.getInstance().putString(FaceUrl, userInfoEntity.getFaceUrl());
        PreferencesHelper.getInstance().putString(QQ, userInfoEntity.getQQ());
    }

    /**
     * 获取用户信息
     */
    public UserInfoEntity getUserInfo() {
        UserInfoEntity userInfoEntity = new UserInfoEntity();
        userInfoEntity.setAccount(PreferencesHelper.getInstance().getString(Account, ""));
        userInfoEntity.setPhone(PreferencesHelper.getInstance().getString(Phone, ""));
        userInfoEntity.setNickName(PreferencesHelper.getInstance().getString(NickName, ""));
        userInfoEntity.setSex(PreferencesHelper.getInstance().getInt(Sex, 0));
        // The stored float is widened back, so it carries the rounding from setUserInfo.
        userInfoEntity.setGoldValue(PreferencesHelper.getInstance().getFloat(GoldValue, 0f));
        userInfoEntity.setEmail(PreferencesHelper.getInstance().getString(Email, ""));
        userInfoEntity.setSign(PreferencesHelper.getInstance().getString(Sign, ""));
        userInfoEntity.setFaceUrl(PreferencesHelper.getInstance().getString(FaceUrl, ""));
        userInfoEntity.setQQ(PreferencesHelper.getInstance().getString(QQ, ""));

        return userInfoEntity;
    }

    /**
     * 更新昵称
     */
    public void updateNickname(String nickName) {
        PreferencesHelper.getInstance().putString(NickName, nickName);
    }

    /**
     * 更新手机号
     */
    public void updateMobile(String mobile) {
        PreferencesHelper.getInstance().putString(Phone, mobile);
    }

    /**
     * 更新头像url
     */
    public void updateFaceUrl(String faceUrl) {
        PreferencesHelper.getInstance().putString(FaceUrl, faceUrl);
    }

    /**
     * 清除用户信息
     */
    public void clearUserInfo() {
        // Keys are overwritten with the read defaults rather than removed, so getUserInfo returns
        // an entity with empty strings and zeros, not null.
        PreferencesHelper.getInstance().putString(Account, "");
        PreferencesHelper.getInstance().putString(Phone, "");
        PreferencesHelper.getInstance().putString(NickName, "");
        PreferencesHelper.getInstance().putInt(Sex, 0);
        PreferencesHelper.getInstance().putFloat(GoldValue, 0f);
        PreferencesHelper.getInstance().putString(Email, "");
        PreferencesHelper.getInstance().putString(Sign, "");
        PreferencesHelper.getInstance().putString(FaceUrl, "");
        PreferencesHelper.getInstance().putString(QQ, "");
    }
}
