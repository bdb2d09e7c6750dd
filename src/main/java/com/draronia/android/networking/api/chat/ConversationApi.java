/*
 * Wraps the chat server's conversation endpoints as request objects; each loadDataFromNetwork
 * makes a REST call through the shared exchange helper. LoginApi, MessagesApi and SignInApi also
 * call that helper. When an answer carries one conversation, storeConversation writes it with
 * ChatSpice and hands back the stored Chat. The list request stores every entry and returns the
 * model it received. chatUserIds turns Users into digit-only numbers, which serve as member ids
 * when a conversation is created or members are added. UpdateConversation builds its own multipart
 * request instead of a JSON body.
 */
package com.draronia.android.networking.api.chat;

import android.text.TextUtils;

import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.ConversationDefaultModel;
import com.draronia.android.models.chat.ConversationListModel;
import com.draronia.android.models.chat.CreateConversationModel;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversations on the chat server (REST under https://chat.example/api/v1/, JSON with the
 * Access-Token header). Conversations that come back are stored with ChatSpice.setChatToDb, and
 * requests that return a Chat return the stored row.
 */
public class ConversationApi {

    /**
     * Every request path is appended to this base, and Tools.backend is applied to the full URL on
     * each call.
     */
    static final String CHAT_API = "https://chat.example/api/v1/";

    /**
     * One JSON call to the chat API; body may be null.
     */
    static <T> T exchange(CustomSpiceRequest<?> request, HttpMethod method, String path, JSONObject body,
                          HttpHeaders headers, Class<T> type) throws Exception {
        // A null body gives an entity with no body, as the GET calls need. The JSON goes out as
        // its string form, so the content type comes only from the headers passed in.
        HttpEntity<String> entity = new HttpEntity<>(body != null ? body.toString() : null, headers);
        // getBody is null when the answer has no body. storeConversation and the list request
        // check for this; the leave and remove requests return it as it is.
        return request.getRestTemplate().exchange(new URI(Tools.backend(CHAT_API + path)), method, entity, type).getBody();
    }

    /**
     * Chat user ids (phone numbers in digits only) of the users: each user's first app number, or
     * its first number when none is marked as one.
     */
    private static List<String> chatUserIds(List<Users> users) {
        // A user with no numbers adds nothing, so the result can be shorter than users and no
        // longer matches it index by index.
        List<String> ids = new ArrayList<>();
        for (Users user : users) {
            String number = null;
            for (Numbers n : user.getNumbers()) {
                // The first number flagged by isZipt wins, and break stops the scan there, so
                // later flagged numbers are ignored.
                if (n.isZipt()) {
                    number = n.getNumber();
                    break;
                }
            }
            // A user's first number is the fallback only when none is flagged; the isEmpty check
            // keeps get(0) from throwing.
            if (number == null && !user.getNumbers().isEmpty()) {
                number = user.getNumbers().get(0).getNumber();
            }
            if (number != null) {
                // Every non-digit run is removed, so "+49 (30) 123-45" becomes "493012345".
                ids.add(number.replaceAll("\\D+", ""));
            }
        }
        return ids;
    }

    private static Chat storeConversation(CreateConversationModel model) throws Exception {
        // Any missing level of the answer gives null, not an exception, and nothing is stored.
        if (model == null || model.data == null || model.data.conversation == null) {
            return null;
        }
        return ChatSpice.setChatToDb(model.data.conversation);
    }

