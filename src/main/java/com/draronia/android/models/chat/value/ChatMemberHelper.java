/*
 * Chat member record bound from JSON and carried in ChatHelper.users through a Parcel. It writes
 * four strings, then the nested additional info. The Parcel constructor reads them back in exactly
 * that order. CREATOR is what ChatHelper's createTypedArrayList calls to rebuild each member, so
 * changing the field order here also affects every parcelled conversation.
 */
package com.draronia.android.models.chat.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMemberHelper implements Parcelable {
    public String _id;
    public String displayName;
    public String telNumber;
    public String username;
    public ChatMemberAdditionalInfo additionalInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.displayName);
        dest.writeString(this.telNumber);
        dest.writeString(this.username);
        // Forwards the caller's flags to the nested write, whereas ChatHelper passes 0 for its
        // nested Parcelables.
        dest.writeParcelable(this.additionalInfo, flags);
    }

    public ChatMemberHelper() {
    }
    /**
     * Sets three fields; _id and username stay null.
     */
    public ChatMemberHelper(String displayName, String telNumber, ChatMemberAdditionalInfo additionalInfo) {
        this.displayName = displayName;
        this.telNumber = telNumber;
        this.additionalInfo = additionalInfo;
    }
    protected ChatMemberHelper(Parcel in) {
        this._id = in.readString();
        this.displayName = in.readString();
        this.telNumber = in.readString();
        this.username = in.readString();
        // The class loader lets the Parcel resolve ChatMemberAdditionalInfo; a null written above
        // is read back as null.
        this.additionalInfo = in.readParcelable(ChatMemberAdditionalInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ChatMemberHelper> CREATOR = new Parcelable.Creator<ChatMemberHelper>() {
        @Override
        public ChatMemberHelper createFromParcel(Parcel source) {
            return new ChatMemberHelper(source);
        }

        @Override
        public ChatMemberHelper[] newArray(int size) {
            return new ChatMemberHelper[size];
        }
    };
}
