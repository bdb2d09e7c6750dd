/*
 * Response wrapper whose result field holds a LoginResult.
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

public class Login extends BaseModelChat {

    public LoginResult result;

}
