/*
 * Login payload that pairs an auth token with the UserChat it belongs to. toString prints "null"
 * when user is absent.
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

public class ChatLogin extends BaseModelChat {

    public String token;
    public UserChat user;

    @Override
    public String toString() {
        return "ChatLogin{" +
                "token='" + token + '\'' +
                ", user=" + (user != null ? user.toString() : "null") +
                '}';
    }

}
