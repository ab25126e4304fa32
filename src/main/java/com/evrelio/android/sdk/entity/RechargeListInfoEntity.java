/*
 * Pairs a list of recharge options with a list of channels. Both lists are stored and returned by
 * reference and are null until set, so callers must check them before iterating.
 */
package com.evrelio.android.sdk.entity;

import java.util.ArrayList;

public class RechargeListInfoEntity {

    private ArrayList<RechargeInfoEntity> RechargeInfo;

    private ArrayList<ChannelInfoEntity> ChannelInfo;

    public ArrayList<RechargeInfoEntity> getRechargeInfo() {
        return RechargeInfo;
    }

    public void setRechargeInfo(ArrayList<RechargeInfoEntity> RechargeInfo) {
        this.RechargeInfo = RechargeInfo;
    }

    public ArrayList<ChannelInfoEntity> getChannelInfo() {
        return ChannelInfo;
    }

    public void setChannelInfo(ArrayList<ChannelInfoEntity> ChannelInfo) {
        this.ChannelInfo = ChannelInfo;
    }
}
