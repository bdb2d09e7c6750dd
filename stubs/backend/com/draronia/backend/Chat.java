// Local replacement backend: stands in for the chat server: REST under /api/v1/ (sign-in, room login,
// conversations, messages, avatars), file upload/download under /spika/v1/file/, and socket.io (netty-socketio)
// on PORT+1, namespace /spika (login, sendMessage -> newMessage to the room incl. the sender's echo, sendTyping,
// openMessage -> messageUpdated, userRemoved). Chat users are the CRM accounts, keyed by number digits.
package com.draronia.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.draronia.backend.Backend.Account;
import com.draronia.backend.Http.Part;
import com.draronia.backend.Http.Req;
import com.draronia.backend.Http.Res;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import static com.draronia.backend.Backend.map;

final class Chat {
    private static final int PAGE = 30;
    private final Backend b;
    private final SocketIOServer server;
    private final SocketIONamespace spika;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> messageIndex = new HashMap<>();
    /** Chat user id (24 hex) by number digits; users exist once they signed in or were added to a room. */
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> avatars = new HashMap<>();
    /** socket session -> {number digits, room id} after login */
    private final Map<UUID, String[]> sessions = new HashMap<>();

    private static final class Room {
        final String id;
        final long created = System.currentTimeMillis();
        final Map<String, Long> members = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        String name, owner, avatarFile = "", avatarThumb = "";
        int type;

        Room(String id) {
            this.id = id;
        }
    }

