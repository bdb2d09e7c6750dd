package com.draronia.android.networking.api.chat;

import android.content.Context;
import android.provider.Settings;

import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.models.chat.signin.SigninUUID;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.api.LoginApi;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Sign-in to the chat server, which trusts the CRM token.
 */
public class SignInApi {

    /**
     * POST user/signin {"userID", "name", "avatarURL", "UUID"} with the CRM bearer token; the answer's
     * data.token is the chat token. userID is the own number in digits only and UUID the device's
     * id. After a 401 the CRM login runs once and the sign-in is retried.
     */
    public static class SignInUUID extends CustomSpiceRequest<SigninUUID> {

        private Context context;

        public SignInUUID(Context context) {
            super(SigninUUID.class);
            this.context = context;
        }

        @Override
        public SigninUUID loadDataFromNetwork() throws Exception {
            try {
                return signIn();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED && LoginApi.GlobalLogin(this)) {
                    return signIn();
                }
                throw exception;
            }
        }

        private SigninUUID signIn() throws Exception {
            Me me = GlobalMe.getMe();
            JSONObject body = new JSONObject();
            body.put("userID", me.getMyPhoneNumberWebSocket());
            body.put("name", me.getName());
            body.put("avatarURL", me.getWebPhotoUrl());
            body.put("UUID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            HttpHeaders headers = NetworkUtils.getCRMBearerAuthorizationHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            return ConversationApi.exchange(this, HttpMethod.POST, "user/signin", body, headers, SigninUUID.class);
        }
    }
}
