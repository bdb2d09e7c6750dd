/*
 * Typing notice carrying user, room and a type code.
 */
package com.draronia.android.models.chat;

public class SendTyping {

    public String userID;
    public String roomID;
    public UserChat user;
    public int type;

}
