/*
 * Copies server chat data (ChatHelper) into the local Chat and ChatMember tables, and offers
 * lookups, list queries and deletes over them. setChatToDb finds the chat row by roomId, copies
 * only changed or non-empty fields, and inserts or updates the row. It then upserts each server
 * member through setChatMemberToDb and queues deletes for stored members missing from the server
 * list. The list queries and delete helpers hand work to the DBFlow TransactionManager, so they
 * return before the work runs, and results reach callers through OnChatListFetched. The getters
 * and updateChatModified run synchronously on the calling thread.
 */
package com.draronia.android.database.spice;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.DeleteTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.SelectListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListenerAdapter;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.ColumnAlias;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.ChatMember;
import com.draronia.android.database.models.Message;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.models.chat.value.ChatMemberHelper;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import java.util.List;

public class ChatSpice {

    /**
     * Upserts the chat keyed by roomId and returns the stored row, re-read after an insert. A
     * failed save or update throws DBWritingException. Member writes happen only after the chat
     * row is written, so an exception there leaves the chat row already changed.
     */
    public static Chat setChatToDb(ChatHelper chatHelper) throws DBWritingException {
        boolean isExist = false;
        Chat chat = new Select().from(Chat.class).where(Condition.column("roomId")
                .eq(chatHelper._id))
                .querySingle();
        if (chat != null) {
            isExist = true;
        } else {
            chat = new Chat();
        }

        // A string field is overwritten only when isUpdated sees a non-empty new value that
        // differs from the stored one, or when the row is new. For example, a stored name "A" with
        // an incoming empty name keeps "A". chatHelper.avatar is read here with no null check, so
        // callers must supply it.
        if (isUpdated(chat.getOwner(),chatHelper.owner) || !isExist) {
            chat.setOwner(chatHelper.owner);
        }
        if (isUpdated(chat.getImage(),chatHelper.avatar.file) || !isExist) {
            chat.setImage(chatHelper.avatar.file);
        }
        if (isUpdated(chat.getThumb(),chatHelper.avatar.thumb) || !isExist) {
            chat.setThumb(chatHelper.avatar.thumb);
        }
        if (isUpdated(chat.getName(),chatHelper.name) || !isExist) {
            chat.setName(chatHelper.name);
        }
        // created seeds modified only for new rows. An existing row keeps its modified value
        // unless a lastMessage below replaces it.
        if (!isExist) {
            chat.setModified(chatHelper.created);
        }
        // addAt (here) and unreadCount (below) are copied on every call, even when empty or zero.
        chat.setAddAt(chatHelper.addAt);

        // The last message's time replaces modified for both new and existing chats. The list
        // queries sort on modified, newest first.
        if(chatHelper.lastMessage!=null) {
            chat.setLastMessageText(chatHelper.lastMessage.message);
            chat.setLastMessageType(chatHelper.lastMessage.type);
            chat.setModified(chatHelper.lastMessage.created);
        }

        if (isUpdated(chat.getRoomId(),chatHelper._id) || !isExist) {
            chat.setRoomId(chatHelper._id);
        }


        if (chatHelper.users == null) {
            // chats without a member list are stored with type 3 (hidden from the online list)
            chat.setType(3);
        } else {
            chat.setType(chatHelper.type);
        }


        chat.setUnreadCount(chatHelper.unreadCount);

        // Every sync from the server clears the removed-me flag back to 0.
        chat.setRemovedMeFromChat(0);

        try {
            if (isExist) {
                chat.update();
            } else {
                chat.save();
                // Re-reads the row by roomId after the insert, so the caller gets the row as the
                // database stored it rather than the in-memory object.
                chat = new Select().from(Chat.class).where(Condition.column("roomId")
                        .eq(chatHelper._id))
                        .querySingle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBWritingException();
        }

        // Members are reconciled only when the server sent a list. A null list leaves stored
        // members untouched.
        if (chatHelper.users != null) {
            for (ChatMemberHelper userHelper : chatHelper.users) {
                // An exception from one member write stops the loop, so later members and the
                // stale-member cleanup below are skipped.
                setChatMemberToDb(chat.getRoomId(), userHelper);
            }
            //Delete all ChatMembers that are not from server list
            List<ChatMemberUser> chatMembers = chat.getChatMembers();
            // Each stored member is matched against the server list by server user id, at a cost
            // of stored count times server count comparisons.
            for (ChatMemberUser chatMemberUser : chatMembers) {
                boolean isChatMemberInServerList = false;
                for (ChatMemberHelper userHelper : chatHelper.users) {
                    if (chatMemberUser.getChatServerUserId().equals(userHelper._id)) {
                        isChatMemberInServerList = true;
                        break;
                    }
                }
                if (!isChatMemberInServerList) {
                    // The delete is only queued, so the members may still be in the table when
                    // this method returns.
                    TransactionManager.getInstance().addTransaction(new DeleteTransaction<ChatMember>(DBTransactionInfo.create(), ChatMember.class,
                            Condition.column("userId").eq(chatMemberUser.getChatServerUserId()),
                            Condition.column("roomId").eq(chat.getRoomId())));
                }
            }
        }

        return chat;
    }

    /**
     * Returns true when the old value is empty and the new one is not, or when both are non-empty
     * and differ. It returns false whenever the new value is null or "", so an empty incoming
     * value never clears a stored one. Examples: ("a","b") gives true, ("a","") gives false,
     * ("","x") gives true, (null,null) gives false.
     */
    public static boolean isUpdated(String olds, String news){
        if (TextUtils.isEmpty(olds) && !TextUtils.isEmpty(news)) {
            return true;
        } else if(!TextUtils.isEmpty(olds) && !TextUtils.isEmpty(news)){
            return !olds.equals(news);
        }
        return false;
    }

    /**
     * Request wrapper around setChatToDb. loadDataFromNetwork makes no network call; it writes the
     * local database. When the write throws, it returns a new unsaved Chat instead of failing.
     */
    public static class SetChat extends CustomSpiceRequest<Chat> {

        private ChatHelper chatHelper;

        public SetChat(ChatHelper chatHelper) {
            super(Chat.class);
            this.chatHelper = chatHelper;
        }

        @Override
        public Chat loadDataFromNetwork() {
            Chat chat = new Chat();
            try {
                chat = setChatToDb(chatHelper);
            } catch (DBWritingException e) {
                e.printStackTrace();
            }
            return chat;
        }
    }

    /**
     * Queues an async query for chats whose type is not 3, sorted by modified descending (orderBy
     * false). The listener may be null, in which case the query still runs and the result is
     * dropped.
     */
    public static void getOnlineChatList(final OnChatListFetched listener) {
        TransactionManager.getInstance().addTransaction(new SelectListTransaction<>(new Select().from(Chat.class)
                .where(Condition.column("type").isNot(3))
                .orderBy(false, "modified"),
                new TransactionListenerAdapter<List<Chat>>() {
                    @Override
                    public void onResultReceived(List<Chat> chatList) {
                        if (listener != null) {
                            listener.onChatListFetched(chatList);
                        }
                    }
                }));
    }


    /**
     * Same as getOnlineChatList but without the type filter, so type-3 chats are included.
     */
    public static void getAllChatList(final OnChatListFetched listener) {
        TransactionManager.getInstance().addTransaction(new SelectListTransaction<>(new Select().from(Chat.class)
                .orderBy(false, "modified"),
                new TransactionListenerAdapter<List<Chat>>() {
                    @Override
                    public void onResultReceived(List<Chat> chatList) {
                        if (listener != null) {
                            listener.onChatListFetched(chatList);
                        }
                    }
                }));
    }

    /**
     * Inner-joins Chat to Message on roomId and keeps chats with at least one message text
     * containing searchingText. Chats with no messages can never match. The group by roomId makes
     * each matching chat appear once however many messages match. Any % or _ inside searchingText
     * acts as a LIKE wildcard.
     */
    public static void getSearchChatList(String searchingText, final OnChatListFetched listener) {
        TransactionManager.getInstance().addTransaction(new SelectListTransaction<>(new Select(
                ColumnAlias.columnWithTable("C", "type"),
                ColumnAlias.columnWithTable("C", "name"),
                ColumnAlias.columnWithTable("C", "owner"),
                ColumnAlias.columnWithTable("C", "deletedAt"),
                ColumnAlias.columnWithTable("C", "id"),
                ColumnAlias.columnWithTable("C", "image"),
                ColumnAlias.columnWithTable("C", "lastMessageText"),
                ColumnAlias.columnWithTable("C", "lastMessageType"),
                ColumnAlias.columnWithTable("C", "modified"),
                ColumnAlias.columnWithTable("C", "roomId"),
                ColumnAlias.columnWithTable("C", "unreadCount")
        )
                .from(Chat.class).as("C")
                .join(Message.class, Join.JoinType.INNER).as("M")
                .on(Condition.column(ColumnAlias.columnWithTable("C", "roomId"))
                        .eq(ColumnAlias.columnWithTable("M", "roomId")))
                .where(Condition.column(ColumnAlias.columnWithTable("M", "message"))
                        .like("%" + searchingText + "%"))
                .groupBy(ColumnAlias.columnWithTable("C", "roomId"))
                .orderBy(false, "modified"),
                new TransactionListenerAdapter<List<Chat>>() {
                    @Override
                    public void onResultReceived(List<Chat> chatList) {
                        if (listener != null) {
                            listener.onChatListFetched(chatList);
                        }
                    }
                }));
    }

    public interface OnChatListFetched {
        void onChatListFetched(List<Chat> chatList);
    }

    /**
     * Upserts one member keyed by roomId plus the phone number with a "+" prefix, for example
     * telNumber "123" gives "+123". roomId and phoneNumberId are set only on insert because they
     * form the lookup key. userId is overwritten whenever isUpdated reports a change. A failed
     * write throws DBWritingException.
     */
    public static void setChatMemberToDb(String roomId, ChatMemberHelper userHelper) throws DBWritingException {
        boolean isExist = false;
        ChatMember chatMember = new Select().from(ChatMember.class)
                .where(Condition.column("roomId")
                                .eq(roomId),
                        Condition.column("phoneNumberId")
                                .eq("+" + userHelper.telNumber)
                ).querySingle();

        if (chatMember != null) {
            isExist = true;
        } else {
            chatMember = new ChatMember();
        }

        if (isUpdated(chatMember.getUserId(), userHelper._id) || !isExist) {
            chatMember.setUserId(userHelper._id);
        }
        if (!isExist) {
            chatMember.setRoomId(roomId);
        }
        if (!isExist) {
            chatMember.setPhoneNumberId(String.format("+%s", userHelper.telNumber));
        }
        // Without additionalInfo, the stored name and avatar stay as they are, and a new row is
        // saved with neither set.
        if (userHelper.additionalInfo != null) {
            if (isUpdated(chatMember.getName(), userHelper.additionalInfo.name) || !isExist) {
                chatMember.setName(userHelper.additionalInfo.name);
            }
            if (isUpdated(chatMember.getAvatar(), userHelper.additionalInfo.avatar) || !isExist) {
                chatMember.setAvatar(userHelper.additionalInfo.avatar);
            }
        }

        try {
            if (isExist) {
                chatMember.update();
            } else {
                chatMember.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBWritingException();
        }
    }

    /**
     * Synchronous lookup by the local id column; returns null when no row matches.
     */
    public static Chat getChatById(long chatId) {

        return new Select().from(Chat.class).where(Condition.column("id").eq(chatId)).querySingle();
    }

    /**
     * Synchronous lookup by server room id; returns null when no row matches.
     */
    public static Chat getChatByRoomId(String roomId) {

        return new Select().from(Chat.class).where(Condition.column("roomId").eq(roomId)).querySingle();
    }

    /**
     * Does nothing when no chat has this roomId. Otherwise it sets modified to messageCreated even
     * when that is older, so callers that want it to move only forward must compare first.
     */
    public static void updateChatModified(String roomId, long messageCreated) throws DBWritingException {
        Chat chat = new Select().from(Chat.class)
                .where(Condition.column("roomId").eq(roomId)).querySingle();
        if (chat != null) {
            chat.setModified(messageCreated);
            try {
                chat.update();
            } catch (Exception e) {
                e.printStackTrace();
                throw new DBWritingException();
            }
        }
    }

    /**
     * Queues two separate deletes, one for the chat row and one for its members. The room's
     * Message rows are not deleted here.
     */
    public static void deleteChatFromDb(String roomId) {
        TransactionManager.getInstance().addTransaction(new DeleteTransaction<Chat>(DBTransactionInfo.create(), Chat.class, Condition.column("roomId").eq(roomId)));
        TransactionManager.getInstance().addTransaction(new DeleteTransaction<ChatMember>(DBTransactionInfo.create(), ChatMember.class, Condition.column("roomId").eq(roomId)));
    }

    public static void deleteChatMemberFromDb(String userId) {
        // Deletes every ChatMember row with this userId, across all rooms.
        TransactionManager.getInstance().addTransaction(new DeleteTransaction<ChatMember>(DBTransactionInfo.create(), ChatMember.class, Condition.column("userId").eq(userId)));
    }

    public static void deleteChatMemberByNumberIdFromDb(String phoneNumberId, String roomId) {
        // phoneNumberId must include the "+" prefix, because setChatMemberToDb stores it that way.
        TransactionManager.getInstance().addTransaction(new DeleteTransaction<ChatMember>(DBTransactionInfo.create(), ChatMember.class,
                Condition.column("phoneNumberId").eq(phoneNumberId),
                Condition.column("roomId").eq(roomId)));
    }

    /**
     * Message deletion is queued, while the chat update below runs at once. deletedAt takes the
     * chat's current modified value as the point up to which history was cleared.
     */
    public static void deleteAllChatMessages(Chat chat) {
        TransactionManager.getInstance().addTransaction(new DeleteTransaction<Message>(DBTransactionInfo.create(), Message.class,
                Condition.column("roomId").eq(chat.getRoomId())
        ));

        // Update chat date
        chat.setDeletedAt(chat.getModified());
        // This update can finish before the queued message delete has run.
        chat.update();
    }
}
