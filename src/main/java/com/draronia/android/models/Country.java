/*
 * Holds a country's name, ISO code and phone code, and lets it pass through a Parcel.
 * writeToParcel writes the three strings, and the Parcel constructor reads them back. CREATOR is
 * the entry Android uses to rebuild single instances and arrays.
 */
package com.draronia.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of R.array.countries_phone_iso ("name,ISO,phone code"), e.g. ("Croatia", "HR", "385").
 * The phone code has no plus.
 */
public class Country implements Parcelable {

    private String countryName;
    private String countryIsoCode;
    private String countryPhoneCode;

    public Country(String countryName, String countryIsoCode, String countryPhoneCode) {
        this.countryName = countryName;
        this.countryIsoCode = countryIsoCode;
        this.countryPhoneCode = countryPhoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel carries no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (name, ISO, phone code) must match the read order in the Parcel
        // constructor. Swapping two lines in either place would swap those values on the other
        // side.
        dest.writeString(this.countryName);
        dest.writeString(this.countryIsoCode);
        dest.writeString(this.countryPhoneCode);
    }

    protected Country(Parcel in) {
        this.countryName = in.readString();
        this.countryIsoCode = in.readString();
        this.countryPhoneCode = in.readString();
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
