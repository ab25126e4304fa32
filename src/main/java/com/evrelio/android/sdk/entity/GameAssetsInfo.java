/*
 * Holds a gold value plus voucher and channel lists, with getters and setters only. The lists are
 * stored and returned by reference, so changing a returned list changes this object, and both are
 * null until set.
 */
package com.evrelio.android.sdk.entity;

import java.util.ArrayList;

/**
 * 游戏资产列表
 */
public class GameAssetsInfo {

    private int GoldValue;
    private ArrayList<VoucherInfoEntity> VoucherInfo;
    private ArrayList<ChannelInfoEntity> ChannelInfo;

    public int getGoldValue() {
        return GoldValue;
    }

    public void setGoldValue(int GoldValue) {
        this.GoldValue = GoldValue;
    }

    public ArrayList<VoucherInfoEntity> getVoucherInfo() {
        return VoucherInfo;
    }

    public void setVoucherInfo(ArrayList<VoucherInfoEntity> VoucherInfo) {
        this.VoucherInfo = VoucherInfo;
    }

    public ArrayList<ChannelInfoEntity> getChannelInfo() {
        return ChannelInfo;
    }

    public void setChannelInfo(ArrayList<ChannelInfoEntity> ChannelInfo) {
        this.ChannelInfo = ChannelInfo;
    }
}
