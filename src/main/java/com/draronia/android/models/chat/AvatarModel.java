/*
 * Holds a conversation's picture as two strings. Jackson fills the public fields from JSON, and
 * the Parcel constructor rebuilds them in the order writeToParcel wrote them, so the object can
 * pass between Android components.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Conversation picture: file and thumb are file ids on the chat server, or, for a local SMS chat,
 * both the contact's photo path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvatarModel implements Parcelable {

    public String file;
    public String thumb;

    public AvatarModel() {
    }

    /**
     * Puts the same path in both fields, so either one yields the photo.
     */
    public AvatarModel(String path) {
        this.file = path;
        this.thumb = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, file then thumb, must match the reads in the Parcel constructor, or the
        // two values come back swapped.
        dest.writeString(this.file);
        dest.writeString(this.thumb);
    }

    protected AvatarModel(Parcel in) {
        this.file = in.readString();
        this.thumb = in.readString();
    }

    public static final Parcelable.Creator<AvatarModel> CREATOR = new Parcelable.Creator<AvatarModel>() {
        @Override
        public AvatarModel createFromParcel(Parcel source) {
            return new AvatarModel(source);
        }

        @Override
        public AvatarModel[] newArray(int size) {
            return new AvatarModel[size];
        }
    };
}
