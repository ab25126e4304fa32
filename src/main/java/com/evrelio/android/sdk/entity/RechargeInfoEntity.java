/*
 * Holds one recharge option: an id, a gold amount, a double price and an IsHot flag, with getters
 * and setters only.
 */
package com.evrelio.android.sdk.entity;

public class RechargeInfoEntity {

    private int RechargeID;
    private int GoldValue;
    private double PayPrice;
    private int IsHot;

    public int getRechargeID() {
        return RechargeID;
    }

    public void setRechargeID(int RechargeID) {
        this.RechargeID = RechargeID;
    }

    public int getGoldValue() {
        return GoldValue;
    }

    public void setGoldValue(int GoldValue) {
        this.GoldValue = GoldValue;
    }

    public double getPayPrice() {
        return PayPrice;
    }

    public void setPayPrice(double PayPrice) {
        this.PayPrice = PayPrice;
    }

    /**
     * IsHot is an int, not a boolean, and nothing here limits it to 0 and 1.
     */
    public int getIsHot() {
        return IsHot;
    }

    public void setIsHot(int IsHot) {
        this.IsHot = IsHot;
    }
}
