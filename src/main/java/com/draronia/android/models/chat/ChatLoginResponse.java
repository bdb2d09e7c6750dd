/*
 * Response wrapper whose single result field holds the ChatLogin. A missing result prints as
 * "null".
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

public class ChatLoginResponse extends BaseModelChat {

    public ChatLogin result;

    @Override
    public String toString() {
        return "ChatLoginResponse{" +
                "result=" + (result != null ? result.toString() : "null") +
                '}';
    }

}
