/*
 * Conversation record that Jackson binds from JSON and that travels between Android components as
 * a Parcelable. A Parcel is a flat stream with no field tags, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order and with the same types. Otherwise
 * every later value is misread. CREATOR is how the platform rebuilds instances. The nested avatar
 * and lastMessage are written as Parcelables, and users is written as a typed list of
 * ChatMemberHelper.
 */
package com.draronia.android.models.chat.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.chat.AvatarModel;
import com.draronia.android.models.chat.MessageHelper;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatHelper implements Parcelable {
    public int __v;
    public String owner;
    public String name;
    public String _id;
    public AvatarModel avatar;
    public MessageHelper lastMessage;
    public List<ChatMemberHelper> users;
    public long addAt;
    public int unreadCount;
    public int type;
    public long created;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.__v);
        dest.writeString(this.owner);
        dest.writeString(this.name);
        dest.writeString(this._id);
        // Passes flag 0 here instead of the incoming flags. A null avatar is written as a null
        // marker and comes back null from readParcelable.
        dest.writeParcelable(this.avatar, 0);
        dest.writeParcelable(this.lastMessage, 0);
        // writeTypedList writes the size first, or -1 for a null list, so createTypedArrayList
        // below restores either the list or null.
        dest.writeTypedList(users);
        dest.writeLong(this.addAt);
        dest.writeInt(this.unreadCount);
        dest.writeInt(this.type);
        dest.writeLong(this.created);
    }
    public ChatHelper() {
    };
    /**
     * Builds a partial record with only id, name and avatar set; every other field keeps its Java
     * default (null or 0).
     */
    public ChatHelper(String roomId, String tittle, AvatarModel avarMode) {
        this._id = roomId;
        this.name = tittle;
        this.avatar = avarMode;
    }
    protected ChatHelper(Parcel in) {
        this.__v = in.readInt();
        this.owner = in.readString();
        this.name = in.readString();
        this._id = in.readString();
        // The class loader lets the Parcel create the AvatarModel class it recorded during the
        // write.
        this.avatar = in.readParcelable(AvatarModel.class.getClassLoader());
        this.lastMessage = in.readParcelable(MessageHelper.class.getClassLoader());
        // Uses ChatMemberHelper.CREATOR to rebuild each element, in step with writeTypedList
        // above.
        this.users = in.createTypedArrayList(ChatMemberHelper.CREATOR);
        this.addAt = in.readLong();
        this.unreadCount = in.readInt();
        this.type = in.readInt();
        this.created = in.readLong();
    }

    public static final Parcelable.Creator<ChatHelper> CREATOR = new Parcelable.Creator<ChatHelper>() {
        @Override
        public ChatHelper createFromParcel(Parcel source) {
            return new ChatHelper(source);
        }

        @Override
        public ChatHelper[] newArray(int size) {
            return new ChatHelper[size];
        }
    };

    /**
     * Only the created timestamp has a setter; the other fields are assigned directly.
     */
    public void setCreated(long created){
        this.created = created;
    }

}
