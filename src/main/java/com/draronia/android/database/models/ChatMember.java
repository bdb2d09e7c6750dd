package com.draronia.android.database.models;

import com.draronia.android.extendables.BaseModelDatabase;

/**
 * One member of a chat room as the chat server lists it. phoneNumberId is "+" and the member's
 * digits, the form Numbers.number uses, so a member joins to the local contact.
 */
public class ChatMember extends BaseModelDatabase {

    long id;

    String roomId;

    String phoneNumberId;

    /**
     * The member's id on the chat server.
     */
    String userId;

    String name;

    String avatar;

    public ChatMember() {
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setPhoneNumberId(String phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
