/*
 * Stores and reads call and SMS rate rows per country code. The SetRates and GetRates request
 * wrappers strip non-digits from the country code and delegate to setRates and getRates. GetRates
 * also replaces null lists with empty ones. setRates upserts each Rate keyed by its code and
 * reports whether anything changed. getRates splits the stored rows into mobile, land and SMS
 * lists using category and the isCountryCodeAndItMatches flag.
 */
package com.draronia.android.database.spice;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Rate;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import java.util.ArrayList;
import java.util.List;

public class RatesSpice {

    public static class SetRates extends CustomSpiceRequest<Boolean> {

        private String countryCode;
        private List<Rate> data;

        public SetRates(String countryCode, List<Rate> data) {
            super(Boolean.class);
            // Keeps only digits, for example "+7-" becomes "7". GetRates strips codes the same
            // way, so stored and queried codes compare equal.
            this.countryCode = countryCode.replaceAll("\\D+", "");
            this.data = data;
        }

        @Override
        public Boolean loadDataFromNetwork() {
            boolean isChangedResult = false;
            try {
                // A write failure is swallowed and returns false, which callers cannot tell apart
                // from "nothing changed".
                isChangedResult = setRates(countryCode, data);
            } catch (DBWritingException e) {
                e.printStackTrace();
            }
            return isChangedResult;
        }
    }

    public static class GetRates extends CustomSpiceRequest<RatesHelper> {

        private String code;

        public GetRates(String code) {
            super(RatesHelper.class);
            this.code = code.replaceAll("\\D+", "");
        }

        @Override
        public RatesHelper loadDataFromNetwork() throws Exception {
            RatesHelper ratesHelper;
            ratesHelper = getRates(code);

            if (ratesHelper == null) {
                ratesHelper = new RatesHelper();
            } else {
                // Each missing list is replaced with an empty one so callers can iterate without
                // null checks.
                if (ratesHelper.getLandLines() == null) {
                    ratesHelper.setLandLines(new ArrayList<Rate>());
                }
                if (ratesHelper.getMobileLines() == null) {
                    ratesHelper.setMobileLines(new ArrayList<Rate>());
                }
                if (ratesHelper.getSmsLines() == null) {
                    ratesHelper.setSmsLines(new ArrayList<Rate>());
                }
            }
            return ratesHelper;
        }
    }

    public static RatesHelper getRates(String code) {
        // category 1: call rates
        List<Rate> mobileRates = new Select().from(Rate.class)
                .where(Condition.column("countryCode")
                                .eq(code),
                        Condition.column("isCountryCodeAndItMatches")
                                .eq(false),
                        Condition.column("category")
                                .eq(1))
                .queryList();

        List<Rate> landRates = new Select().from(Rate.class)
                .where(Condition.column("countryCode")
                                .eq(code),
                        Condition.column("isCountryCodeAndItMatches")
                                .eq(true),
                        Condition.column("category")
                                .eq(1))
                .queryList();

        // category 2: sms rates
        List<Rate> smsLines = new Select().from(Rate.class)
                .where(Condition.column("countryCode").eq(code),
                        Condition.column("category")
                                .eq(2))
                .queryList();

        RatesHelper result = new RatesHelper();
        result.setMobileLines(mobileRates);
        result.setLandLines(landRates);
        result.setSmsLines(smsLines);
        return result;
    }

    /**
     * Upserts each incoming rate by its code and returns true when any row was new or any field
     * differed. Example: given two rates where the first matches its stored row and the second is
     * absent, the result is true. A write failure throws partway through, leaving earlier rows
     * already written. Every row gets the given countryCode, not a value from the Rate itself.
     */
    public static boolean setRates(String countryCode, List<Rate> data) throws DBWritingException {
        boolean isExist;
        boolean isSomethingUpdated = false;

        for (Rate rate : data) {
            isExist = false;
            Rate rateDB = new Select().from(Rate.class).where(Condition.column("code").eq(rate.getCode())).querySingle();
            if (rateDB != null) {
                isExist = true;
            } else {
                rateDB = new Rate();
            }

            // category is an int, so it is compared directly instead of through isUpdated.
            if (rateDB.getCategory() != rate.getCategory() || !isExist) {
                isSomethingUpdated = true;
                rateDB.setCategory(rate.getCategory());
            }
            if (isUpdated(rateDB.getId(), rate.getId()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setId(rate.getId());
            }
            if (isUpdated(rateDB.getCode(), rate.getCode()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setCode(rate.getCode());
            }
            if (isUpdated(rateDB.getDestination(), rate.getDestination()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setDestination(rate.getDestination());
            }
            if (isUpdated(rateDB.getName(), rate.getName()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setName(rate.getName());
            }
            if (isUpdated(rateDB.getRpi(), rate.getRpi()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setRpi(rate.getRpi());
            }
            // XOR is true exactly when the stored and incoming flags differ.
            if (rateDB.getIsCountryCodeAndItMatches() ^ rate.getIsCountryCodeAndItMatches() || !isExist) {
                isSomethingUpdated = true;
                rateDB.setIsCountryCodeAndItMatches(rate.getIsCountryCodeAndItMatches());
            }
            if (isUpdated(rateDB.getType(), rate.getType()) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setType(rate.getType());
            }
            if (isUpdated(rateDB.getCountryCode(), countryCode) || !isExist) {
                isSomethingUpdated = true;
                rateDB.setCountryCode(countryCode);
            }
            try {
                if (isExist) {
                    rateDB.update();
                } else {
                    rateDB.save();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DBWritingException();
            }
        }
        return isSomethingUpdated;
    }



    /**
     * Same rule as ChatSpice.isUpdated: an empty incoming value never counts as a change.
     */
    public static boolean isUpdated(String olds, String news){
        if (TextUtils.isEmpty(olds) && !TextUtils.isEmpty(news)) {
            return true;
        } else if(!TextUtils.isEmpty(olds) && !TextUtils.isEmpty(news)){
            return !olds.equals(news);
        }
        return false;
    }
}
