/*
 * Each nested class is a CustomSpiceRequest that keeps its inputs from construction until
 * loadDataFromNetwork runs. Each one builds a small form and sends it through post. The steps hand
 * values forward through constructors: the access token from GetToken goes into ActivateToken, and
 * both tokens go into every later step. The branches are GetCode followed by LoginVerification,
 * which also needs a request id and user id, or RegisterDevice followed by CheckPin, which needs
 * the same phone number and the PIN.
 */
package com.draronia.android.networking.api;

import com.draronia.android.models.digits.DigitsAccessToken;
import com.draronia.android.models.digits.DigitsAuthResponse;
import com.draronia.android.models.digits.DigitsDevice;
import com.draronia.android.models.digits.DigitsGuestToken;
import com.draronia.android.models.digits.DigitsSession;
import com.draronia.android.models.digits.DigitsVerification;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Phone sign-in through Digits' REST API, in the order InsertPasswordActivity runs it: app token,
 * guest token, then either a login code (known number) or a device registration (new number), and
 * finally the PIN check that gives the OAuth pair for the CRM login. Every call is a form POST.
 */
public class DigitsApi {

    /**
     * Wraps form and headers in one HttpEntity and sends it with the RestTemplate of the given
     * request. The URL passes through Tools.backend before becoming a URI, and the body is bound
     * to type. Nothing is caught here, so any failure reaches the caller of loadDataFromNetwork.
     */
    private static <T> T post(CustomSpiceRequest<T> request, String url, MultiValueMap<String, String> form,
                              HttpHeaders headers, Class<T> type) throws Exception {
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(form, headers);
        return request.getRestTemplate().exchange(new URI(Tools.backend(url)), HttpMethod.POST, httpEntity, type).getBody();
    }

    public static class GetToken extends CustomSpiceRequest<DigitsAccessToken> {

        public GetToken() {
            super(DigitsAccessToken.class);
        }

        @Override
        public DigitsAccessToken loadDataFromNetwork() throws Exception {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            // The client_credentials grant sends no user data: the token asked for belongs to the
            // app, and the only other input is the header set from NetworkUtils.
            form.add("grant_type", "client_credentials");
            return post(this, "https://api.twitter.com/oauth2/token", form,
                    NetworkUtils.getDigitsTokenHeaders(), DigitsAccessToken.class);
        }
    }

    public static class ActivateToken extends CustomSpiceRequest<DigitsGuestToken> {

        /**
         * The access token from GetToken, which NetworkUtils puts into this call's headers.
         */
        private String accessToken;

        public ActivateToken(String accessToken) {
            super(DigitsGuestToken.class);
            this.accessToken = accessToken;
        }

        @Override
        public DigitsGuestToken loadDataFromNetwork() throws Exception {
            // The form is empty but still needed, because post always sends a form body; the only
            // input is the token passed to the header builder.
            return post(this, "https://api.twitter.com/1.1/guest/activate.json", new LinkedMultiValueMap<String, String>(),
                    NetworkUtils.getDigitsActivateHeaders(accessToken), DigitsGuestToken.class);
        }
    }

    /**
     * Sends a login code by SMS to a number Digits knows; fails for an unknown number.
     */
    public static class GetCode extends CustomSpiceRequest<DigitsAuthResponse> {

        private String accessToken;
        private String guestToken;
        private String phoneNumber;

        public GetCode(String accessToken, String guestToken, String phoneNumber) {
            super(DigitsAuthResponse.class);
            this.accessToken = accessToken;
            this.guestToken = guestToken;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public DigitsAuthResponse loadDataFromNetwork() throws Exception {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            // phoneNumber is sent exactly as the caller gave it; there is no digit filtering here,
            // unlike NexmoApi.
            form.add("phone_number", phoneNumber);
            form.add("verification_type", "sms");
            return post(this, "https://api.digits.com/1.1/sdk/login.json", form,
                    NetworkUtils.getDigitsGetCodeHeaders(accessToken, guestToken), DigitsAuthResponse.class);
        }
    }

    /**
     * Registers a new number and sends it a numeric PIN by SMS.
     */
    public static class RegisterDevice extends CustomSpiceRequest<DigitsDevice> {

        private String accessToken;
        private String guestToken;
        private String phoneNumber;

        public RegisterDevice(String accessToken, String guestToken, String phoneNumber) {
            super(DigitsDevice.class);
            this.accessToken = accessToken;
            this.guestToken = guestToken;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public DigitsDevice loadDataFromNetwork() throws Exception {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            // This step uses raw_phone_number, whereas GetCode and CheckPin use phone_number. The
            // numeric PIN sent by SMS is the value CheckPin later posts as numeric_pin.
            form.add("raw_phone_number", phoneNumber);
            form.add("send_numeric_pin", "true");
            form.add("verification_type", "sms");
            // Uses the same header builder as GetCode, CheckPin and LoginVerification, fed with
            // both the access token and the guest token.
            return post(this, "https://api.digits.com/1.1/device/register.json", form,
                    NetworkUtils.getDigitsGetCodeHeaders(accessToken, guestToken), DigitsDevice.class);
        }
    }

    /**
     * PIN check for a new number; creates the account.
     */
    public static class CheckPin extends CustomSpiceRequest<DigitsVerification> {

        private String accessToken;
        private String guestToken;
        private String phoneNumber;
        private String pin;

        public CheckPin(String accessToken, String guestToken, String phoneNumber, String pin) {
            super(DigitsVerification.class);
            this.accessToken = accessToken;
            this.guestToken = guestToken;
            this.phoneNumber = phoneNumber;
            this.pin = pin;
        }

        @Override
        public DigitsVerification loadDataFromNetwork() throws Exception {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            // Only the phone number and PIN identify the check; there is no request id, unlike
            // LoginVerification.
            form.add("phone_number", phoneNumber);
            form.add("numeric_pin", pin);
            return post(this, "https://api.digits.com/auth/1.1/sdk/account.json", form,
                    NetworkUtils.getDigitsGetCodeHeaders(accessToken, guestToken), DigitsVerification.class);
        }
    }

    /**
     * PIN check for a known number, answering the login code request.
     */
    public static class LoginVerification extends CustomSpiceRequest<DigitsSession> {

        private String accessToken;
        private String guestToken;
        private String requestId;
        private String userId;
        private String pin;

        public LoginVerification(String accessToken, String guestToken, String requestId, String userId, String pin) {
            super(DigitsSession.class);
            this.accessToken = accessToken;
            this.guestToken = guestToken;
            this.requestId = requestId;
            this.userId = userId;
            this.pin = pin;
        }

        @Override
        public DigitsSession loadDataFromNetwork() throws Exception {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            // requestId and userId tie this check to the earlier GetCode request. All three values
            // are posted unchanged, and the reply is bound to DigitsSession.
            form.add("login_verification_request_id", requestId);
            form.add("login_verification_user_id", userId);
            form.add("pin", pin);
            return post(this, "https://api.digits.com/auth/1.1/sdk/login.json", form,
                    NetworkUtils.getDigitsGetCodeHeaders(accessToken, guestToken), DigitsSession.class);
        }
    }
}
