package com.draronia.android.models.chat;

import com.draronia.android.database.models.Message;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.draronia.android.extendables.BaseModelChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages newer than a given one. data is what the server sent; getMessages gives the same
 * messages as stored in the local database by the request.
 */
public class GetNewMessagesModel extends BaseModelChat {

    public GetNewMessagesResult data;

    @JsonIgnore
    private List<Message> messages = new ArrayList<>();

    public List<Message> getMessages() {
        return messages;
    }
}
