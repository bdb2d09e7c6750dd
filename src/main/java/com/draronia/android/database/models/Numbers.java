/*
 * A stored phone-number record: the contact it belongs to, its number-table id, the number text,
 * its country codes, a flag and a timestamp. The fields are package-private so the adapter in the
 * same package can read and write them directly. Numbers also implements Parcelable: writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, and CREATOR ties the
 * two together for Android.
 */
package com.draronia.android.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.extendables.BaseModelDatabase;

public class Numbers extends BaseModelDatabase implements Parcelable {

    /**
     * Stays 0 until the adapter writes back the generated key after insert.
     */
    long id; // DB id

    long phoneContactId;

    long phoneNumberId;

    int numberType;

    /**
     * Unique in the table, so saving two Numbers with the same text fails.
     */
    String number;

    /**
     * Kept as an int to match the INTEGER column; see isZipt() for how it becomes a boolean.
     */
    int isZipt;

    long timeStamp;

    String countryCode;

    String countryPhoneCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPhoneNumberId() {
        return phoneNumberId;
    }

    public void setPhoneNumberId(long phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    public int getNumberType() {
        return numberType;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isZipt() {
        // Only exactly 1 is true. For example, 0, 2 and -1 all give false.
        return this.isZipt == 1;
    }

    public int getIsZipt() {
        return isZipt;
    }

    public void setIsZipt(int isZipt) {
        this.isZipt = isZipt;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getPhoneContactId() {
        return phoneContactId;
    }

    public void setPhoneContactId(long userId) {
        this.phoneContactId = userId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields in exactly this order. Adding, removing or
        // reordering a field must be done in both places, or every later field is read shifted.
        // writeString and readString carry null strings through intact.
        dest.writeLong(this.id);
        dest.writeLong(this.phoneContactId);
        dest.writeLong(this.phoneNumberId);
        dest.writeInt(this.numberType);
        dest.writeString(this.number);
        dest.writeInt(this.isZipt);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.countryCode);
        dest.writeString(this.countryPhoneCode);
    }

    public Numbers() {
    }

    /**
     * Protected so that parcel restoration goes through CREATOR.
     */
    protected Numbers(Parcel in) {
        this.id = in.readLong();
        this.phoneContactId = in.readLong();
        this.phoneNumberId = in.readLong();
        this.numberType = in.readInt();
        this.number = in.readString();
        this.isZipt = in.readInt();
        this.timeStamp = in.readLong();
        this.countryCode = in.readString();
        this.countryPhoneCode = in.readString();
    }

    /**
     * Android's Parcelable mechanism uses this field to rebuild Numbers objects and typed arrays
     * from a parcel.
     */
    public static final Parcelable.Creator<Numbers> CREATOR = new Parcelable.Creator<Numbers>() {
        @Override
        public Numbers createFromParcel(Parcel source) {
            return new Numbers(source);
        }

        @Override
        public Numbers[] newArray(int size) {
            return new Numbers[size];
        }
    };

    @Override
    public String toString() {
        return "Numbers{" +
                "id=" + id +
                ", phoneContactId=" + phoneContactId +
                ", phoneNumberId=" + phoneNumberId +
                ", numberType=" + numberType +
                ", number='" + number + '\'' +
                ", isZipt=" + isZipt +
                ", timeStamp=" + timeStamp +
                ", countryCode='" + countryCode + '\'' +
                ", countryPhoneCode='" + countryPhoneCode + '\'' +
                '}';
    }
}
