/*
 * Static builders for the HTTP headers each backend call needs, plus a timeout helper for Spring's
 * RestTemplate. Each builder returns a new HttpHeaders, so callers can add entries without
 * affecting other requests. Basic headers use fixed client credentials, bearer headers use a
 * passed token or the one stored under crm_access_token, and chat and messenger headers read
 * GlobalMe.getMe() at call time.
 */
package com.draronia.android.networking;

import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.utils.Tools;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class NetworkUtils {
    public static HttpHeaders getDigitsTokenHeaders() {
        HttpHeaders headers = new HttpHeaders();
        String authorizationHeader = Tools.getAuthorizationBasicHeader("YOUR_DIGITS_CONSUMER_KEY", "YOUR_DIGITS_CONSUMER_SECRET");
        headers.add("Authorization", authorizationHeader);
        return headers;
    }

    /**
     * Bearer header only; the token is passed in rather than read from storage.
     */
    public static HttpHeaders getDigitsActivateHeaders(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        String authorizationHeader = Tools.getAuthorizationBearerHeader(accessToken);
        headers.add("Authorization", authorizationHeader);
        return headers;

    }

    /**
     * Same bearer header as the activate variant plus an x-guest-token header, so both tokens must
     * be at hand.
     */
    public static HttpHeaders getDigitsGetCodeHeaders(String accessToken, String guestToken) {
        HttpHeaders headers = new HttpHeaders();
        String authorizationHeader = Tools.getAuthorizationBearerHeader(accessToken);
        headers.add("Authorization", authorizationHeader);
        headers.add("x-guest-token", guestToken);
        return headers;

    }

    public static HttpHeaders getCRMBasicAuthorizationHeaders(){
        HttpHeaders headers = new HttpHeaders();
        String authorizationHeader =  Tools.getAuthorizationBasicHeader("YOUR_CRM_CLIENT_ID", "YOUR_CRM_CLIENT_SECRET");
        headers.add("Authorization", authorizationHeader);
        return headers;
    }

    public static HttpHeaders getCRMBearerAuthorizationHeaders(){
        HttpHeaders headers = new HttpHeaders();
        // The stored token is read on every call, so the next request picks up a refreshed token
        // without any rebuilding.
        String authorizationHeader =  Tools.getAuthorizationBearerHeader(ZiptApp.getSharedPreferences().getCustomString("crm_access_token"));
        headers.add("Authorization", authorizationHeader);
        return headers;
    }

    /**
     * Same chat token as the messenger builders but under the TOKEN header name, with a JSON body
     * type.
     */
    public static HttpHeaders getChatHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("TOKEN", GlobalMe.getMe().getChatToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
    public static HttpHeaders getMessengerHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Access-Token", GlobalMe.getMe().getChatToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
    /**
     * Like getMessengerHeaders but declares a multipart form body.
     */
    public static HttpHeaders getMessengerMultiPartHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Access-Token", GlobalMe.getMe().getChatToken());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return headers;
    }

    /**
     * Sets 60000 ms (60 s) connect and read timeouts on the template's request factory; only the
     * two factory types checked are changed, and any other factory keeps its own timeouts.
     */
    public static void manageTimeOuts(RestTemplate template) {
        int timeout = 60000;
        ClientHttpRequestFactory rf = template.getRequestFactory();
        // The casts are needed because ClientHttpRequestFactory itself has no timeout setters.
        if (rf instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) rf).setConnectTimeout(timeout);
            ((HttpComponentsClientHttpRequestFactory) rf).setReadTimeout(timeout);
        } else if (rf instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) rf).setConnectTimeout(timeout);
            ((SimpleClientHttpRequestFactory) rf).setReadTimeout(timeout);
        }
    }
}
