package com.draronia.android.utils.chat.utils;

import android.util.Log;

import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.models.chat.FileModel;
import com.draronia.android.models.chat.FileModelDetails;
import com.draronia.android.models.chat.MessageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the payloads the chat socket emits. The user is always the own phone number in digits
 * ("userID"), as in every chat message. Keys:
 * <ul>
 * <li>login: userID, name, token (the chat token), roomID</li>
 * <li>sendMessage: userID, roomID, localID, type, message, created, and when set file
 * {file {id, name}, thumb {id, name}}, location {lat, lng} and data</li>
 * <li>sendTyping: userID, roomID, type (1 typing, 0 stopped), user {userID, name}, the shape the
 * server sends back to the room</li>
 * <li>openMessage: userID, messageIDs (the opened messages' _id list)</li>
 * </ul>
 */
public class EmitJsonCreator {

    private static final String TAG = "EmitJsonCreator";

    public static JSONObject createEmitLoginMessage(String roomId) {
        JSONObject json = new JSONObject();
        try {
            Me me = GlobalMe.getMe();
            json.put("userID", me.getMyPhoneNumberWebSocket());
            json.put("name", me.getName());
            json.put("token", me.getChatToken());
            json.put("roomID", roomId);
        } catch (JSONException e) {
            Log.e(TAG, "login", e);
        }
        return json;
    }

    public static JSONObject createEmitSendMessage(MessageHelper message) {
        JSONObject json = new JSONObject();
        try {
            json.put("userID", message.userID);
            json.put("roomID", message.roomID);
            json.put("localID", message.localID);
            json.put("type", message.type);
            json.put("message", message.message);
            json.put("created", message.created);
            if (message.file != null) {
                json.put("file", fileJson(message.file));
            }
            if (message.location != null) {
                JSONObject location = new JSONObject();
                location.put("lat", message.location.lat);
                location.put("lng", message.location.lng);
                json.put("location", location);
            }
            if (message.data != null) {
                json.put("data", message.data);
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage", e);
        }
        return json;
    }

    public static JSONObject createEmitSendTypingMessage(int type, String roomId) {
        JSONObject json = new JSONObject();
        try {
            Me me = GlobalMe.getMe();
            JSONObject user = new JSONObject();
            user.put("userID", me.getMyPhoneNumberWebSocket());
            user.put("name", me.getName());
            json.put("userID", me.getMyPhoneNumberWebSocket());
            json.put("roomID", roomId);
            json.put("type", type);
            json.put("user", user);
        } catch (JSONException e) {
            Log.e(TAG, "sendTyping", e);
        }
        return json;
    }

    public static JSONObject createEmitOpenMessage(List<String> messageIds) {
        JSONObject json = new JSONObject();
        try {
            json.put("userID", GlobalMe.getMe().getMyPhoneNumberWebSocket());
            json.put("messageIDs", new JSONArray(messageIds));
        } catch (JSONException e) {
            Log.e(TAG, "openMessage", e);
        }
        return json;
    }

    private static JSONObject fileJson(FileModel file) throws JSONException {
        JSONObject json = new JSONObject();
        if (file.file != null) {
            json.put("file", detailsJson(file.file));
        }
        if (file.thumb != null) {
            json.put("thumb", detailsJson(file.thumb));
        }
        return json;
    }

    private static JSONObject detailsJson(FileModelDetails details) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", details.id);
        if (details.name != null) {
            json.put("name", details.name);
        }
        return json;
    }
}
