/*
 * Two requests share verifyUrl, which starts every URL with the credential query parameters.
 * Verify asks for a code to be sent to a number and binds the reply to NexmoVerify. VerifyCheck
 * sends a request id with the code and binds the reply to NexmoVerifyCheck.
 */
package com.draronia.android.networking.api;

import android.net.Uri;

import com.draronia.android.models.nexmo.NexmoVerify;
import com.draronia.android.models.nexmo.NexmoVerifyCheck;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;

/**
 * Phone verification through Nexmo Verify: a code is sent to the number, then checked. Both are
 * GETs with the account's key and secret as query parameters.
 */
public class NexmoApi {

    /**
     * Builds a new builder on every call, so the two requests never share parameters. path follows
     * verify/, giving for example verify/check/json.
     */
    private static Uri.Builder verifyUrl(String path) {
        return Uri.parse("https://api.nexmo.com/verify/" + path).buildUpon()
                .appendQueryParameter("api_key", "YOUR_NEXMO_API_KEY")
                .appendQueryParameter("api_secret", "YOUR_NEXMO_API_SECRET");
    }

    public static class Verify extends CustomSpiceRequest<NexmoVerify> {

        private String phoneNumber;

        public Verify(String phoneNumber) {
            super(NexmoVerify.class);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public NexmoVerify loadDataFromNetwork() throws Exception {
            // Strips every non-digit, so "+385 91 123" is sent as "38591123". An input with no
            // digits sends an empty number.
            String url = verifyUrl("json")
                    .appendQueryParameter("number", phoneNumber.replaceAll("\\D+", ""))
                    .appendQueryParameter("brand", "YOUR_NEXMO_BRAND")
                    .build().toString();
            return getRestTemplate().getForObject(new URI(Tools.backend(url)), NexmoVerify.class);
        }
    }

    public static class VerifyCheck extends CustomSpiceRequest<NexmoVerifyCheck> {

        private String requestId;
        private String code;

        public VerifyCheck(String requestId, String code) {
            super(NexmoVerifyCheck.class);
            this.requestId = requestId;
            this.code = code;
        }

        @Override
        public NexmoVerifyCheck loadDataFromNetwork() throws Exception {
            // Both values are encoded by the builder but not filtered, unlike the number in
            // Verify.
            String url = verifyUrl("check/json")
                    .appendQueryParameter("request_id", requestId)
                    .appendQueryParameter("code", code)
                    .build().toString();
            return getRestTemplate().getForObject(new URI(Tools.backend(url)), NexmoVerifyCheck.class);
        }
    }
}
