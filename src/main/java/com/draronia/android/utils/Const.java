package com.draronia.android.utils;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed tables of the app: countries that get the small top-up tier, area codes per country, the
 * bonus ceiling, and the label of each phone-book number type.
 */
public class Const {

    /**
     * ISO code to country name of the countries that are offered the smallest top-up ("top_up_1").
     */
    public static final Map<String, String> TIER_3_COUNTRIES;

    static {
        Map<String, String> countries = new HashMap<>();
        countries.put("BD", "Bangladesh");
        countries.put("EG", "Egypt");
        countries.put("ET", "Ethiopia");
        countries.put("GH", "Ghana");
        countries.put("IN", "India");
        countries.put("KE", "Kenya");
        countries.put("NG", "Nigeria");
        countries.put("NP", "Nepal");
        countries.put("PH", "Philippines");
        countries.put("PK", "Pakistan");
        countries.put("LK", "Sri Lanka");
        countries.put("VN", "Vietnam");
        TIER_3_COUNTRIES = Collections.unmodifiableMap(countries);
    }

    public static class AreaCodes {

        /**
         * Country ISO code to its area codes, each as label to code, in display order.
         */
        public static final Map<String, Map<String, String>> AREA_CODES;

        static {
            Map<String, Map<String, String>> codes = new HashMap<>();

            Map<String, String> hr = new LinkedHashMap<>();
            hr.put("Zagreb", "1");
            hr.put("Split", "21");
            hr.put("Rijeka", "51");
            hr.put("Osijek", "31");
            hr.put("Zadar", "23");
            hr.put("Dubrovnik", "20");
            codes.put("HR", Collections.unmodifiableMap(hr));

            Map<String, String> gb = new LinkedHashMap<>();
            gb.put("London", "20");
            gb.put("Birmingham", "121");
            gb.put("Manchester", "161");
            gb.put("Glasgow", "141");
            gb.put("Edinburgh", "131");
            codes.put("GB", Collections.unmodifiableMap(gb));

            Map<String, String> de = new LinkedHashMap<>();
            de.put("Berlin", "30");
            de.put("Hamburg", "40");
            de.put("Munich", "89");
            de.put("Cologne", "221");
            de.put("Frankfurt", "69");
            codes.put("DE", Collections.unmodifiableMap(de));

            AREA_CODES = Collections.unmodifiableMap(codes);
        }
    }

    public static class Bonus {
        /**
         * Sum of every one-time bonus: invites (10), login loyalty (0.5), first top-up (up to
         * 10) and first bundle (1).
         */
        public static final float MAX_BONUS = 21.5f;
    }

    public static class MimeNumberType {

        /**
         * Phone-book number type (ContactsContract Phone.TYPE_*) to the string resource of its
         * label. Types without an entry are shown with the app's own "mobile" label.
         */
        public static final SparseArray<Integer> NUMBER_TYPE = new SparseArray<>();

        static {
            int[] types = {Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
                    Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_MAIN, Phone.TYPE_WORK_MOBILE,
                    Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ASSISTANT};
            for (int type : types) {
                NUMBER_TYPE.put(type, Phone.getTypeLabelResource(type));
            }
        }
    }
}
