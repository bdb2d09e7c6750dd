/*
 * Records that a UserChat saw something at the time value at. It can be sent through a Parcel, and
 * it is also rebuilt as an element of MessageHelper's seenBy list.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class SeenByModel implements Parcelable {

    public long at;
    public UserChat user;

    @Override
    public String toString() {
        return "SeenByModel{" +
                "at=" + at +
                ", user=" + user +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long is written before the user, matching the read order in the Parcel constructor.
        dest.writeLong(this.at);
        dest.writeParcelable(this.user, 0);
    }

    public SeenByModel() {
    }

    protected SeenByModel(Parcel in) {
        this.at = in.readLong();
        this.user = in.readParcelable(UserChat.class.getClassLoader());
    }

    /**
     * MessageHelper passes this CREATOR to createTypedArrayList to rebuild its seenBy list.
     */
    public static final Parcelable.Creator<SeenByModel> CREATOR = new Parcelable.Creator<SeenByModel>() {
        @Override
        public SeenByModel createFromParcel(Parcel source) {
            return new SeenByModel(source);
        }

        @Override
        public SeenByModel[] newArray(int size) {
            return new SeenByModel[size];
        }
    };

}
