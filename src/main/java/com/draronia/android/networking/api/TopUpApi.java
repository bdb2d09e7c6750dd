/*
 * Fetches branch bonus top-up data from the CRM API with a GET request that carries bearer
 * authorization headers. GetTopUps makes the call once. On a 401 it logs in again through LoginApi
 * and retries a single time. A failed re-login, or any other client error, is rethrown to the
 * caller.
 */
package com.draronia.android.networking.api;

import com.draronia.android.models.crm.data.TopUpResponseData;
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

public class TopUpApi {

    public static class GetTopUps extends CustomSpiceRequest<TopUpResponseData> {
        public GetTopUps() {
            super(TopUpResponseData.class);
        }

        @Override
        public TopUpResponseData loadDataFromNetwork() throws Exception {
            // Null only if the server sends an empty body; errors propagate as exceptions rather
            // than producing null.
            TopUpResponseData response = null;
            try {
                response = getTopUps();
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // Re-login runs through this request. If the retry fails again, its exception
                    // propagates with no further login attempt.
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = getTopUps();
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            return response;
        }

        private TopUpResponseData getTopUps() throws URISyntaxException {
            URI uri = new URI(Tools.getBaseUrl() + "api/bonus/branchBonus");
            // No body is sent. Headers are built anew on every call, so the retry after login
            // builds its own.
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<TopUpResponseData> response = getRestTemplate().exchange(uri, HttpMethod.GET, entity, TopUpResponseData.class);
            return  response.getBody();
        }
    }
}
