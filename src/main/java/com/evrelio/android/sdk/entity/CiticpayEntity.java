/*
 * Plain holder of three values with getters and setters and no other logic.
 */
package com.evrelio.android.sdk.entity;

public class CiticpayEntity {

    private String Services;
    private String TokenID;
    /**
     * TotalFee is an int, so any amount stored here must already be a whole number.
     */
    private int TotalFee;

    public String getServices() {
        return Services;
    }

    public void setServices(String Services) {
        this.Services = Services;
    }

    public String getTokenID() {
        return TokenID;
    }

    public void setTokenID(String TokenID) {
        this.TokenID = TokenID;
    }

    public int getTotalFee() {
        return TotalFee;
    }

    public void setTotalFee(int TotalFee) {
        this.TotalFee = TotalFee;
    }
}
