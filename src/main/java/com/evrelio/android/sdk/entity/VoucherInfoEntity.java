/*
 * A read-only voucher with getters only; with no setters or constructor, its fields are set only
 * by reflection such as JSON deserialisation, and both amounts are doubles.
 */
package com.evrelio.android.sdk.entity;

/**
 * 代金券：编号、名称、使用限制金额(0为无限制)及面值(元)
 */
public class VoucherInfoEntity {

    private long VoucherID;
    private String VoucherName;
    private double RestrictValue;
    private double VoucherValue;

    public long getVoucherID() {
        return VoucherID;
    }

    public String getVoucherName() {
        return VoucherName;
    }

    public double getRestrictValue() {
        return RestrictValue;
    }

    public double getVoucherValue() {
        return VoucherValue;
    }
}
