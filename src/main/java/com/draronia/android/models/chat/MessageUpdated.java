/*
 * Update event for a message, carrying user, room and a type code.
 */
package com.draronia.android.models.chat;

public class MessageUpdated {

    public String userID;
    public String roomID;
    public UserChat user;
    public int type;


}
