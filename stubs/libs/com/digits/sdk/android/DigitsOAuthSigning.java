// Stand-in for the Digits SDK's com.digits.sdk.android.DigitsOAuthSigning (phone sign-in SDK, not served). It signs
// for real: the OAuth echo headers carry an OAuth 1.0a HMAC-SHA1 Authorization header for a GET of the provider
// URL, signed with the consumer secret and the user's token secret, so the server that receives them can check
// the token by verifying the signature. It proves nothing by itself.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigitsOAuthSigning {
    private static final String VERIFY_CREDENTIALS_URL = "https://api.digits.com/1.1/sdk/account.json";

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public DigitsOAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    /** "X-Auth-Service-Provider" (the signed URL) and "X-Verify-Credentials-Authorization" (the OAuth header). */
    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        TreeMap<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.nanoTime()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", authToken.token);
        oauth.put("oauth_version", "1.0");

        StringBuilder parameters = new StringBuilder();
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            parameters.append(parameters.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String baseString = "GET&" + encode(VERIFY_CREDENTIALS_URL) + "&" + encode(parameters.toString());
        String key = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
        oauth.put("oauth_signature", sign(key, baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            header.append(header.length() == "OAuth ".length() ? "" : ", ")
                    .append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
        headers.put("X-Verify-Credentials-Authorization", header.toString());
        return headers;
    }

    private static String sign(String key, String baseString) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding; null is encoded as an empty string. */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
