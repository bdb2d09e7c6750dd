package com.draronia.android.networking.api.chat;

import android.net.Uri;
import android.text.TextUtils;

import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.MessageSpice;
import com.draronia.android.models.chat.GetMessagesModel;
import com.draronia.android.models.chat.GetNewMessagesModel;
import com.draronia.android.models.chat.MessageHelper;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import org.springframework.http.HttpMethod;

/**
 * A room's messages from the chat server. Every message that comes back is stored with
 * MessageSpice.setMessageToDb, and the models' getMessages give the stored rows.
 */
public class MessagesApi {

    private static String path(String path, String roomId, String lastMessageId) {
        return path + "/" + Uri.encode(roomId)
                + (TextUtils.isEmpty(lastMessageId) ? "" : "?lastMessageId=" + Uri.encode(lastMessageId));
    }

    /**
     * GET message/list/ROOM: the newest page of the history, or with lastMessageId the page before
     * that message. The answer is {"result":[message…]}, oldest first.
     */
    public static class GetMessages extends CustomSpiceRequest<GetMessagesModel> {

        private String roomId;
        private String lastMessageId;
        private Chat chat;

        public GetMessages(String roomId, String lastMessageId, Chat chat) {
            super(GetMessagesModel.class);
            this.roomId = roomId;
            this.lastMessageId = lastMessageId;
            this.chat = chat;
        }

        @Override
        public GetMessagesModel loadDataFromNetwork() throws Exception {
            GetMessagesModel model = ConversationApi.exchange(this, HttpMethod.GET, path("message/list", roomId, lastMessageId),
                    null, NetworkUtils.getMessengerHeaders(), GetMessagesModel.class);
            if (model != null && model.result != null) {
                for (MessageHelper helper : model.result) {
                    model.getMessages().add(MessageSpice.setMessageToDb(helper, chat));
                }
            }
            return model;
        }
    }

    /**
     * GET message/new/ROOM?lastMessageId=ID: the messages after that one ({"data":{"messages":[…]}}).
     * When the chat is not open on screen, the messages of others raise its unread count.
     */
    public static class GetNewMessages extends CustomSpiceRequest<GetNewMessagesModel> {

        private String lastMessageId;
        private Chat chat;
        private boolean isChatOpen;

        public GetNewMessages(String lastMessageId, Chat chat, boolean isChatOpen) {
            super(GetNewMessagesModel.class);
            this.lastMessageId = lastMessageId;
            this.chat = chat;
            this.isChatOpen = isChatOpen;
        }

        @Override
        public GetNewMessagesModel loadDataFromNetwork() throws Exception {
            GetNewMessagesModel model = ConversationApi.exchange(this, HttpMethod.GET, path("message/new", chat.getRoomId(), lastMessageId),
                    null, NetworkUtils.getMessengerHeaders(), GetNewMessagesModel.class);
            if (model == null || model.data == null || model.data.messages == null) {
                return model;
            }
            int fromOthers = 0;
            for (MessageHelper helper : model.data.messages) {
                Message message = MessageSpice.setMessageToDb(helper, chat);
                model.getMessages().add(message);
                if (!message.isMe()) {
                    fromOthers++;
                }
            }
            if (!isChatOpen && fromOthers > 0) {
                // Re-read so that the modified time setMessageToDb stored is kept.
                Chat stored = ChatSpice.getChatByRoomId(chat.getRoomId());
                stored.setUnreadCount(stored.getUnreadCount() + fromOthers);
                stored.update();
            }
            return model;
        }
    }
}
