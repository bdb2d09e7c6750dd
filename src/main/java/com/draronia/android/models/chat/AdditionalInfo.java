/*
 * Carries a name and an avatar string that can be read from JSON or moved between Android
 * components as a Parcelable. Jackson skips any JSON keys beyond these two fields. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, because a Parcel is
 * read back strictly in sequence.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalInfo implements Parcelable {

    public String name;
    public String avatar;

    @Override
    public String toString() {
        return "AdditionalInfo{" +
                "name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the avatar, and the Parcel constructor reads them in that
        // order; swapping either side would swap the two values.
        dest.writeString(this.name);
        dest.writeString(this.avatar);
    }

    public AdditionalInfo() {
    }

    protected AdditionalInfo(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
    }

    /**
     * Android uses this field to rebuild instances from a Parcel. It must stay public static and
     * be named CREATOR.
     */
    public static final Parcelable.Creator<AdditionalInfo> CREATOR = new Parcelable.Creator<AdditionalInfo>() {
        @Override
        public AdditionalInfo createFromParcel(Parcel source) {
            return new AdditionalInfo(source);
        }

        @Override
        public AdditionalInfo[] newArray(int size) {
            return new AdditionalInfo[size];
        }
    };

}
