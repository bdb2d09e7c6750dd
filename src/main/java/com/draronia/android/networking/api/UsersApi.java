/*
 * Sends the app's REST calls to the server at Tools.getBaseUrl() as request classes built on
 * CustomSpiceRequest, each doing its work in loadDataFromNetwork with the RestTemplate and header
 * sets that base supplies. The contact-sync, number-check and profile requests share one pattern:
 * call a private helper, and on an HTTP 401 call LoginApi.GlobalLogin once and run the helper
 * again, rethrowing if that login fails. Besides returning the parsed body, several requests pass
 * results on: contact matches into local Users and Numbers rows, profile fields through
 * UsersSpice, the sync time and a bundle flag into shared preferences, and a bundle count as a
 * local broadcast.
 */
package com.draronia.android.networking.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsOAuthSigning;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.BundleSpice;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.models.crm.CredentialsVerification;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.models.crm.NewVersion;
import com.draronia.android.models.crm.WebContactsSync;
import com.draronia.android.models.crm.data.WebContactsSyncData;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

public class UsersApi {


    /**
     * Fetches the Android version record with a bodiless GET and bearer headers; unlike the later
     * requests it has no 401 retry, so an auth failure propagates to the caller.
     */
    public static class GetVersion extends CustomSpiceRequest<NewVersion> {
        public GetVersion() {
            super(NewVersion.class);
        }

        @Override
        public NewVersion loadDataFromNetwork() throws Exception {
            URI uri = new URI(Tools.getBaseUrl() + "api/mobileversion/android");
            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<NewVersion> responseRequest = getRestTemplate().exchange(uri, HttpMethod.GET, httpEntity, NewVersion.class);
            return responseRequest.getBody();
        }
    }

    /**
     * Posts to the oauth/token endpoint in one of two modes chosen by the constructor used: a
     * Facebook Account Kit token, or a Digits OAuth echo header built from Twitter credentials.
     */
    public static class VerifyDigitsCredentials extends CustomSpiceRequest<CredentialsVerification> {

        private String oAuthToken;
        private String oAuthTokenSecret;
        private TwitterAuthToken twitterAuthToken;
        private String facebookToken;
        /**
         * Only the single-argument constructor sets this, so the three-argument form always takes
         * the Digits branch.
         */
        private boolean isFacebook = false;

        public VerifyDigitsCredentials(String facebookAuth) {
            super(CredentialsVerification.class);
            isFacebook = true;
            this.facebookToken = facebookAuth;
        }

        public VerifyDigitsCredentials(String oAuthToken, String oAuthTokenSecret, TwitterAuthToken twitterAuthToken) {
            super(CredentialsVerification.class);
            this.oAuthToken = oAuthToken;
            this.oAuthTokenSecret = oAuthTokenSecret;
            this.twitterAuthToken = twitterAuthToken;
        }

        @Override
        public CredentialsVerification loadDataFromNetwork() throws Exception {
            URI uri = new URI(Tools.getBaseUrl() + "oauth/token");

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            if (isFacebook) {
                map.add("access_token", facebookToken);
                map.add("service_name", "facebookaccountkit");
            } else {
                TwitterAuthConfig twitterAuthConfig = Digits.getInstance().getAuthConfig();
                // Callers may pass either a ready TwitterAuthToken or its two string parts; the
                // token is built from the strings only when none was given, and is then kept in
                // the field.
                if (twitterAuthToken == null) {
                    twitterAuthToken = new TwitterAuthToken(oAuthToken, oAuthTokenSecret);
                }

                DigitsOAuthSigning oAuthSigning = new DigitsOAuthSigning(twitterAuthConfig, twitterAuthToken);
                Map<String, String> authHeaders = oAuthSigning.getOAuthEchoHeadersForVerifyCredentials();

                // Defaults to an empty string, so if the signing headers lack this key the form
                // still carries the field, just empty.
                String x_verify_credentials = "";
                // Scans every header rather than doing a get, so if the key appeared more than
                // once the last match would win.
                for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                    if (entry.getKey().equals("X-Verify-Credentials-Authorization")) {
                        x_verify_credentials = entry.getValue();
                    }
                }

                map.add("X-Verify-Credentials-Authorization", x_verify_credentials);
                map.add("service_name", "digits");
            }