    private static Chat createConversation(CustomSpiceRequest<?> request, String name, List<String> userIds) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        // The JSON array keeps the list order of userIds.
        body.put("users", new JSONArray(userIds));
        return storeConversation(exchange(request, HttpMethod.POST, "conversation/new", body,
                NetworkUtils.getMessengerHeaders(), CreateConversationModel.class));
    }

    /**
     * GET conversation/list; every conversation is stored, callers read them from the database.
     */
    public static class GetConversationList extends CustomSpiceRequest<ConversationListModel> {

        public GetConversationList() {
            super(ConversationListModel.class);
        }

        @Override
        public ConversationListModel loadDataFromNetwork() throws Exception {
            ConversationListModel model = exchange(this, HttpMethod.GET, "conversation/list", null,
                    NetworkUtils.getMessengerHeaders(), ConversationListModel.class);
            // A null model or a missing list is returned as received, with nothing stored.
            if (model != null && model.data != null && model.data.conversations != null) {
                for (ChatHelper conversation : model.data.conversations) {
                    // The stored Chat is discarded; callers read the rows back from the database.
                    ChatSpice.setChatToDb(conversation);
                }
            }
            return model;
        }
    }

    /**
     * GET conversation/detail/ROOM.
     */
    public static class GetConversationDetail extends CustomSpiceRequest<Chat> {

        private String roomId;

        public GetConversationDetail(String roomId) {
            super(Chat.class);
            this.roomId = roomId;
        }

        @Override
        public Chat loadDataFromNetwork() throws Exception {
            // Returns null when the answer has no conversation, for example an empty body.
            return storeConversation(exchange(this, HttpMethod.GET, "conversation/detail/" + roomId, null,
                    NetworkUtils.getMessengerHeaders(), CreateConversationModel.class));
        }
    }

    /**
     * POST conversation/new {"name", "users":[ids]}; the server adds the caller.
     */
    public static class CreateConversation extends CustomSpiceRequest<Chat> {

        private String name;
        private List<Users> users;

        public CreateConversation(String name, List<Users> users) {
            super(Chat.class);
            this.name = name;
            this.users = users;
        }

        @Override
        public Chat loadDataFromNetwork() throws Exception {
            // The caller is not added to the ids, since the server adds it.
            return createConversation(this, name, chatUserIds(users));
        }
    }

    /**
     * For a group (chatType 2): POST conversation/add/ROOM {"users":[ids]}. A one-to-one room
     * (chatType 1) stays as it is; a new group is created instead with its other member and the
     * added users, and that new room is returned.
     */
    public static class AddMemberToConversation extends CustomSpiceRequest<Chat> {

        private String roomId;
        private List<Users> users;
        private int chatType;

        public AddMemberToConversation(String roomId, List<Users> users, int chatType) {
            super(Chat.class);
            this.roomId = roomId;
            this.users = users;
            this.chatType = chatType;
        }

        @Override
        public Chat loadDataFromNetwork() throws Exception {
            // chatUserIds returns a new list, so the inserts below change no list the caller
            // holds.
            List<String> userIds = chatUserIds(users);
            if (chatType == 1) {
                // The own number is compared as stored, before any digits are stripped, so a
                // member whose id matches it exactly is left out.
                String me = GlobalMe.getMe().getMyPhoneNumber();
                // The room must already be in the local database; if getChatByRoomId returns null,
                // the call on it throws and the request fails.
                for (ChatMemberUser member : ChatSpice.getChatByRoomId(roomId).getChatMembers()) {
                    if (!member.getPhoneNumberId().equals(me)) {
                        // Each other member is inserted at index 0, ahead of the added users. With
                        // member A and added users B and C, the ids become [A, B, C].
                        userIds.add(0, member.getPhoneNumberId().replaceAll("\\D+", ""));
                    }
                }
                // The new group gets an empty name, and its stored Chat is returned in place of
                // the one-to-one room.
                return createConversation(this, "", userIds);
            }
            // Any chatType other than 1 takes this path and adds the users to the existing room.
            JSONObject body = new JSONObject();
            body.put("users", new JSONArray(userIds));
            return storeConversation(exchange(this, HttpMethod.POST, "conversation/add/" + roomId, body,
                    NetworkUtils.getMessengerHeaders(), CreateConversationModel.class));
        }
    }

    /**
     * POST conversation/update/ROOM as multipart: the part "name", and the picture at the path
     * avatar in the part "avatar" unless avatar is empty. Same call as the group settings upload.
     */
    public static class UpdateConversation extends CustomSpiceRequest<ConversationDefaultModel> {

        private String name;
        private String avatar;
        private String roomId;

        public UpdateConversation(String name, String avatar, String roomId) {
            super(ConversationDefaultModel.class);
            this.name = name;
            this.avatar = avatar;
            this.roomId = roomId;
        }

        @Override
        public ConversationDefaultModel loadDataFromNetwork() throws Exception {
            // LinkedMultiValueMap keeps insertion order, so the "name" part comes before "avatar".
            MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
            parts.add("name", name);
            if (!TextUtils.isEmpty(avatar)) {
                // FileSystemResource is read only when the request body is written, so a missing
                // file makes the exchange throw at that point, not here.
                parts.add("avatar", new FileSystemResource(new File(avatar)));
            }
            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(parts, NetworkUtils.getMessengerMultiPartHeaders());
            // Skips exchange because the body is a multipart map, not a JSON string; the multipart
            // headers go with it.
            return getRestTemplate().exchange(new URI(Tools.backend(CHAT_API + "conversation/update/" + roomId)),
                    HttpMethod.POST, entity, ConversationDefaultModel.class).getBody();
        }
    }

    /**
     * POST conversation/leave/ROOM.
     */
    public static class LeaveConversation extends CustomSpiceRequest<ConversationDefaultModel> {

        private String roomId;

        public LeaveConversation(String roomId) {
            super(ConversationDefaultModel.class);
            this.roomId = roomId;
        }

        @Override
        public ConversationDefaultModel loadDataFromNetwork() throws Exception {
            // An empty JSON object sends "{}" rather than no body.
            return exchange(this, HttpMethod.POST, "conversation/leave/" + roomId, new JSONObject(),
                    NetworkUtils.getMessengerHeaders(), ConversationDefaultModel.class);
        }
    }

    /**
     * POST conversation/remove/ROOM {"users":[id]}; userId is the member's number in digits only.
     */
    public static class RemoveMemberFromConversation extends CustomSpiceRequest<ConversationDefaultModel> {

        private String roomId;
        private String userId;

        public RemoveMemberFromConversation(String roomId, String userId) {
            super(ConversationDefaultModel.class);
            this.roomId = roomId;
            this.userId = userId;
        }

        @Override
        public ConversationDefaultModel loadDataFromNetwork() throws Exception {
            JSONObject body = new JSONObject();
            body.put("users", new JSONArray().put(userId));
            return exchange(this, HttpMethod.POST, "conversation/remove/" + roomId, body,
                    NetworkUtils.getMessengerHeaders(), ConversationDefaultModel.class);
        }
    }
}
