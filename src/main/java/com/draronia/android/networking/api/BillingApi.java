/*
 * Sends payment results and voucher codes to the back end's billing endpoints, and fetches a
 * client token used by the nonce checkout. Each nested request keeps any inputs in fields and
 * builds its URI from Tools.getBaseUrl(). It sends the call through the base class's RestTemplate
 * with the bearer headers that class supplies, and reads the body as the response type. On a 401
 * each request calls LoginApi.GlobalLogin with itself: a true result sends the same request once
 * more, and a false result rethrows the original 401. Any other 4xx on the first attempt is
 * caught, and the request returns null.
 */
package com.draronia.android.networking.api;

import com.draronia.android.models.crm.GetBrainTreeResponse;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

public class BillingApi {

    /**
     * Posts a payment id to paypalCheckout and returns the MeApiResponse body the server sends
     * back.
     */
    public static class PaypalApi extends CustomSpiceRequest<MeApiResponse> {

        private String paymentID;

        public PaypalApi(final String paymentID) {
            super(MeApiResponse.class);
            this.paymentID = paymentID;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            MeApiResponse response = null;
            try {
                // First attempt. A 4xx reply arrives as HttpClientErrorException and is handled
                // below, while any other exception propagates to the caller unchanged.
                response = getResponse();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // A 401 triggers a global login with this request as its argument; only a true
                    // result allows the single retry below.
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        try {
                            response = getResponse();
                        } catch (HttpClientErrorException ex) {
                            // The retry's failure is caught here too, so a second 401 or any other
                            // 4xx after login also ends in a null result instead of an exception.
                            exception.printStackTrace();

                            if (ex.getStatusCode() == HttpStatus.LOCKED) {
                                response = null;
                            }
                        }

                    } else {
                        // Login did not succeed, so the original 401 is rethrown and the caller
                        // sees the authorization error.
                        throw exception;
                    }
                } else if (exception.getStatusCode() == HttpStatus.LOCKED) {
                    // For any 4xx other than 401, response keeps its initial null.
                    response = null;
                }
            }
            // Null here means a client error was absorbed above; a successful exchange returns
            // whatever body the server sent.
            return response;
        }

        /**
         * The entity is rebuilt on every call, so the retry after login asks the base class for
         * the authorization headers again instead of reusing the first request's headers.
         */
        private MeApiResponse getResponse() throws URISyntaxException {
            URI url = new URI(Tools.getBaseUrl() + "api/billings/paypalCheckout");

            // LinkedMultiValueMap keeps insertion order, so the parts go out in the order they are
            // added.
            MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
            parts.add("paymentId", paymentID);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(parts, getCRMBearerAuthorizationHeaders());
            // With RestTemplate's default error handler, exchange throws HttpClientErrorException
            // for 4xx replies, which drives the login-and-retry logic in loadDataFromNetwork.
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.POST, entity, MeApiResponse.class);
            return responseEntity.getBody();
        }
    }

    /**
     * Posts a card token and an amount to stripeCheckout, with the same 401 recovery and
     * null-on-4xx handling as PaypalApi.
     */
    public static class StripeTokenApi extends CustomSpiceRequest<MeApiResponse> {

        private String token;
        private String amount;

        public StripeTokenApi(final String token, final String amount) {
            super(MeApiResponse.class);
            this.token = token;
            this.amount = amount;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            MeApiResponse response = null;
            try {
                response = getResponse();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        try {
                            response = getResponse();
                        } catch (HttpClientErrorException ex) {
                            exception.printStackTrace();
                            if (ex.getStatusCode() == HttpStatus.LOCKED) {
                                response = null;
                            }
                        }
                    } else {
                        throw exception;
                    }
                } else if (exception.getStatusCode() == HttpStatus.LOCKED) {
                    response = null;
                }
            }
            return response;
        }

        private MeApiResponse getResponse() throws URISyntaxException {

            URI url = new URI(Tools.getBaseUrl() + "api/billings/stripeCheckout");

            MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
            parts.add("stripeToken", token);
            // The currency is fixed to USD whatever the caller passes; only the token and amount
            // vary.
            parts.add("currency", "USD");
            // The amount is forwarded as the exact string given to the constructor, with no
            // parsing or formatting here.
            parts.add("productAmount", amount);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(parts, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.POST, entity, MeApiResponse.class);
            return responseEntity.getBody();
        }
    }


    /**
     * Forwards the nine purchase fields given to the constructor to googleCheckout as form parts.
     */
    public static class GoogleApi extends CustomSpiceRequest<MeApiResponse> {

        private String orderId;

        private String packageName;

        private String productId;

        private String purchaseTime;

        private String purchaseState;

        private String developerPayload;

        private String purchaseToken;

        private String signature;

        private String originalJson;

        public GoogleApi(final String orderId, final String packageName, final String productId, final String purchaseTime, final String purchaseState, final String devPayload, final String token, final String signature, final String originalJson) {
            super(MeApiResponse.class);
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = devPayload;
            this.purchaseToken = token;
            this.signature = signature;
            this.originalJson = originalJson;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            MeApiResponse response = null;
            try {
                response = getGoogleResponse();
            } catch (HttpClientErrorException exception) {
                // Only 401 is inspected on the first attempt; any other 4xx, 423 included, is
                // absorbed and the request returns null.
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        try {
                            response = getGoogleResponse();
                        } catch (HttpClientErrorException ex) {
                            // After a successful login, a failing retry is also absorbed whatever
                            // its status, leaving response null.
                            if (ex.getStatusCode() == HttpStatus.LOCKED) {
                                response = null;
                            }
                        }
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private MeApiResponse getGoogleResponse() throws URISyntaxException {
            URI url = new URI(Tools.getBaseUrl() + "api/billings/googleCheckout");

            // The part names are the literal strings below and do not follow the Java field names;
            // developerPayload is filled from the constructor's devPayload argument.
            MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
            parts.add("orderId", orderId);
            parts.add("packageName", packageName);
            parts.add("productId", productId);
            parts.add("purchaseTime", purchaseTime);
            parts.add("purchaseState", purchaseState);
            parts.add("developerPayload", developerPayload);
            parts.add("purchaseToken", purchaseToken);
            parts.add("signature", signature);
            parts.add("originalJson", originalJson);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(parts, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.POST, entity, MeApiResponse.class);
            return responseEntity.getBody();
        }
    }

    /**
     * Redeems a voucher with a PUT to vouchers/use followed by the code, without a request body.
     */
    public static class VoucherApi extends CustomSpiceRequest<MeApiResponse> {

        private String code;

        public VoucherApi(final String code) {
            super(MeApiResponse.class);

            // Spaces are removed anywhere in the code and other surrounding whitespace is trimmed,
            // for example " AB 12\t" becomes "AB12". A null code throws NullPointerException here.
            this.code = code.replace(" ", "").trim();
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            MeApiResponse response = null;
            try {
                response = getVoucherResponse();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        try {
                            response = getVoucherResponse();
                        } catch (HttpClientErrorException ex) {
                            if (ex.getStatusCode() == HttpStatus.LOCKED) {
                                response = null;
                            }
                        }
                    } else {
                        throw exception;
                    }
                } else if (exception.getStatusCode() == HttpStatus.LOCKED) {
                    response = null;
                }
            }
            return response;
        }

        private MeApiResponse getVoucherResponse() throws URISyntaxException {

            // The code is placed in the path without encoding. Characters not allowed in a URI
            // make the constructor throw URISyntaxException, which loadDataFromNetwork does not
            // catch.
            URI url = new URI(Tools.getBaseUrl() + "api/vouchers/use/" + code);

            // A null body means only the bearer headers are sent with the PUT.
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.PUT, entity, MeApiResponse.class);

            return responseEntity.getBody();
        }
    }

    /**
     * Sends an amount and a payment method nonce to billings/checkout and returns the resulting
     * MeApiResponse.
     */
    public static class SendBrainTreeNonce extends CustomSpiceRequest<MeApiResponse> {

        private String amount;

        private String nonce;

        public SendBrainTreeNonce(final String amount, final String nonce) {
            super(MeApiResponse.class);

            this.amount = amount;
            this.nonce = nonce;
        }

        @Override
        public MeApiResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            MeApiResponse response = null;
            try {
                response = getBrainTreeResponse();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        // The retry is not inside a try block, so a failure after login propagates
                        // to the caller instead of becoming null.
                        response = getBrainTreeResponse();
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private MeApiResponse getBrainTreeResponse() throws URISyntaxException {

            URI url = new URI(Tools.getBaseUrl() + "api/billings/checkout");

            MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
            parts.add("amount", amount);
            // The nonce part is named payment_method_nonce, in snake case unlike the other billing
            // requests' parts.
            parts.add("payment_method_nonce", nonce);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(parts, getCRMBearerAuthorizationHeaders());
            ResponseEntity<MeApiResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.POST, entity, MeApiResponse.class);

            return responseEntity.getBody();
        }
    }

    /**
     * Fetches a client token with a GET. It takes no inputs, so every instance issues the same
     * request.
     */
    public static class GetBrainTreeClientToken extends CustomSpiceRequest<GetBrainTreeResponse> {

        public GetBrainTreeClientToken() {
            super(GetBrainTreeResponse.class);
        }

        @Override
        public GetBrainTreeResponse loadDataFromNetwork() throws Exception {
            boolean loginResponse;
            GetBrainTreeResponse response = null;
            try {
                response = getBrainTreeResponse();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    loginResponse = LoginApi.GlobalLogin(this);
                    if (loginResponse) {
                        // As in SendBrainTreeNonce, an error on this retry propagates rather than
                        // being absorbed.
                        response = getBrainTreeResponse();
                    } else {
                        throw exception;
                    }
                }
            }
            return response;
        }

        private GetBrainTreeResponse getBrainTreeResponse() throws URISyntaxException {

            URI url = new URI(Tools.getBaseUrl() + "api/billings/client_token/");

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            // The body is mapped to GetBrainTreeResponse rather than MeApiResponse, the type used
            // by every other request in this file.
            ResponseEntity<GetBrainTreeResponse> responseEntity = getRestTemplate().exchange(url, HttpMethod.GET, entity, GetBrainTreeResponse.class);

            return responseEntity.getBody();
        }
    }
}
