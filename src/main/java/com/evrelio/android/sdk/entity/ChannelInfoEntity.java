/*
 * Holds one channel record and implements Parcelable, so it can be put into a Bundle or Intent.
 * writeToParcel and the Parcel constructor must handle the five fields in the same order and with
 * the same types, because a Parcel is read back positionally.
 */
package com.evrelio.android.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfoEntity implements Parcelable{

    private int ChannelID;
    private String ChannelName;
    private int ChannelType;
    private int ProviderID;
    private String ProviderCode;

    public int getChannelID() {
        return ChannelID;
    }

    public void setChannelID(int ChannelID) {
        this.ChannelID = ChannelID;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public void setChannelName(String ChannelName) {
        this.ChannelName = ChannelName;
    }

    public int getChannelType() {
        return ChannelType;
    }

    public void setChannelType(int ChannelType) {
        this.ChannelType = ChannelType;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is int, String, int, int, String. The Parcel constructor reads in exactly
        // this order, so a new field must go at the same position in both.
        dest.writeInt(this.ChannelID);
        dest.writeString(this.ChannelName);
        dest.writeInt(this.ChannelType);
        dest.writeInt(this.ProviderID);
        dest.writeString(this.ProviderCode);
    }

    public ChannelInfoEntity() {
    }

    /**
     * Reads fields by position; a mismatch with writeToParcel would shift values silently, for
     * example ProviderID being read from the slot written for ChannelType.
     */
    protected ChannelInfoEntity(Parcel in) {
        this.ChannelID = in.readInt();
        this.ChannelName = in.readString();
        this.ChannelType = in.readInt();
        this.ProviderID = in.readInt();
        this.ProviderCode = in.readString();
    }

    /**
     * Public static CREATOR that the Android Parcel machinery looks up by name when rebuilding
     * this type.
     */
    public static final Parcelable.Creator<ChannelInfoEntity> CREATOR = new Parcelable.Creator<ChannelInfoEntity>() {
        @Override
        public ChannelInfoEntity createFromParcel(Parcel source) {
            return new ChannelInfoEntity(source);
        }

        @Override
        public ChannelInfoEntity[] newArray(int size) {
            // Returns an array of nulls of the given size for the framework to fill.
            return new ChannelInfoEntity[size];
        }
    };
}