    @SuppressWarnings("unchecked")
    Chat(Backend b, int port) throws IOException {
        this.b = b;
        Configuration config = new Configuration();
        config.setHostname(Backend.HOST);
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        spika = server.addNamespace("/spika");
        spika.addEventListener("login", Map.class, (client, data, ack) -> login(client, data));
        spika.addEventListener("sendMessage", Map.class, (client, data, ack) -> {
            String[] session = session(client);
            if (session != null) {
                send(session[0], data);
            }
        });
        spika.addEventListener("sendTyping", Map.class, (client, data, ack) -> typing(client, data));
        spika.addEventListener("openMessage", Map.class, (client, data, ack) -> open(client, data));
        spika.addDisconnectListener(client -> {
            synchronized (b) {
                sessions.remove(client.getSessionId());
            }
        });
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw new IOException("socket.io port " + port, e);
        }
    }

    /** Netty's graceful shutdown waits seconds; the sockets close at once, so it finishes in the background. */
    void stop() {
        Thread stop = new Thread(server::stop, "backend-socketio-stop");
        stop.setDaemon(true);
        stop.start();
    }

    // ---- REST

    Res rest(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/spika/v1/file/download/")) {
            return Res.file(b.file(r.tail("/spika/v1/file/download/")));
        }
        if (p.startsWith("/api/v1/file/avatar/")) {
            return Res.file(b.file(r.tail("/api/v1/file/avatar/")));
        }
        if (p.equals("/api/v1/user/signin")) {
            return signIn(r);
        }
        String token = r.header("Access-Token") != null ? r.header("Access-Token") : r.header("TOKEN");
        synchronized (b) {
            String me = null;
            for (Account a : b.accounts.values()) {
                if (a.chatToken.equals(token)) {
                    me = a.digits;
                }
            }
            if (me == null) {
                return error(401, "Invalid token");
            }
            if (p.equals("/spika/v1/file/upload")) {
                Part file = r.parts().get("file");
                return file == null ? error(400, "No file") : Res.json(200, map("success", 1, "result", store(file)));
            }
            if (!p.startsWith("/api/v1/")) {
                return null;
            }
            String[] path = p.substring(8).split("/");
            String action = path[0] + "/" + (path.length > 1 ? path[1] : "");
            Room room = path.length > 2 ? rooms.get(r.tail(p.substring(0, p.lastIndexOf('/') + 1))) : null;
            if (action.equals("user/login")) {
                Room login = rooms.get(String.valueOf(r.json().get("roomID")));
                boolean member = login != null && login.members.containsKey(me);
                return Res.json(200, map("success", 1, "result", map("token", member ? b.account(me, true).chatToken : "", "user", user(me))));
            }
            if (action.equals("conversation/list")) {
                List<Object> list = new ArrayList<>();
                for (Room each : rooms.values()) {
                    if (each.members.containsKey(me)) {
                        list.add(conversation(each, me));
                    }
                }
                return ok(map("ok", true, "conversations", list));
            }
            if (action.equals("conversation/new")) {
                Map<String, Object> body = r.json();
                Room created = create(String.valueOf(body.getOrDefault("name", "")), me, ids(body.get("users")));
                return created == null ? error(400, "A conversation needs two app users") : ok(map("ok", true, "conversation", conversation(created, me)));
            }
            if (room == null || !room.members.containsKey(me)) {
                return error(403, "Not a member of this conversation");
            }
            switch (action) {
                case "conversation/detail":
                    return ok(map("ok", true, "conversation", conversation(room, me)));
                case "conversation/add":
                    if (room.type != 2) {
                        return error(400, "Members are added to groups only");
                    }
                    for (String id : ids(r.json().get("users"))) {
                        join(room, id);
                    }
                    return ok(map("ok", true, "conversation", conversation(room, me)));
                case "conversation/update": {
                    Map<String, Part> parts = r.parts();
                    if (parts.containsKey("name") && !parts.get("name").text().isEmpty()) {
                        room.name = parts.get("name").text();
                    }
                    if (parts.containsKey("avatar")) {
                        Map<String, Object> stored = store(parts.get("avatar"));
                        room.avatarFile = (String) ((Map<?, ?>) stored.get("file")).get("id");
                        room.avatarThumb = (String) ((Map<?, ?>) stored.getOrDefault("thumb", stored.get("file"))).get("id");
                    }
                    return ok(map("ok", true));
                }
                case "conversation/leave":
                    remove(room.id, me);
                    return ok(map("ok", true));
                case "conversation/remove":
                    if (!room.owner.equals(userIds.get(me))) {
                        return error(403, "Only the owner removes members");
                    }
                    for (String id : ids(r.json().get("users"))) {
                        remove(room.id, id);
                    }
                    return ok(map("ok", true));
                case "message/list": {
                    int end = room.messages.size();
                    String before = r.query.get("lastMessageId");
                    for (int i = 0; before != null && i < room.messages.size(); i++) {
                        if (room.messages.get(i).get("_id").equals(before)) {
                            end = i;
                        }
                    }
                    return Res.json(200, map("success", 1, "result", room.messages.subList(Math.max(0, end - PAGE), end)));
                }
                case "message/new": {
                    int start = 0;
                    String after = r.query.get("lastMessageId");
                    for (int i = 0; after != null && i < room.messages.size(); i++) {
                        if (room.messages.get(i).get("_id").equals(after)) {
                            start = i + 1;
                        }
                    }
                    return ok(map("ok", true, "lastDeletedMessageId", "", "messages", room.messages.subList(start, room.messages.size())));
                }
                default:
                    return null;
            }
        }
    }

    private Res signIn(Req r) throws Exception {
        Account a = b.bearer(r.header("Authorization"));
        if (a == null) {
            return error(401, "Invalid or expired access token");
        }
        Map<String, Object> body = r.json();
        synchronized (b) {
            if (!a.digits.equals(Backend.digits(String.valueOf(body.get("userID"))))) {
                return error(403, "userID is not the signed-in number");
            }
            if (body.get("name") != null) {
                a.name = String.valueOf(body.get("name"));
            }
            avatars.put(a.digits, body.get("avatarURL") == null ? a.imageUrl : String.valueOf(body.get("avatarURL")));
            chatUser(a.digits);
            return Res.json(200, map("success", 1, "data", map("token", a.chatToken)));
        }
    }

    /** A stored upload with a thumbnail for pictures: {"file":{id,name,size,mimeType},"thumb":{id,name}}. */
    Map<String, Object> store(Part part) throws IOException {
        String name = part.filename == null ? "file" : part.filename;
        String id = b.storeFile(part.type, part.bytes);
        Map<String, Object> result = map("file", map("id", id, "name", name, "size", part.bytes.length, "mimeType", part.type));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(part.bytes));
        if (picture != null || part.type.startsWith("image/")) {
            String thumb = id;
            if (picture != null) {
                double scale = Math.min(1, 240.0 / Math.max(picture.getWidth(), picture.getHeight()));
                int w = Math.max(1, (int) (picture.getWidth() * scale)), h = Math.max(1, (int) (picture.getHeight() * scale));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                small.getGraphics().drawImage(picture.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "jpg", out);
                thumb = b.storeFile("image/jpeg", out.toByteArray());
            }
            result.put("thumb", map("id", thumb, "name", "thumb_" + name));
        }
        return result;
    }

    // ---- rooms and messages

    String createRoom(String name, String owner, String... others) {
        synchronized (b) {
            List<String> ids = new ArrayList<>();
            for (String other : others) {
                ids.add(Backend.digits(other));
            }
            Room room = create(name, Backend.digits(owner), ids);
            if (room == null) {
                throw new IllegalArgumentException("A conversation needs two registered numbers");
            }
            return room.id;
        }
    }

    private Room create(String name, String owner, List<String> others) {
        List<String> members = new ArrayList<>();
        for (String id : others) {
            if (!members.contains(id) && !id.equals(owner) && chatUser(id) != null) {
                members.add(id);
            }
        }
        if (members.isEmpty() || chatUser(owner) == null) {
            return null;
        }
        members.add(0, owner);
        if (members.size() == 2) {
            for (Room each : rooms.values()) {
                if (each.type == 1 && each.members.keySet().containsAll(members)) {
                    return each;
                }
            }
        }
        Room room = new Room(b.nextId());
        room.name = name;
        room.owner = userIds.get(owner);
        room.type = members.size() == 2 ? 1 : 2;
        for (String id : members) {
            join(room, id);
        }
        rooms.put(room.id, room);
        return room;
    }

    private void join(Room room, String id) {
        if (chatUser(id) != null) {
            room.members.putIfAbsent(id, System.currentTimeMillis());
        }
    }

    void remove(String roomId, String id) {
        synchronized (b) {
            Room room = rooms.get(roomId);
            if (room == null || room.members.remove(id) == null) {
                return;
            }
            spika.getRoomOperations(roomId).sendEvent("userRemoved", map("users", List.of(id)));
            for (Map.Entry<UUID, String[]> session : sessions.entrySet()) {
                SocketIOClient client = spika.getClient(session.getKey());
                if (session.getValue()[0].equals(id) && client != null) {
                    client.leaveRoom(roomId);
                }
            }
            if (room.members.isEmpty()) {
                rooms.remove(roomId);
            } else if (room.owner.equals(userIds.get(id))) {
                room.owner = userIds.get(room.members.keySet().iterator().next());
            }
        }
    }

    Map<String, Object> conversation(String roomId) {
        synchronized (b) {
            Room room = rooms.get(roomId);
            return room == null ? null : copy(conversation(room, ""));
        }
    }

    List<Map<String, Object>> messages(String roomId) {
        synchronized (b) {
            return copy(rooms.get(roomId).messages);
        }
    }

    /** Stores a message from a member and sends it to the room as newMessage; others not in the room get a push. */
    Map<String, Object> send(String from, Map<?, ?> data) {
        synchronized (b) {
            Room room = rooms.get(String.valueOf(data.get("roomID")));
            if (room == null || !room.members.containsKey(from)) {
                return null;
            }
            Object extra = data.get("data");
            if (extra != null && !(extra instanceof String)) {
                try {
                    extra = Backend.JSON.writeValueAsString(extra);
                } catch (IOException e) {
                    extra = null;
                }
            }
            Map<String, Object> message = map("_id", b.nextId(), "userID", from, "roomID", room.id, "user", user(from),
                    "type", data.get("type") instanceof Number ? ((Number) data.get("type")).intValue() : 1,
                    "message", data.get("message") == null ? "" : String.valueOf(data.get("message")),
                    "created", System.currentTimeMillis(), "localID", data.get("localID"), "file", data.get("file"),
                    "location", data.get("location"), "seenBy", new ArrayList<>(), "data", extra);
            room.messages.add(message);
            messageIndex.put((String) message.get("_id"), message);
            spika.getRoomOperations(room.id).sendEvent("newMessage", copy(message));
            String push;
            try {
                push = Backend.JSON.writeValueAsString(map("created", message.get("created"), "type", message.get("type"),
                        "userID", from, "roomID", room.id, "message", message.get("message")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String member : room.members.keySet()) {
                if (!member.equals(from) && !inRoom(member, room.id)) {
                    b.push(member, Map.of("pushType", "1", "message", push));
                }
            }
            return copy(message);
        }
    }

    private void login(SocketIOClient client, Map<?, ?> data) {
        synchronized (b) {
            Account a = b.account(String.valueOf(data.get("userID")), false);
            Room room = rooms.get(String.valueOf(data.get("roomID")));
            if (a == null || !a.chatToken.equals(data.get("token")) || room == null || !room.members.containsKey(a.digits)) {
                return;
            }
            String[] old = sessions.put(client.getSessionId(), new String[]{a.digits, room.id});
            if (old != null) {
                client.leaveRoom(old[1]);
            }
            client.joinRoom(room.id);
        }
    }

    private void typing(SocketIOClient client, Map<?, ?> data) {
        synchronized (b) {
            String[] session = session(client);
            if (session != null && session[1].equals(data.get("roomID"))) {
                spika.getRoomOperations(session[1]).sendEvent("sendTyping", client, typingEvent(session[0], session[1],
                        data.get("type") instanceof Number ? ((Number) data.get("type")).intValue() : 0));
            }
        }
    }

    /** Typing of a member who has no socket here: sent to everyone in the room. */
    void typing(String from, String roomId, int type) {
        synchronized (b) {
            Room room = rooms.get(roomId);
            if (room != null && room.members.containsKey(from)) {
                spika.getRoomOperations(roomId).sendEvent("sendTyping", typingEvent(from, roomId, type));
            }
        }
    }

    private Map<String, Object> typingEvent(String from, String roomId, int type) {
        return map("userID", from, "roomID", roomId, "user", user(from), "type", type);
    }

    boolean online(String digits, String roomId) {
        synchronized (b) {
            return inRoom(digits, roomId);
        }
    }

    private void open(SocketIOClient client, Map<?, ?> data) {
        String[] session = session(client);
        if (session != null && data.get("messageIDs") instanceof List) {
            open(session[0], (List<?>) data.get("messageIDs"));
        }
    }

    /** Adds reader to the seenBy of the listed messages of others and sends messageUpdated to their rooms. */
    void open(String reader, List<?> messageIds) {
        synchronized (b) {
            Map<String, List<Map<String, Object>>> updated = new LinkedHashMap<>();
            for (Object id : messageIds) {
                Map<String, Object> message = messageIndex.get(String.valueOf(id));
                Room room = message == null ? null : rooms.get((String) message.get("roomID"));
                if (room == null || !room.members.containsKey(reader) || message.get("userID").equals(reader)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> seenBy = (List<Map<String, Object>>) message.get("seenBy");
                if (seenBy.stream().noneMatch(seen -> reader.equals(((Map<?, ?>) seen.get("user")).get("userID")))) {
                    seenBy.add(map("at", System.currentTimeMillis(), "user", user(reader)));
                    updated.computeIfAbsent(room.id, k -> new ArrayList<>()).add(message);
                }
            }
            for (Map.Entry<String, List<Map<String, Object>>> e : updated.entrySet()) {
                spika.getRoomOperations(e.getKey()).sendEvent("messageUpdated", copy(e.getValue()));
            }
        }
    }

    // ---- helpers

    private String[] session(SocketIOClient client) {
        synchronized (b) {
            return sessions.get(client.getSessionId());
        }
    }

    private boolean inRoom(String digits, String roomId) {
        for (String[] session : sessions.values()) {
            if (session[0].equals(digits) && session[1].equals(roomId)) {
                return true;
            }
        }
        return false;
    }

    /** The chat user id of a registered number (made on first use), or null. */
    private String chatUser(String digits) {
        if (!userIds.containsKey(digits) && b.accounts.containsKey(digits)) {
            userIds.put(digits, b.nextId());
        }
        return userIds.get(digits);
    }

    private Map<String, Object> user(String digits) {
        Account a = b.account(digits, true);
        return map("userID", digits, "name", a.name);
    }

    private Map<String, Object> conversation(Room room, String viewer) {
        List<Object> users = new ArrayList<>();
        for (String id : room.members.keySet()) {
            String name = b.account(id, true).name;
            users.add(map("_id", userIds.get(id), "displayName", name, "telNumber", id, "username", id,
                    "additionalInfo", map("name", name, "avatar", avatars.getOrDefault(id, b.account(id, true).imageUrl))));
        }
        int unread = 0;
        for (Map<String, Object> message : room.messages) {
            if (!message.get("userID").equals(viewer) && ((List<?>) message.get("seenBy")).stream()
                    .noneMatch(seen -> viewer.equals(((Map<?, ?>) ((Map<?, ?>) seen).get("user")).get("userID")))) {
                unread++;
            }
        }
        return map("_id", room.id, "__v", 0, "name", room.name, "owner", room.owner, "type", room.type,
                "avatar", map("file", room.avatarFile, "thumb", room.avatarThumb), "users", users,
                "lastMessage", room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1),
                "created", room.created, "addAt", room.members.getOrDefault(viewer, 0L), "unreadCount", unread);
    }

    private static List<String> ids(Object users) {
        List<String> ids = new ArrayList<>();
        if (users instanceof List) {
            for (Object user : (List<?>) users) {
                ids.add(Backend.digits(String.valueOf(user)));
            }
        }
        return ids;
    }

    /** A deep copy, so that what is sent is not changed by later updates. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        try {
            return (T) Backend.JSON.readValue(Backend.JSON.writeValueAsBytes(value), Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Res ok(Map<String, Object> data) {
        return Res.json(200, map("success", 1, "data", data));
    }

    private static Res error(int status, String message) {
        return Res.json(status, map("success", 0, "error", map("code", status, "message", message, "retry", false)));
    }
}
