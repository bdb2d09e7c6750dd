/*
 * Identifies a chat participant by userID, with name kept only as a label. equals and hashCode
 * look at userID alone, so two instances with the same number but different names count as one
 * user in sets and maps. The object is bound from JSON and sent through a Parcel as userID, then
 * name.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A chat user as messages and logins carry it; userID is the phone number in digits only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserChat implements Parcelable {

    public String userID;
    public String name;

    public UserChat() {
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe comparison: two users with null ids are equal, and a null id never equals a
        // non-null one. The name is ignored, so {123, Ann} equals {123, A.}.
        return o instanceof UserChat && (userID == null ? ((UserChat) o).userID == null : userID.equals(((UserChat) o).userID));
    }

    @Override
    public int hashCode() {
        // Matches equals, since both depend only on userID; a null id hashes to 0.
        return userID == null ? 0 : userID.hashCode();
    }

    @Override
    public String toString() {
        return "UserChat{" +
                "userID='" + userID + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userID);
        dest.writeString(this.name);
    }

    protected UserChat(Parcel in) {
        this.userID = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<UserChat> CREATOR = new Parcelable.Creator<UserChat>() {
        @Override
        public UserChat createFromParcel(Parcel source) {
            return new UserChat(source);
        }

        @Override
        public UserChat[] newArray(int size) {
            return new UserChat[size];
        }
    };
}
