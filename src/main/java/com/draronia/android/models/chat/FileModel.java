/*
 * Pairs an attachment's stored file with its thumbnail. It is bound from JSON by Jackson and
 * carried in a Parcel, where each part is written as a nested FileModelDetails parcelable.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An uploaded attachment and its thumbnail; thumb is null when the server made none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileModel implements Parcelable {

    public FileModelDetails file;
    public FileModelDetails thumb;

    public FileModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records a null marker for a missing thumb, so readParcelable gives null
        // back. The order file, thumb must match the constructor's reads.
        dest.writeParcelable(this.file, flags);
        dest.writeParcelable(this.thumb, flags);
    }

    protected FileModel(Parcel in) {
        // The class loader of FileModelDetails lets the Parcel find that class's CREATOR when it
        // unmarshals each part.
        this.file = in.readParcelable(FileModelDetails.class.getClassLoader());
        this.thumb = in.readParcelable(FileModelDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel source) {
            return new FileModel(source);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };
}
