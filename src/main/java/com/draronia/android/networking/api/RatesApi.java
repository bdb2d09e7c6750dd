/*
 * Two CRM requests share one pattern: GetRates for a whole country code and GetSpecificRate for
 * one number. Each calls once with bearer headers. On a 401 it runs LoginApi.GlobalLogin on the
 * same request, then repeats the call once, and the repeat calls getCRMBearerAuthorizationHeaders
 * again. A 401 on that repeat is not caught and propagates. A failed login rethrows the first 401.
 */
package com.draronia.android.networking.api;

import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Rate;
import com.draronia.android.database.spice.RatesSpice;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.models.crm.GetRatesResponse;
import com.draronia.android.models.crm.GetSpecificRateResponse;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Call and SMS rates from the CRM. Like the other CRM requests, each logs in once and retries after
 * a 401; any other client error gives null.
 */
public class RatesApi {

    /**
     * All rates of one country calling code: GET api/rates?country=DIGITS. The rates are split as
     * RatesSpice splits stored ones (category 1: mobile unless isCountryCodeAndItMatches, then
     * landline; category 2: SMS). With saveToDb they are also stored for that code.
     */
    public static class GetRates extends CustomSpiceRequest<RatesHelper> {

        private String countryCode;
        private boolean saveToDb;

        public GetRates(String countryCode, boolean saveToDb) {
            super(RatesHelper.class);
            // Keeps digits only, so "+385" becomes "385". The same value goes into the URL and
            // into RatesSpice.setRates.
            this.countryCode = countryCode.replaceAll("\\D+", "");
            this.saveToDb = saveToDb;
        }

        @Override
        public RatesHelper loadDataFromNetwork() throws Exception {
            // Stays null when a non-401 client error is caught; the check below then returns null.
            GetRatesResponse response = null;
            try {
                response = getRates();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if (LoginApi.GlobalLogin(this)) {
                        response = getRates();
                    } else {
                        // Rethrows the original 401 rather than returning null, so the caller sees
                        // a failure instead of "no rates".
                        throw exception;
                    }
                }
            }
            if (response == null || response.data == null) {
                return null;
            }

            if (saveToDb) {
                try {
                    // The full list is stored as received, before the split below.
                    RatesSpice.setRates(countryCode, response.data);
                } catch (DBWritingException e) {
                    // The rates from the server are still good to show.
                    e.printStackTrace();
                }
            }

            List<Rate> mobile = new ArrayList<>();
            List<Rate> land = new ArrayList<>();
            List<Rate> sms = new ArrayList<>();
            for (Rate rate : response.data) {
                // Categories other than 1 and 2 are dropped. For example, categories 1, 1, 2, 3
                // give two call rates and one SMS rate, and the two call rates are then divided
                // between land and mobile.
                if (rate.getCategory() == 2) {
                    sms.add(rate);
                } else if (rate.getCategory() == 1) {
                    (rate.getIsCountryCodeAndItMatches() ? land : mobile).add(rate);
                }
            }
            // The lists become null only when all three are empty. If any list holds a rate, the
            // empty ones stay as empty lists.
            if (mobile.isEmpty() && land.isEmpty() && sms.isEmpty()) {
                // No rates for this code: null lists, which the screens report as "no rates".
                mobile = land = sms = null;
            }
            RatesHelper ratesHelper = new RatesHelper();
            ratesHelper.setMobileLines(mobile);
            ratesHelper.setLandLines(land);
            ratesHelper.setSmsLines(sms);
            return ratesHelper;
        }

        private GetRatesResponse getRates() throws Exception {
            // countryCode is digits only, so it needs no URL encoding.
            URI uri = new URI(Tools.getBaseUrl() + "api/rates?country=" + countryCode);
            // A GET carries no body. The headers are built on each call, so the repeat after
            // GlobalLogin gets them afresh.
            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            return getRestTemplate().exchange(uri, HttpMethod.GET, httpEntity, GetRatesResponse.class).getBody();
        }
    }

    /**
     * The rate for one number: GET api/rates/number/DIGITS?category=1 for calls, 2 for SMS.
     */
    public static class GetSpecificRate extends CustomSpiceRequest<Rate> {

        private String number;
        private boolean isSms;

        public GetSpecificRate(String number, boolean isSms) {
            super(Rate.class);
            // Keeps digits only for the URL path, so "+1 555" becomes "1555".
            this.number = number.replaceAll("\\D+", "");
            this.isSms = isSms;
        }

        @Override
        public Rate loadDataFromNetwork() throws Exception {
            GetSpecificRateResponse response = null;
            try {
                response = getRate();
            } catch (HttpClientErrorException exception) {
                if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if (LoginApi.GlobalLogin(this)) {
                        response = getRate();
                    } else {
                        throw exception;
                    }
                }
            }
            // Returns null for a null body or a caught non-401 error, and for a body whose data is
            // null.
            return response != null ? response.data : null;
        }

        private GetSpecificRateResponse getRate() throws Exception {
            // For example, number 1555 with isSms false gives api/rates/number/1555?category=1.
            URI uri = new URI(Tools.getBaseUrl() + "api/rates/number/" + number + "?category=" + (isSms ? 2 : 1));
            HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(null, getCRMBearerAuthorizationHeaders());
            return getRestTemplate().exchange(uri, HttpMethod.GET, httpEntity, GetSpecificRateResponse.class).getBody();
        }
    }
}
