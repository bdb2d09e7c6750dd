package com.draronia.android.networking.api.chat;

import com.draronia.android.models.chat.ChatLoginResponse;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import org.json.JSONObject;
import org.springframework.http.HttpMethod;

/**
 * Login to one room before its socket is opened.
 */
public class LoginApi {

    /**
     * POST user/login {"roomID"} with the TOKEN header. The answer's result.token is empty when the
     * user is no longer a member of the room.
     */
    public static class Login extends CustomSpiceRequest<ChatLoginResponse> {

        private String roomId;

        public Login(String roomId) {
            super(ChatLoginResponse.class);
            this.roomId = roomId;
        }

        @Override
        public ChatLoginResponse loadDataFromNetwork() throws Exception {
            JSONObject body = new JSONObject();
            body.put("roomID", roomId);
            return ConversationApi.exchange(this, HttpMethod.POST, "user/login", body,
                    NetworkUtils.getChatHeaders(), ChatLoginResponse.class);
        }
    }
}
