/*
 * Lists bundles from the back end and subscribes the user to one. Each nested request builds its
 * URI from Tools.getBaseUrl(), sends it with the base class's bearer headers through its
 * RestTemplate, and reads the body. On a 401 it calls LoginApi.GlobalLogin and retries once on
 * true, or rethrows the 401 on false. A retry's own failure propagates, while other 4xx errors on
 * the first attempt leave a null result. Only SubscribeBundle acts on the reply: it passes a
 * returned bundle with a non-empty id to BundleSpice.setBundle.
 */
package com.draronia.android.networking.api;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.spice.BundleSpice;
import com.draronia.android.models.crm.AvailableBundlesResponse;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

public class BundleApi {

    /**
     * GETs bundles/popular with no parameters and returns the AvailableBundlesResponse body.
     */
    public static class GetPopularBundles extends CustomSpiceRequest<AvailableBundlesResponse> {

        public GetPopularBundles() {
            super(AvailableBundlesResponse.class);
        }

        @Override
        public AvailableBundlesResponse loadDataFromNetwork() throws Exception {
            AvailableBundlesResponse response = null;
            try {
                response = getAvailableBundles();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // A true result from the login permits exactly one retry. Any other 4xx on the
                    // first attempt is absorbed and null is returned.
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = getAvailableBundles();
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private AvailableBundlesResponse getAvailableBundles() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            URI url = new URI(Tools.getBaseUrl() + "api/bundles/popular");

            // A null body means the GET carries only the bearer headers.
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<AvailableBundlesResponse> responseEntity = getRestTemplate()
                    .exchange(url, HttpMethod.GET, entity, AvailableBundlesResponse.class);
            return responseEntity.getBody();
        }
    }

    /**
     * Lists bundles filtered by the country code and ISO value given to the constructor, which are
     * sent as query parameters.
     */
    public static class GetAvailableBundlesForCountry extends CustomSpiceRequest<AvailableBundlesResponse> {

        private String countryCode;

        private String countryISO;

        public GetAvailableBundlesForCountry(final String code, final String countryISO) {
            super(AvailableBundlesResponse.class);
            this.countryCode = code;
            this.countryISO = countryISO;
        }

        @Override
        public AvailableBundlesResponse loadDataFromNetwork() throws Exception {
            AvailableBundlesResponse response = null;
            try {
                response = getAvailableBundles();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = getAvailableBundles();
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private AvailableBundlesResponse getAvailableBundles() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            // Both values are concatenated without encoding. A null becomes the text "null", and a
            // space makes the URI constructor throw URISyntaxException, so callers pass plain
            // tokens.
            URI url = new URI(Tools.getBaseUrl() + "api/bundles?country=" + countryCode + "&countryISO=" + countryISO);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<AvailableBundlesResponse> responseEntity = getRestTemplate()
                    .exchange(url, HttpMethod.GET, entity, AvailableBundlesResponse.class);
            return responseEntity.getBody();
        }
    }

    /**
     * Subscribes to a bundle by id with a PUT, then hands the returned bundle to BundleSpice.
     */
    public static class SubscribeBundle extends CustomSpiceRequest<MeApiResponse> {

        private String bundleId;

        public SubscribeBundle(final String bundleId) {
            super(MeApiResponse.class);
            this.bundleId = bundleId;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            MeApiResponse response = null;
            try {
                response = subscribeBundle();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        // This retry is unguarded, so a second failure propagates to the caller.
                        response = subscribeBundle();
                    } else {
                        throw exception;
                    }
                }
            }

            // Runs after any retry. The bundle is stored only when data.bundles has an id that
            // TextUtils.isEmpty does not treat as empty, and that check treats null and "" alike.
            // It dereferences response, data and bundles, so a null at any of those levels throws
            // NullPointerException here.
            if (!TextUtils.isEmpty(response.data.bundles.getId())) {
                BundleSpice.setBundle(response.data.bundles);
            }

            return response;
        }

        private MeApiResponse subscribeBundle() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            // Uses the v2 subscribe path with the bundle id as the last path segment, also
            // unencoded.
            URI url = new URI(Tools.getBaseUrl() + "api/me/subscribe/v2/bundle/" + bundleId);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate()
                    .exchange(url, HttpMethod.PUT, entity, MeApiResponse.class);
            MeApiResponse data = responseEntity.getBody();
            return data;
        }
    }

    /**
     * Unfiltered listing from the bundles endpoint, handled the same way as GetPopularBundles.
     */
    public static class GetAvailableBundles extends CustomSpiceRequest<AvailableBundlesResponse> {

        public GetAvailableBundles() {
            super(AvailableBundlesResponse.class);
        }

        @Override
        public AvailableBundlesResponse loadDataFromNetwork() throws Exception {
            AvailableBundlesResponse response = null;
            try {
                response = getAvailableBundles();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = getAvailableBundles();
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private AvailableBundlesResponse getAvailableBundles() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            URI url = new URI(Tools.getBaseUrl() + "api/bundles");

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<AvailableBundlesResponse> responseEntity = getRestTemplate()
                    .exchange(url, HttpMethod.GET, entity, AvailableBundlesResponse.class);
            return responseEntity.getBody();
        }
    }
}
