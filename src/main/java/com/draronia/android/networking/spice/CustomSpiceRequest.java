package com.draronia.android.networking.spice;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.draronia.android.networking.NetworkUtils;

import org.springframework.http.HttpHeaders;

/**
 * Base of the app's requests, both to the servers (run by SpringService, which gives them a
 * RestTemplate) and to the local database (run by OfflineService). A request runs once: the API
 * requests log in again and retry themselves after a 401, and sending a payment or an SMS twice
 * must not happen.
 */
public abstract class CustomSpiceRequest<T> extends SpringAndroidSpiceRequest<T> {

    public CustomSpiceRequest(Class<T> clazz) {
        super(clazz);
        setRetryPolicy(null);
    }

    /** The CRM client's Basic credentials, for the token endpoint. */
    public HttpHeaders getCRMBasicAuthorizationHeaders() {
        return NetworkUtils.getCRMBasicAuthorizationHeaders();
    }

    /** The stored CRM access token, read anew for every call. */
    public HttpHeaders getCRMBearerAuthorizationHeaders() {
        return NetworkUtils.getCRMBearerAuthorizationHeaders();
    }
}
