/*
 * Maps MessageHelper objects to Message rows and back, and keeps the owning chat's modified
 * timestamp in step with new messages. Writes find the row by localId (setMessageToDb,
 * updateTempMessageToDb) or by server messageId (updateStatus). The localId writes route field
 * copying through setHelperToMessage, which copies only non-empty strings so a partial helper does
 * not erase stored values. After a successful write, ChatSpice.updateChatModified moves the chat's
 * modified time. getMessages queues an async read whose result goes to OnMessagesFetched.
 */
package com.draronia.android.database.spice;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.SelectListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListenerAdapter;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Message;
import com.draronia.android.models.chat.FileModel;
import com.draronia.android.models.chat.FileModelDetails;
import com.draronia.android.models.chat.LocationModel;
import com.draronia.android.models.chat.MessageHelper;

import java.util.List;

public class MessageSpice {
    /**
     * Upserts by localId. The chat argument only decides whether to move the chat's modified time;
     * null skips that step. Example: chat modified 100 with message created 150 sets the chat to
     * 150, while a message created 90 leaves it at 100. The chat is touched only after the message
     * write succeeds.
     */
    public static Message setMessageToDb(MessageHelper messageHelper, Chat chat) throws DBWritingException {
        boolean isExist = false;

        Message message = new Select().from(Message.class).where(Condition.column("localId")
                .eq(messageHelper.localID))
                .querySingle();

        if (message != null) {
            isExist = true;
        } else {
            message = new Message();
        }

        // setHelperToMessage mutates and returns the same instance; the assignment just keeps that
        // reference.
        message = setHelperToMessage(message, messageHelper);

        try {
            if (isExist) {
                message.update();
            } else {
                message.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBWritingException();
        }

        if (chat != null && chat.getModified() < message.getCreated()) {
            ChatSpice.updateChatModified(message.getRoomId(), message.getCreated());
        }

        return message;
    }

    /**
     * Looks up by server messageId and returns null when not found. The chat's modified is set to
     * this message's time only when that moves it forward.
     */
    public static Message updateStatus(String messageId, int newStatus) throws DBWritingException {
        Message message = new Select().from(Message.class)
                .where(Condition.column("messageId")
                        .eq(messageId))
                .querySingle();
        if (message != null) {
            message.setStatus(newStatus);
            try {
                message.update();
            } catch (Exception e) {
                e.printStackTrace();
                throw new DBWritingException();
            }
            // No Chat object is passed in here, so the chat is looked up by the message's roomId
            // before the forward-only comparison.
            Chat chat = new Select().from(Chat.class)
                    .where(Condition.column("roomId")
                            .eq(message.getRoomId()))
                    .querySingle();
            if (chat != null && chat.getModified() < message.getCreated()) {
                ChatSpice.updateChatModified(message.getRoomId(), message.getCreated());
            }
        }
        return message;
    }

    /**
     * Updates a message that already exists under its localId; if none exists it throws before
     * writing anything. Unlike setMessageToDb, it sets the chat's modified to this message's
     * created time with no comparison, even when that is older.
     */
    public static Message updateTempMessageToDb(MessageHelper messageHelper) throws DBWritingException {
        Message message = new Select().from(Message.class).where(Condition.column("localId")
                .eq(messageHelper.localID))
                .querySingle();

        if (message == null) throw new DBWritingException();

        message = setHelperToMessage(message, messageHelper);

        try {
            message.update();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBWritingException();
        }

        ChatSpice.updateChatModified(message.getRoomId(), message.getCreated());

        return message;
    }

    /**
     * String fields overwrite the stored value only when non-empty. type is always copied, and
     * created is copied whenever it differs, including to 0. userId comes from userID first, and
     * from the nested user only when userID is empty.
     */
    private static Message setHelperToMessage(Message message, MessageHelper messageHelper) {
        if (!TextUtils.isEmpty(messageHelper._id)) {
            message.setMessageId(messageHelper._id);
        }

        message.setType(messageHelper.type);

        if (!TextUtils.isEmpty(messageHelper.userID)) {// user id given directly
            message.setUserId(messageHelper.userID);
        } else if (messageHelper.user != null && !TextUtils.isEmpty(messageHelper.user.userID)) {// otherwise taken from the nested user
            message.setUserId(messageHelper.user.userID);
        }


        if (!TextUtils.isEmpty(messageHelper.roomID)) {
            message.setRoomId(messageHelper.roomID);
        }

        if (!TextUtils.isEmpty(messageHelper.message)) {
            message.setMessage(messageHelper.message);
        }

        if (message.getCreated() != messageHelper.created) {
            message.setCreated(messageHelper.created);
        }

        if (!TextUtils.isEmpty(messageHelper.localID)) {
            message.setLocalId(messageHelper.localID);
        }

        // When a location is present, both coordinates are copied, including zero values.
        if (messageHelper.location != null) {
            message.setLat(messageHelper.location.lat);
            message.setLon(messageHelper.location.lng);
        }

        // File data is copied only when file.file has a non-empty id. The ternary turns a null
        // file.file into "", so that case is rejected. The name and thumb id are added only when
        // they are present.
        if (messageHelper.file != null && !TextUtils.isEmpty(messageHelper.file.file != null ? messageHelper.file.file.id : "")) {
            message.setFileId(messageHelper.file.file.id);
            if (!TextUtils.isEmpty(messageHelper.file.file.name)) {
                message.setFileName(messageHelper.file.file.name);
            }
            if (messageHelper.file.thumb != null && !TextUtils.isEmpty(messageHelper.file.thumb.id)) {
                message.setThumbId(messageHelper.file.thumb.id);
            }
        }

        if (!TextUtils.isEmpty(messageHelper.getLocalFilePath())) {
            message.setLocalFilePath(messageHelper.getLocalFilePath());
        }
        if (!TextUtils.isEmpty(messageHelper.data)) {
            // Single quotes become double quotes before storage, for example {'a':1} is stored as
            // {"a":1}.
            message.setData(messageHelper.data.replaceAll("'","\""));
        }

        return message;
    }

    /**
     * Reverse mapping that fills the given helper in place and returns it. A stored field that is
     * empty leaves the helper's existing value unchanged.
     */
    public static MessageHelper setMessageToHelper(MessageHelper messageHelper, Message message) {
        if (!TextUtils.isEmpty(message.getMessageId())) {
            messageHelper._id = message.getMessageId();
        }

        messageHelper.type = message.getType();

        if (!TextUtils.isEmpty(message.getUserId())) {
            messageHelper.userID = message.getUserId();
        }

        if (!TextUtils.isEmpty(message.getRoomId())) {
            messageHelper.roomID = message.getRoomId();
        }

        if (!TextUtils.isEmpty(message.getMessage())) {
            messageHelper.message = message.getMessage();
        }

        if (messageHelper.created != message.getCreated()) {
            messageHelper.created = message.getCreated();
        }

        if (!TextUtils.isEmpty(message.getLocalId())) {
            messageHelper.localID = message.getLocalId();
        }

        // location is rebuilt only when both coordinates are non-zero, so a stored point with
        // either coordinate exactly 0 leaves the helper's location as it was.
        if (message.getLat() != 0 && message.getLon() != 0) {
            LocationModel locationModel = new LocationModel();
            locationModel.lng = message.getLon();
            locationModel.lat = message.getLat();
            messageHelper.location = locationModel;
        }

        if (!TextUtils.isEmpty(message.getLocalFilePath())) {
            messageHelper.setLocalFilePath(message.getLocalFilePath());
        }

        // The file name is copied even when empty. A thumb model is attached only when a thumb id
        // was stored.
        if (!TextUtils.isEmpty(message.getFileId())) {
            FileModel fileModel = new FileModel();
            FileModelDetails modelDetails = new FileModelDetails();
            modelDetails.id = message.getFileId();
            modelDetails.name = message.getFileName();
            fileModel.file = modelDetails;
            if (!TextUtils.isEmpty(message.getThumbId())) {
                FileModelDetails thumbDetails = new FileModelDetails();
                thumbDetails.id = message.getThumbId();
                fileModel.thumb = thumbDetails;
            }
            messageHelper.file = fileModel;
        }

        if (!TextUtils.isEmpty(message.getData())) {
            messageHelper.data = message.getData();
        }

        return messageHelper;
    }

    /**
     * Queues an async query for the room's messages, newest created first. A null listener means
     * the result is dropped.
     */
    public static void getMessages(String roomId, final OnMessagesFetched listener) {
        TransactionManager.getInstance().addTransaction(new SelectListTransaction<>(new Select().from(Message.class)
                .where(Condition.column("roomId")
                        .eq(roomId))
                .orderBy(false, "created"), new TransactionListenerAdapter<List<Message>>() {
            @Override
            public void onResultReceived(List<Message> messages) {
                if (listener != null) {
                    listener.onMessagesFetched(messages);
                }
            }
        }));
    }

    public interface OnMessagesFetched {
        void onMessagesFetched(List<Message> messageList);
    }
}