            // The username is the phone number saved under "my_phone_number", normalised before
            // sending.
            String myNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
            // The plus is noted before Tools.replaceAllNonDigit rewrites the number, and a single
            // "+" is put back at the front afterwards if the stored value had one anywhere.
            boolean containsPlus = myNumber.contains("+") ? true : false;
            myNumber = Tools.replaceAllNonDigit(myNumber);
            if (containsPlus) {
                myNumber = "+" + myNumber;
            }
            map.add("username", myNumber);
            map.add("grant_type", "password");
            map.add("password", "1234");

            // This request uses the basic-authorization header set, whereas every other request
            // here sends getCRMBearerAuthorizationHeaders.
            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, getCRMBasicAuthorizationHeaders());

            ResponseEntity<CredentialsVerification> responseRequest = getRestTemplate().exchange(uri, HttpMethod.POST, httpEntity, CredentialsVerification.class);
            return responseRequest.getBody();
        }
    }

    /**
     * Posts the phone numbers of the given users to api/me/contacts and returns the raw sync
     * result without touching local rows; compare ContactsSyncWeb, which applies the result to the
     * database.
     */
    public static class GetZiptContacts extends CustomSpiceRequest<WebContactsSync> {

        private List<Users> localUsers;
        private List<String> localPhoneNumbers = new ArrayList<>();

        public GetZiptContacts(List<Users> users) {
            super(WebContactsSync.class);
            localUsers = users;
        }

        @Override
        public WebContactsSync loadDataFromNetwork() throws Exception {

            WebContactsSync response = null;
            try {
                response = syncWeb();
            } catch (HttpClientErrorException e) {
                // Only a 401 triggers the login-and-retry path; any other client error is caught
                // and dropped, leaving response null, which then counts as a failed sync.
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // If the retried syncWeb itself throws, that exception escapes, since it is
                    // outside the try.
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = syncWeb();
                    } else {
                        throw e;
                    }
                }
            }


            boolean hasErrorOccurred = false;

            // A null body, null data or empty data list all count as failure, so the global sync
            // timestamp is stamped only when the server reported at least one matching contact.
            if (response == null || response.data == null || response.data.size() <= 0) {
                hasErrorOccurred = true;
            }

            if (!hasErrorOccurred) {
                ZiptApp.getSharedPreferences().setGlobalSyncDoneTimestamp();
            }

            return response;
        }

        /**
         * The number list is cleared first so that the retry after a 401 does not send every
         * number twice; a null user list sends an empty JSON array.
         */
        private WebContactsSync syncWeb() throws URISyntaxException {
            localPhoneNumbers.clear();
            if (localUsers != null) {
                for (Users users : localUsers) {
                    for (Numbers number : users.getNumbers()) {
                        localPhoneNumbers.add(number.getNumber());
                    }
                }
            }
            URI uri = new URI(Tools.getBaseUrl() + "api/me/contacts");

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

            // The numbers go as one form field holding a JSON array string, for example two
            // numbers give contacts=["+111","222"].
            map.add("contacts", new JSONArray(localPhoneNumbers).toString());

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, getCRMBearerAuthorizationHeaders());

            ResponseEntity<WebContactsSync> responseRequest = getRestTemplate().exchange(uri, HttpMethod.POST, httpEntity, WebContactsSync.class);
            return responseRequest.getBody();
        }
    }


    /**
     * Sends the users' numbers to the server, then marks each local user whose number the server
     * returned as a server user and saves it. The Boolean result is true when something failed,
     * not when the sync succeeded.
     */
    public static class ContactsSyncWeb extends CustomSpiceRequest<Boolean> {

        private List<Users> localUsers;
        /**
         * Rebuilt on each syncWeb call, so it holds only the numbers from the most recent send.
         */
        private List<String> localPhoneNumbers = new ArrayList<>();
        /**
         * When true, a successful run does not update the global sync timestamp.
         */
        private boolean isSmallSync = false;

        public ContactsSyncWeb(List<Users> users) {
            super(Boolean.class);
            localUsers = users;
            this.isSmallSync = false;
        }

        public ContactsSyncWeb(List<Users> users, boolean smallSync) {
            super(Boolean.class);
            localUsers = users;
            this.isSmallSync = smallSync;
        }

        @Override
        public Boolean loadDataFromNetwork() throws Exception {

            WebContactsSync response = null;
            try {
                response = syncWeb();
            } catch (HttpClientErrorException e) {
                // As in GetZiptContacts, non-401 client errors are swallowed and lead to the error
                // path below with response null.
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = syncWeb();
                    } else {
                        throw e;
                    }
                }
            }


            boolean hasErrorOccurred = false;

            //update db
            if (response != null && response.data != null && response.data.size() > 0) {
                // Each server entry is matched against the remaining local users in list order;
                // only the first local user holding that phone number is updated for it.
                for (WebContactsSyncData serverUser : response.data) {
                    int locationForRemoval = -1;
                    for (int i = 0; i < localUsers.size(); i++) {
                        boolean isUserNoFound = false;
                        Users localUser = localUsers.get(i);
                        // Every number of the matching user is checked, so a user with two
                        // returned numbers gets both rows flagged, though the outer loop still
                        // consumes one server entry per pass.
                        for (Numbers localNumber : localUser.getNumbers()) {
                            if (localNumber.getNumber().equals(serverUser.phoneNumber)) {
                                localUser.setZiptType(1);
                                // The web photo URL is only overwritten when the server sent a
                                // non-empty original image, so an existing local URL survives a
                                // server entry without one.
                                if (serverUser.images != null && !TextUtils.isEmpty(serverUser.images.original)) {
                                    localUser.setWebPhotoUrl(serverUser.images.original);
                                }
                                isUserNoFound = true;
                                localNumber.setIsZipt(1);
                                // A failed row update flags the whole run as failed but does not
                                // stop the loop, so remaining matches are still saved.
                                try {
                                    localNumber.update();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    hasErrorOccurred = true;
                                }
                            }
                        }

                        if (isUserNoFound) {
                            try {
                                localUser.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasErrorOccurred = true;
                            }
                            // The index is recorded and the scan stops at this user, which keeps
                            // the later remove at a valid position.
                            locationForRemoval = i;
                            break;
                        }
                    }
                    //remove local user form the return list so that we do not compare him again with the next server user
                    if (locationForRemoval != -1) {
                        // This removes from the list passed into the constructor, which is stored
                        // without copying, so the caller sees its list shrink by one for each
                        // matched user.
                        localUsers.remove(locationForRemoval);
                    }
                }
            } else {
                // An empty or missing server list is also reported as failure, so a sync that
                // finds no server users returns true.
                hasErrorOccurred = true;
            }

            // Example: a full sync where every update succeeds stamps the time and returns false;
            // the same run with smallSync true returns false but leaves the timestamp alone.
            if (!hasErrorOccurred && !isSmallSync) {
                ZiptApp.getSharedPreferences().setGlobalSyncDoneTimestamp();
            }

            return hasErrorOccurred;
        }

        private WebContactsSync syncWeb() throws URISyntaxException {
            localPhoneNumbers.clear();
            if (localUsers != null) {
                for (Users users : localUsers) {
                    for (Numbers number : users.getNumbers()) {
                        localPhoneNumbers.add(number.getNumber());
                    }
                }
            }
            URI uri = new URI(Tools.getBaseUrl() + "api/me/contacts");

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

            map.add("contacts", new JSONArray(localPhoneNumbers).toString());

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, getCRMBearerAuthorizationHeaders());

            ResponseEntity<WebContactsSync> responseRequest = getRestTemplate().exchange(uri, HttpMethod.POST, httpEntity, WebContactsSync.class);
            return responseRequest.getBody();
        }
    }

    /**
     * Asks the server whether one phone number is known by sending it as a one-element contacts
     * list; any returned data entry makes the result true.
     */
    public static class CheckIsZiptNumber extends CustomSpiceRequest<Boolean> {

        private List<String> localPhoneNumbers = new ArrayList<>();
        private String phoneNumber;

        public CheckIsZiptNumber(String phoneNum) {
            super(Boolean.class);
            phoneNumber = phoneNum;
        }

        @Override
        public Boolean loadDataFromNetwork() throws Exception {

            WebContactsSync response = null;
            boolean isZipt = false;
            try {
                response = syncWeb();
            } catch (HttpClientErrorException e) {
                // A non-401 client error is swallowed here too, which makes the result false
                // rather than an exception.
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = syncWeb();
                    } else {
                        throw e;
                    }
                }
            }


            if (response != null && response.data != null && response.data.size() > 0) {
                isZipt = true;
            }


            return isZipt;
        }

        private WebContactsSync syncWeb() throws URISyntaxException {
            // Clearing before adding keeps the list at exactly one number even when syncWeb runs a
            // second time after login.
            localPhoneNumbers.clear();
            localPhoneNumbers.add(phoneNumber);
            URI uri = new URI(Tools.getBaseUrl() + "api/me/contacts");

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

            map.add("contacts", new JSONArray(localPhoneNumbers).toString());

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, getCRMBearerAuthorizationHeaders());

            ResponseEntity<WebContactsSync> responseRequest = getRestTemplate().exchange(uri, HttpMethod.POST, httpEntity, WebContactsSync.class);
            return responseRequest.getBody();
        }
    }

    /**
     * Loads the signed-in user's profile from api/me, saves it locally and reports the user's
     * bundle count through a local broadcast.
     */
    public static class GetMyProfile extends CustomSpiceRequest<MeApiResponse> {

        private Context context;

        public GetMyProfile(Context context) {
            super(MeApiResponse.class);
            this.context = context;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            MeApiResponse response = null;

            try {
                response = getMyProfile();
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = getMyProfile();
                    } else {
                        throw e;
                    }
                }
            }

            return response;
        }

        /**
         * Runs on both the first try and the post-login retry, so saving and broadcasting happen
         * only for the call that returns a body.
         */
        private MeApiResponse getMyProfile() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            URI uri = new URI(Tools.getBaseUrl() + "api/me");

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(null, getCRMBearerAuthorizationHeaders());

            ResponseEntity<MeApiResponse> responseRequest = getRestTemplate().exchange(uri, HttpMethod.GET, httpEntity, MeApiResponse.class);
            MeApiResponse response = responseRequest.getBody();
            // Profile fields are saved whenever data is present, even if success is false, while
            // the bundle logic below also requires success to be true.
            if (response != null && response.data != null) {
                UsersSpice.saveMeDataToLocalDB(context, response.data.name, response.data.email, null, null, response.data.nationality, null, null, response.data.isAutoTop, null, response.data.dateOfBirth, response.data.images != null ? response.data.images.original : null, response.data.pushToken, response.data.balance, response.data.chatToken, response.data.ambassadors);
            }
            // Three outcomes, each sending an ActionBundleNumberNumber broadcast: a bundles array
            // gives its size, for example 3, with the flag true; otherwise a single bundle with a
            // non-empty id gives 1 with the flag true; anything else gives 0 with the flag false.
            // An empty array still sets the flag true with a count of 0.
            if (response != null && response.success && response.data != null && response.data.bundlesArray != null) {
                ZiptApp.getSharedPreferences().setCustomBoolean("Bundle purchased", true);
                Intent inBroadcastFirst = new Intent();
                inBroadcastFirst.setAction("ActionBundleNumberNumber");
                inBroadcastFirst.putExtra("BundleNumber", response.data.bundlesArray.size());
                LocalBroadcastManager.getInstance(context).sendBroadcast(inBroadcastFirst);
            } else if (response != null && response.success && response.data != null && response.data.bundles != null && !TextUtils.isEmpty(response.data.bundles.getId())) {
                ZiptApp.getSharedPreferences().setCustomBoolean("Bundle purchased", true);
                Intent inBroadcastFirst = new Intent();
                inBroadcastFirst.setAction("ActionBundleNumberNumber");
                inBroadcastFirst.putExtra("BundleNumber", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(inBroadcastFirst);
            } else {
                ZiptApp.getSharedPreferences().setCustomBoolean("Bundle purchased", false);
                Intent inBroadcastFirst = new Intent();
                inBroadcastFirst.setAction("ActionBundleNumberNumber");
                inBroadcastFirst.putExtra("BundleNumber", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(inBroadcastFirst);
            }
            return response;
        }
    }

    /**
     * Sends a PUT to api/me with the caller's fields plus platform and version, then saves the
     * returned profile locally, storing the given balanceAlert with it.
     */
    public static class EditMyProfile extends CustomSpiceRequest<MeApiResponse> {

        private Context context;
        /**
         * Written to by editMyProfile, so the caller's map gains the platform and version keys.
         */
        private HashMap<String, String> postParams;
        private String balanceAlert;

        public EditMyProfile(Context context, HashMap<String, String> postParams, String balanceAlert) {
            super(MeApiResponse.class);
            this.context = context;
            this.postParams = postParams;
            this.balanceAlert = balanceAlert;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            MeApiResponse response = null;

            try {
                response = editMyProfile();
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    boolean loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        response = editMyProfile();
                    } else {
                        throw e;
                    }
                }
            }

            return response;
        }

        private MeApiResponse editMyProfile() throws URISyntaxException, PackageManager.NameNotFoundException, DBWritingException {

            URI uri = new URI(Tools.getBaseUrl() + "api/me");

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

            // put overwrites, so running editMyProfile again after a 401 leaves one platform and
            // one version entry rather than duplicates.
            postParams.put("platform", "android");


            // Reads this app's own package info; getPackageInfo can throw NameNotFoundException,
            // which is declared and passed up.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Name and code are joined with a space, for example versionName "2.3" and versionCode
            // 45 give "2.3 45".
            String version = String.format("%s %s", pInfo.versionName, pInfo.versionCode);
            postParams.put("version", version);

            // The form map is built fresh on each call, so each key from postParams goes out
            // exactly once.
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                map.add(entry.getKey(), entry.getValue());
            }

            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseRequest = getRestTemplate().exchange(uri, HttpMethod.PUT, httpEntity, MeApiResponse.class);
            MeApiResponse response = responseRequest.getBody();
            if (response != null && response.data != null) {
                // Unlike GetMyProfile, this saves the balanceAlert given at construction rather
                // than null.
                UsersSpice.saveMeDataToLocalDB(context, response.data.name, response.data.email, null, null, response.data.nationality, null, null, response.data.isAutoTop, balanceAlert, response.data.dateOfBirth, response.data.images != null ? response.data.images.original : null, response.data.pushToken, response.data.balance, response.data.chatToken, response.data.ambassadors);
            }

            // A bundle with a non-empty id is stored through BundleSpice; this request sends no
            // bundle broadcast and leaves the "Bundle purchased" flag untouched.
            if (response != null && response.data != null && response.data.bundles != null && !TextUtils.isEmpty(response.data.bundles.getId())) {
                BundleSpice.setBundle(response.data.bundles);
            }

            return response;
        }
    }


    /**
     * Starts an image upload to me/upload-image on UploadFileManagement.BackgroundUploader and
     * returns at once; the outcome reaches the caller only through onUploadResponse.
     */
    public static void UploadImage(File fileToUpload, UploadFileManagement.OnUploadResponse onUploadResponse, Context context) {
        String uploadUrl = Tools.getBaseUrl() + "me/upload-image";
        UploadFileManagement.BackgroundUploader uploader = new UploadFileManagement.BackgroundUploader(uploadUrl, fileToUpload, onUploadResponse, true, context);
        uploader.execute();

    }

}
