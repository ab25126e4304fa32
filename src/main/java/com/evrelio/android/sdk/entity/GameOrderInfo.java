/*
 * Holds order details and implements Parcelable, so it can be put into a Bundle or Intent. Strings
 * default to "" and prices to 0. writeToParcel and the Parcel constructor must list the six fields
 * in the same order and types, because a Parcel is read back positionally.
 */
package com.evrelio.android.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GameOrderInfo implements Parcelable {

    /**
     * 订单名称
     */
    private String OrderTitle = "";
    /**
     * 游戏订单号
     */
    private String GameOrderNo = "";
    /**
     * 游戏内部代码
     */
    private String ItemCode = "";
    /**
     * 游戏内商品名称
     */
    private String ItemName = "";
    /**
     * 物品单价
     */
    private double UnitPrice = 0;
    /**
     * 物品总价
     */
    private double TotalPrice = 0;

    public String getOrderTitle() {
        return OrderTitle;
    }

    /**
     * Setters accept null, which replaces the "" default; Parcel writeString and readString carry
     * a null through unchanged.
     */
    public void setOrderTitle(String orderTitle) {
        OrderTitle = orderTitle;
    }

    public String getGameOrderNo() {
        return GameOrderNo;
    }

    public void setGameOrderNo(String gameOrderNo) {
        GameOrderNo = gameOrderNo;
    }

    public String getItemCode() {
        return ItemCode;
    }

    public void setItemCode(String itemCode) {
        ItemCode = itemCode;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public double getUnitPrice() {
        return UnitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        UnitPrice = unitPrice;
    }

    public double getTotalPrice() {
        return TotalPrice;
    }

    /**
     * TotalPrice is stored separately from UnitPrice; nothing here multiplies by a quantity or
     * checks that the two agree.
     */
    public void setTotalPrice(double totalPrice) {
        TotalPrice = totalPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.OrderTitle);
        dest.writeString(this.GameOrderNo);
        dest.writeString(this.ItemCode);
        dest.writeString(this.ItemName);
        // The two doubles go last, after the four strings, and the constructor below reads them
        // from the same place.
        dest.writeDouble(this.UnitPrice);
        dest.writeDouble(this.TotalPrice);
    }

    public GameOrderInfo() {
    }

    protected GameOrderInfo(Parcel in) {
        this.OrderTitle = in.readString();
        this.GameOrderNo = in.readString();
        this.ItemCode = in.readString();
        this.ItemName = in.readString();
        this.UnitPrice = in.readDouble();
        this.TotalPrice = in.readDouble();
    }

    /**
     * Public static CREATOR that the Android Parcel machinery finds by name to rebuild instances.
     */
    public static final Parcelable.Creator<GameOrderInfo> CREATOR = new Parcelable.Creator<GameOrderInfo>() {
        @Override
        public GameOrderInfo createFromParcel(Parcel source) {
            return new GameOrderInfo(source);
        }

        @Override
        public GameOrderInfo[] newArray(int size) {
            return new GameOrderInfo[size];
        }
    };
}
