/*
 * Holds the signed-in user's profile as six strings and an int role flag, filled through setters
 * and carried between screens as a Parcelable. writeToParcel writes the strings and then the int,
 * and the private Parcel constructor, which CREATOR calls, reads them back in that same order.
 * Adding a field means adding it at the same position in both places.
 */
package com.pelverel.pelverel_business.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user, built from the stored login reply by Utils.mechanicDetailBeanSet. Passed to
 * screens as a Parcelable; the Parcel keeps "" as "" (and null as null).
 */
public class MechanicDetail implements Parcelable {

    private String mName;
    private String mEmail;
    private String mNumber;
    private String mToken;
    private String mPicUri;
    private String mAddress;
    // 0 = mechanic, 1 = workshop owner
    private int isWorkshopOwner;

    /**
     * Used with the setters when the object is built from stored data rather than read from a
     * Parcel.
     */
    public MechanicDetail() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, email, number, token, picture URI,
     * address, then the int. A Parcel has no field names, so a swapped pair would silently put one
     * value into the other field.
     */
    private MechanicDetail(Parcel in) {
        mName = in.readString();
        mEmail = in.readString();
        mNumber = in.readString();
        mToken = in.readString();
        mPicUri = in.readString();
        mAddress = in.readString();
        isWorkshopOwner = in.readInt();
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmNumber() {
        return mNumber;
    }

    public void setmNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmPicUri() {
        return mPicUri;
    }

    public void setmPicUri(String mPicUri) {
        this.mPicUri = mPicUri;
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public void setIsWorkshopOwner(int isWorkshopOwner) {
        this.isWorkshopOwner = isWorkshopOwner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each writeString keeps null apart from "", so a field that was never set comes back null
        // on the other side.
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mNumber);
        dest.writeString(mToken);
        dest.writeString(mPicUri);
        dest.writeString(mAddress);
        dest.writeInt(isWorkshopOwner);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds the object from
     * a Parcel.
     */
    public static final Parcelable.Creator<MechanicDetail> CREATOR = new Parcelable.Creator<MechanicDetail>() {
        @Override
        public MechanicDetail createFromParcel(Parcel in) {
            return new MechanicDetail(in);
        }

        @Override
        public MechanicDetail[] newArray(int size) {
            return new MechanicDetail[size];
        }
    };
}
