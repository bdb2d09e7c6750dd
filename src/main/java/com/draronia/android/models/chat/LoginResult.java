/*
 * Login result holding a token and its UserChat.
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

public class LoginResult extends BaseModelChat {

    public String token;
    public UserChat user;

}
