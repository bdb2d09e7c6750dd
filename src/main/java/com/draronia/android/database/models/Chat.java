/*
 * Chat is a DBFlow-persisted chat room model that can also be passed in a Parcel. Its columns are
 * stored through the generated adapter and container. Display helpers build on getChatMembers, a
 * lazily cached join of the room's members with local number and contact data. getChatName and
 * getChatImage read the type field: for type 2 or 3 they use the chat's own name and thumb, and
 * for any other type they use the first member whose phone number differs from the current user's.
 * The member cache and the last message are fetched once and kept until resetChatMembers is called
 * or the object is discarded.
 */
package com.draronia.android.database.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.ColumnAlias;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.extendables.BaseModelDatabase;
import com.draronia.android.models.ChatMemberUser;

import java.util.Iterator;
import java.util.List;

public class Chat extends BaseModelDatabase implements Parcelable {
    /**
     * The persisted fields are package-private so the generated adapter and container in this
     * package can read and assign them directly, without the getters and setters.
     */
    long id;

    String roomId;

    String owner;

    String name;

    String image;

    String thumb;

    int type;

    String lastMessageText;

    int lastMessageType;

    long modified;

    int unreadCount;

    int removedMeFromChat;

    long deletedAt;

    long addAt;

    /**
     * Cached result of getLastMessage. It is not persisted and not parceled, so a parceled copy
     * queries it again.
     */
    private Message lastMessage;

    /**
     * Cached result of getChatMembers. It is parceled, so an unparceled Chat can show its members
     * without a database query.
     */
    private List<ChatMemberUser> membersList;

    // Chat members of this room, joined with local numbers and contacts for display data.
    public List<ChatMemberUser> getChatMembers() {
        // The query runs only on the first call or after resetChatMembers. Both joins are LEFT
        // joins, so members with no matching number or contact are still returned, with null local
        // fields. Grouping by chatServerUserId collapses the duplicate rows produced when one
        // number matches several contacts, so each server user appears once.
        if (this.membersList == null) {
            this.membersList = new Select(
                    ColumnAlias.columnWithTable("U", "name").as("localName"),
                    ColumnAlias.column("webPhotoUrl").as("localWebImage"),
                    ColumnAlias.column("userPhotoPath").as("localImage"),
                    ColumnAlias.column("colorHex").as("localHexColor"),
                    ColumnAlias.columnWithTable("CM", "phoneNumberId").as("phoneNumberId"),
                    ColumnAlias.columnWithTable("CM", "name").as("chatServerName"),
                    ColumnAlias.column("avatar").as("chatServerImage"),
                    ColumnAlias.column("userId").as("chatServerUserId")
                    )
                    .from(ChatMember.class).as("CM")
                    .join(Numbers.class, Join.JoinType.LEFT).as("N").on(Condition.column(ColumnAlias.columnWithTable("CM", "phoneNumberId")).eq(ColumnAlias.columnWithTable("N", "number")))
                    .join(Users.class, Join.JoinType.LEFT).as("U").on(Condition.column(ColumnAlias.columnWithTable("N", "phoneContactId")).eq(ColumnAlias.columnWithTable("U", "phoneContactId")))
                    .where(Condition.column(ColumnAlias.columnWithTable("CM", "roomId")).eq(this.roomId))
                    .groupBy("chatServerUserId")
                    .queryCustomList(ChatMemberUser.class);
        }

        return this.membersList;
    }

    /**
     * Clears the member cache so the next getChatMembers call reloads from the database, for
     * example after membership has changed.
     */
    public void resetChatMembers() {
        this.membersList = null;
    }

    public Message getLastMessage() {
        // Picks this room's Message rows sorted by created, highest first, and keeps one. If the
        // room has no messages, the result stays null and the query runs again on the next call.
        if (this.lastMessage == null) {
            this.lastMessage = new Select().from(Message.class)
                    .where(Condition.column("roomId").eq(getRoomId()))
                    .orderBy(false, "created").limit(1).querySingle();
        }

        return this.lastMessage;
    }

