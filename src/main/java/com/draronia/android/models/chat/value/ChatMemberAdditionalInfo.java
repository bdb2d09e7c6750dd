/*
 * Extra profile data for a chat member, an avatar string and a name, bound from JSON and made
 * Parcelable so it can nest inside ChatMemberHelper. The Parcel constructor reads the two strings
 * in the same order writeToParcel writes them. Swapping either side would silently swap avatar and
 * name, because both are plain strings.
 */
package com.draronia.android.models.chat.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMemberAdditionalInfo implements Parcelable {
    public String avatar;
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.avatar);
        dest.writeString(this.name);
    }

    public ChatMemberAdditionalInfo() {
    }
    /**
     * Sets only the avatar; name stays null.
     */
    public ChatMemberAdditionalInfo(String avatar){
        this.avatar = avatar;
    }
    protected ChatMemberAdditionalInfo(Parcel in) {
        this.avatar = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<ChatMemberAdditionalInfo> CREATOR = new Parcelable.Creator<ChatMemberAdditionalInfo>() {
        @Override
        public ChatMemberAdditionalInfo createFromParcel(Parcel source) {
            return new ChatMemberAdditionalInfo(source);
        }

        @Override
        public ChatMemberAdditionalInfo[] newArray(int size) {
            return new ChatMemberAdditionalInfo[size];
        }
    };
}
