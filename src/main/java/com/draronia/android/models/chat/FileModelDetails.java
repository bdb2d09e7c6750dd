/*
 * A two-string record of a server-side file, bound from JSON by Jackson and flattened to a Parcel
 * as id, then name.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file stored on the chat server: its id (for the download URL) and its original name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileModelDetails implements Parcelable {

    public String id;
    public String name;

    public FileModelDetails() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads them. writeString accepts null,
        // so a missing name comes back as null.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected FileModelDetails(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<FileModelDetails> CREATOR = new Parcelable.Creator<FileModelDetails>() {
        @Override
        public FileModelDetails createFromParcel(Parcel source) {
            return new FileModelDetails(source);
        }

        @Override
        public FileModelDetails[] newArray(int size) {
            return new FileModelDetails[size];
        }
    };
}
