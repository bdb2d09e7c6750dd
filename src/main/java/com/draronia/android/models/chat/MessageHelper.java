/*
 * One chat message with its ids, sender, type code, text, creation time and optional file,
 * location, seen-by list and extra data. Public fields are filled from outside, and the message
 * can be passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor form a pair that must list every field in the same order and with matching types.
 * The private localFilePath is also written to the Parcel, so it survives transfer along with the
 * public fields.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.extendables.BaseModelChat;

import java.util.List;

public class MessageHelper extends BaseModelChat implements Parcelable {

    public String _id;
    public String userID;
    public String roomID;
    public UserChat user;
    public int type;
    public String message;
    public long created;
    public FileModel file;
    public String localID;
    public LocationModel location;
    public List<SeenByModel> seenBy;
    public String data;

    /**
     * Kept private behind a getter and setter, unlike the other fields, but it is still written
     * into the Parcel below.
     */
    private String localFilePath;

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public MessageHelper() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here pairs position by position with a read in the Parcel constructor.
        // Adding a field means adding it at the same spot on both sides.
        dest.writeString(_id);
        dest.writeString(userID);
        dest.writeString(roomID);
        // writeParcelable records the object's class name, so the matching readParcelable must
        // receive a class loader that can find that class.
        dest.writeParcelable(user, flags);
        dest.writeInt(type);
        dest.writeString(message);
        dest.writeLong(created);
        dest.writeParcelable(file, flags);
        dest.writeString(localID);
        dest.writeParcelable(location, flags);
        // writeTypedList pairs with createTypedArrayList(SeenByModel.CREATOR) in the constructor.
        // Each element is written without its class name, so the reader needs the concrete
        // CREATOR.
        dest.writeTypedList(seenBy);
        dest.writeString(data);
        dest.writeString(localFilePath);
    }

    protected MessageHelper(Parcel in) {
        _id = in.readString();
        userID = in.readString();
        roomID = in.readString();
        // The class loader is passed here so that readParcelable can resolve the class name that
        // writeParcelable recorded.
        user = in.readParcelable(UserChat.class.getClassLoader());
        type = in.readInt();
        message = in.readString();
        created = in.readLong();
        file = in.readParcelable(FileModel.class.getClassLoader());
        localID = in.readString();
        location = in.readParcelable(LocationModel.class.getClassLoader());
        seenBy = in.createTypedArrayList(SeenByModel.CREATOR);
        data = in.readString();
        localFilePath = in.readString();
    }

    public static final Parcelable.Creator<MessageHelper> CREATOR = new Parcelable.Creator<MessageHelper>() {
        @Override
        public MessageHelper createFromParcel(Parcel source) {
            return new MessageHelper(source);
        }

        @Override
        public MessageHelper[] newArray(int size) {
            return new MessageHelper[size];
        }
    };

    @Override
    public String toString() {
        return "MessageHelper{" +
                "_id='" + _id + '\'' +
                ", userID='" + userID + '\'' +
                ", roomID='" + roomID + '\'' +
                ", user=" + user +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", created=" + created +
                ", file=" + file +
                ", localID='" + localID + '\'' +
                ", location=" + location +
                ", seenBy=" + seenBy +
                ", data='" + data + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                '}';
    }

}
