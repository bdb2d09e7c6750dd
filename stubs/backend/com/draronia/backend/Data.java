// Local replacement backend: the catalogues the stand-in servers sell from (call and SMS rates per prefix,
// bundles, top-up bonus tiers) and the small GIF list the Giphy stand-in searches.
package com.draronia.backend;

import java.util.List;
import java.util.Map;

/**
 * Each catalogue is parsed once, when the class loads, from JSON text into maps and lists that all
 * callers share; a parse failure is rethrown as IllegalStateException, so the class fails to
 * initialise.
 */
final class Data {
    private Data() {
    }

    /** rpi: USD per minute (category 1, calls) or per message (category 2, SMS); code: number prefix. */
    static final List<Map<String, Object>> RATES = parse("""
            [{"id":"r1","code":"3851","destination":"Croatia Zagreb","name":"Croatia","rpi":"0.0190","type":"landline","category":1,"isCountryCodeAndItMatches":true},
             {"id":"r2","code":"38591","destination":"Croatia Mobile","name":"Croatia","rpi":"0.0950","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r3","code":"38598","destination":"Croatia Mobile","name":"Croatia","rpi":"0.0950","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r4","code":"38599","destination":"Croatia Mobile","name":"Croatia","rpi":"0.0950","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r5","code":"385","destination":"Croatia SMS","name":"Croatia","rpi":"0.0600","type":"sms","category":2,"isCountryCodeAndItMatches":false},
             {"id":"r6","code":"331","destination":"France Paris","name":"France","rpi":"0.0120","type":"landline","category":1,"isCountryCodeAndItMatches":true},
             {"id":"r7","code":"336","destination":"France Mobile","name":"France","rpi":"0.0400","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r8","code":"33","destination":"France SMS","name":"France","rpi":"0.0500","type":"sms","category":2,"isCountryCodeAndItMatches":false},
             {"id":"r9","code":"442","destination":"United Kingdom London","name":"United Kingdom","rpi":"0.0150","type":"landline","category":1,"isCountryCodeAndItMatches":true},
             {"id":"r10","code":"447","destination":"United Kingdom Mobile","name":"United Kingdom","rpi":"0.0300","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r11","code":"44","destination":"United Kingdom SMS","name":"United Kingdom","rpi":"0.0450","type":"sms","category":2,"isCountryCodeAndItMatches":false},
             {"id":"r12","code":"493","destination":"Germany Berlin","name":"Germany","rpi":"0.0170","type":"landline","category":1,"isCountryCodeAndItMatches":true},
             {"id":"r13","code":"4915","destination":"Germany Mobile","name":"Germany","rpi":"0.0600","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r14","code":"4917","destination":"Germany Mobile","name":"Germany","rpi":"0.0600","type":"mobile","category":1,"isCountryCodeAndItMatches":false},
             {"id":"r15","code":"49","destination":"Germany SMS","name":"Germany","rpi":"0.0700","type":"sms","category":2,"isCountryCodeAndItMatches":false}]""");

    /** codes/isos: the destinations a bundle covers (server side only); excludedRates: prefixes it does not. */
    static final List<Map<String, Object>> BUNDLES = parse("""
            [{"id":"b1","name":"Croatia 100","description":"100 minutes to Croatian mobiles and landlines","country":"Croatia","flagCountryISO":"HR","minutes":"100","price":"5.00","period":"30","countryCount":"1","excludedRates":"38560","codes":["385"],"isos":["HR"],"popular":true},
             {"id":"b2","name":"France 300","description":"300 minutes to French mobiles and landlines","country":"France","flagCountryISO":"FR","minutes":"300","price":"3.00","period":"30","countryCount":"1","excludedRates":"","codes":["33"],"isos":["FR"],"popular":true},
             {"id":"b3","name":"Europe 200","description":"200 minutes to the UK and Germany","country":"Europe","flagCountryISO":"EU","minutes":"200","price":"8.00","period":"30","countryCount":"2","excludedRates":"","codes":["44","49"],"isos":["GB","DE"],"popular":false},
             {"id":"b4","name":"Germany 60","description":"60 minutes to Germany","country":"Germany","flagCountryISO":"DE","minutes":"60","price":"2.50","period":"7","countryCount":"1","excludedRates":"","codes":["49"],"isos":["DE"],"popular":false}]""");

    static final Map<String, Object> TOP_UPS = parse("""
            {"top_up_1":{"id":1,"best_deal":0,"initiator":{"amount":0,"allowedAmount":0,"allowedTimes":0,"amountPercentage":0},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}},
             "top_up_2":{"id":2,"best_deal":0,"initiator":{"amount":0.25,"allowedAmount":0,"allowedTimes":0,"amountPercentage":5},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}},
             "top_up_3":{"id":3,"best_deal":1,"initiator":{"amount":1,"allowedAmount":0,"allowedTimes":0,"amountPercentage":10},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}},
             "top_up_4":{"id":4,"best_deal":0,"initiator":{"amount":3.75,"allowedAmount":0,"allowedTimes":0,"amountPercentage":15},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}},
             "top_up_5":{"id":5,"best_deal":0,"initiator":{"amount":10,"allowedAmount":0,"allowedTimes":0,"amountPercentage":20},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}},
             "top_up_6":{"id":6,"best_deal":0,"initiator":{"amount":25,"allowedAmount":0,"allowedTimes":0,"amountPercentage":25},"responder":{"amount":0,"allowedAmount":0,"allowedTimes":0}}}""");

    /** rgb: the colour of the generated picture. */
    static final List<Map<String, Object>> GIFS = parse("""
            [{"id":"g1","title":"Happy cat dance","tags":"cat happy dance","rgb":"f4a261"},
             {"id":"g2","title":"Thumbs up","tags":"ok yes like thumbs","rgb":"2a9d8f"},
             {"id":"g3","title":"Party time","tags":"party celebrate happy","rgb":"e76f51"},
             {"id":"g4","title":"Sleepy dog","tags":"dog tired sleep","rgb":"264653"},
             {"id":"g5","title":"Good morning coffee","tags":"morning coffee hello","rgb":"8d6e63"},
             {"id":"g6","title":"Cat says no","tags":"cat no nope","rgb":"9c27b0"},
             {"id":"g7","title":"Waving hello","tags":"hello hi wave","rgb":"3f51b5"},
             {"id":"g8","title":"Laughing","tags":"lol laugh funny happy","rgb":"ffb300"}]""");

    @SuppressWarnings("unchecked")
    private static <T> T parse(String json) {
        try {
            return (T) Backend.JSON.readValue(json, Object.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
