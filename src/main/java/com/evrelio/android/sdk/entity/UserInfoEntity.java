/*
 * A mutable holder for a user's profile, with a bare getter and setter for each field; no setter
 * validates or normalises its input. Sex is an int whose values are not defined here. GoldValue is
 * a double, so a balance such as 0.1 may not be exact; EvrelioHelper.doubleFormat turns 12.5 into
 * "12.50". Unset fields default to null, 0 or 0.0.
 */
package com.evrelio.android.sdk.entity;

/**
 * 用户信息：账号、手机号、昵称、性别、游戏币余额、邮箱、签名、头像地址及QQ
 */
public class UserInfoEntity {

    private String Account;
    private String Phone;
    private String NickName;
    private int Sex;
    private double GoldValue;
    private String Email;
    private String Sign;
    private String FaceUrl;
    private String QQ;

    public String getAccount() {
        return Account;
    }

    public void setAccount(String Account) {
        this.Account = Account;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String NickName) {
        this.NickName = NickName;
    }

    public int getSex() {
        return Sex;
    }

    public void setSex(int Sex) {
        this.Sex = Sex;
    }

    public double getGoldValue() {
        return GoldValue;
    }

    public void setGoldValue(double GoldValue) {
        this.GoldValue = GoldValue;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getSign() {
        return Sign;
    }

    public void setSign(String Sign) {
        this.Sign = Sign;
    }

    public String getFaceUrl() {
        return FaceUrl;
    }

    public void setFaceUrl(String FaceUrl) {
        this.FaceUrl = FaceUrl;
    }

    public String getQQ() {
        return QQ;
    }

    public void setQQ(String QQ) {
        this.QQ = QQ;
    }
}
