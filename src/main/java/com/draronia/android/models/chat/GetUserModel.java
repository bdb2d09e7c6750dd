/*
 * Wrapper whose result field holds a list of UserChat.
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

import java.util.List;

public class GetUserModel extends BaseModelChat {

    public List<UserChat> result;

}
