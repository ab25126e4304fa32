/*
 * Mutable holder with the same seven fields and types as CreateGameOrder, exposed through plain
 * getters and setters with no checks. Unset ints read as 0, and unset strings and PayData read as
 * null.
 */
package com.evrelio.android.sdk.entity;

public class CreateOrderEntity {

    /**
     渠道ID
     */
    private int ChannelID;
    /**
     渠道类型
     */
    private int ChannelType;
    /**
     交易流水号
     */
    private String TradeNo;
    /**
     商家订单号
     */
    private String MerchantNo;
    /**
     PayData 支付数据
     */
    private Object PayData;
    /**
     第三方ID
     */
    private int ProviderID;
    /**
     第三方编码
     */
    private String ProviderCode;

    public int getChannelID() {
        return ChannelID;
    }

    public void setChannelID(int ChannelID) {
        this.ChannelID = ChannelID;
    }

    public int getChannelType() {
        return ChannelType;
    }

    public void setChannelType(int ChannelType) {
        this.ChannelType = ChannelType;
    }

    /**
     * TradeNo and MerchantNo are separate strings; nothing here requires either to be set.
     */
    public String getTradeNo() {
        return TradeNo;
    }

    public void setTradeNo(String TradeNo) {
        this.TradeNo = TradeNo;
    }

    public String getMerchantNo() {
        return MerchantNo;
    }

    public void setMerchantNo(String MerchantNo) {
        this.MerchantNo = MerchantNo;
    }

    public Object getPayData() {
        return PayData;
    }

    /**
     * Accepts any object, null included. The reference is kept as given, so later changes to that
     * object show through getPayData.
     */
    public void setPayData(Object PayData) {
        this.PayData = PayData;
    }

    public int getProviderID() {
        return ProviderID;
    }

    public void setProviderID(int ProviderID) {
        this.ProviderID = ProviderID;
    }

    public String getProviderCode() {
        return ProviderCode;
    }

    public void setProviderCode(String ProviderCode) {
        this.ProviderCode = ProviderCode;
    }

}
