package com.draronia.android.networking.api;

import android.text.TextUtils;

import com.draronia.android.ZiptApp;
import com.draronia.android.models.crm.CredentialsVerification;
import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Login to the CRM with the stored phone number: POST oauth/token with the client's Basic
 * credentials and the password grant. The token is stored as crm_access_token.
 */
public class LoginApi {

    /**
     * Runs on the thread of the given request, with its RestTemplate: the re-login every CRM request
     * does after a 401. Returns true when a new token was stored; any failure gives false.
     */
    public static boolean GlobalLogin(CustomSpiceRequest<?> request) {
        try {
            String myNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
            // Same username form as VerifyDigitsCredentials: digits only, with a leading plus if
            // the stored number had one.
            String username = (myNumber.contains("+") ? "+" : "") + Tools.replaceAllNonDigit(myNumber);

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.add("username", username);
            map.add("grant_type", "password");
            map.add("password", "1234");

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(map, NetworkUtils.getCRMBasicAuthorizationHeaders());
            CredentialsVerification response = request.getRestTemplate().exchange(new URI(Tools.getBaseUrl() + "oauth/token"),
                    HttpMethod.POST, httpEntity, CredentialsVerification.class).getBody();

            if (response != null && response.data != null && !TextUtils.isEmpty(response.data.access_token)) {
                ZiptApp.getSharedPreferences().setCustomString("crm_access_token", response.data.access_token);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The same login as a request of its own; the result tells whether it succeeded.
     */
    public static class Login extends CustomSpiceRequest<Boolean> {

        public Login() {
            super(Boolean.class);
        }

        @Override
        public Boolean loadDataFromNetwork() throws Exception {
            return GlobalLogin(this);
        }
    }
}