    public String getChatName() {
        String chatName;

        ChatMemberUser otherMember;

        // Types 2 and 3 use the stored name. Any other type takes the first member whose
        // phoneNumberId is not the current user's number. For example, with members [me, X] the
        // name is X's name. If only the user is listed, the result is "New group".
        if (getType() == 3 ||
                getType() == 2)
            chatName = getName();
        else {
            Iterator it = getChatMembers().iterator();

            otherMember = null;
            while (it.hasNext()) {
                ChatMemberUser item = (ChatMemberUser) it.next();

                if (!item.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber())) {
                    otherMember = item;
                    break;
                }
            }

            if (otherMember != null)
                chatName = otherMember.getName();
            else
                chatName = "New group";
        }
        return chatName;
    }

    public String getChatImage() {
        String chatImage;

        ChatMemberUser otherMember;

        // For types other than 2 and 3, the result is the other member's avatar, or "" when no
        // other member is found. Type 3 returns thumb unchanged, which may be null. Type 2 builds
        // a server avatar address from thumb.
        if (getType() != 3 && getType() != 2) {
            Iterator it = getChatMembers().iterator();

            chatImage = "";
            otherMember = null;
            while (it.hasNext()) {
                ChatMemberUser item = (ChatMemberUser) it.next();

                if (!item.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber())) {
                    otherMember = item;
                    break;
                }
            }

            if (otherMember != null)
                chatImage = otherMember.getAvatar();
        }
        else if (getType() == 3)
            chatImage = getThumb();
        else {
            // An empty or null thumb gives "" instead of building an address that ends with
            // nothing after the avatar path.
            if (!TextUtils.isEmpty(getThumb()))
                chatImage = com.draronia.android.utils.Tools.backend(String.format("%s%s%s", "http://chat-server.example/api/v1/", "file/avatar/", getThumb()));
            else
                chatImage = "";
        }

        return chatImage;
    }

    public ChatMemberUser getOtherChatMember() {
        Iterator it = getChatMembers().iterator();

        while (it.hasNext()) {
            ChatMemberUser item = (ChatMemberUser) it.next();

            // Returns the first member whose phone number is not the current user's, in query
            // order, or null if every member matches.
            if (!item.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber()))
                return item;
        }

        return null;
    }

    public boolean chatAdminIsMe() {
        for(ChatMemberUser item: getChatMembers()) {
            // True only when a single member is both the owner, meaning owner equals that member's
            // chatServerUserId, and has the current user's phone number. Either condition alone is
            // not enough.
            if (getOwner().equals(item.getChatServerUserId()) &&
                    item.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber()))
                return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "id=" + id +
                ", roomId='" + roomId + '\'' +
                ", owner='" + owner + '\'' +
                ", name='" + name + '\'' +
                ", image='" + image + '\'' +
                ", thumb='" + thumb + '\'' +
                ", type=" + type +
                ", modified=" + modified +
                ", unreadCount=" + unreadCount +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getRemovedMeFromChat() {
        return removedMeFromChat;
    }

    public void setRemovedMeFromChat(int removedMeFromChat) {
        this.removedMeFromChat = removedMeFromChat;
    }

    public long getAddAt() {
        return addAt;
    }

    public void setAddAt(long addAt) {
        this.addAt = addAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.roomId);
        dest.writeString(this.owner);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.thumb);
        dest.writeInt(this.type);
        dest.writeString(this.lastMessageText);
        dest.writeInt(this.lastMessageType);
        dest.writeLong(this.modified);
        dest.writeInt(this.unreadCount);
        dest.writeInt(this.removedMeFromChat);
        dest.writeLong(this.deletedAt);
        dest.writeLong(this.addAt);
        // The member list is written last and read last with createTypedArrayList. lastMessage is
        // not written, so only the cached members survive parceling.
        dest.writeTypedList(this.membersList);
    }

    /**
     * The no-argument constructor is used by the adapter's newInstance and by toModel in the
     * container.
     */
    public Chat() {
    }

    protected Chat(Parcel in) {
        this.id = in.readLong();
        this.roomId = in.readString();
        this.owner = in.readString();
        this.name = in.readString();
        this.image = in.readString();
        this.thumb = in.readString();
        this.type = in.readInt();
        this.lastMessageText = in.readString();
        this.lastMessageType = in.readInt();
        this.modified = in.readLong();
        this.unreadCount = in.readInt();
        this.removedMeFromChat = in.readInt();
        this.deletedAt = in.readLong();
        this.addAt = in.readLong();
        // Restores the cached member list using ChatMemberUser.CREATOR, matching the
        // writeTypedList call in writeToParcel.
        this.membersList = in.createTypedArrayList(ChatMemberUser.CREATOR);
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
