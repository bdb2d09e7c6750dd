package com.draronia.android.database.models;

import com.draronia.android.extendables.BaseModelDatabase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A call or SMS price for one destination prefix, as the CRM rates API sends it and as stored
 * per country code. category 1 is a call rate, 2 an SMS rate; for call rates
 * isCountryCodeAndItMatches tells a land line (true) from a mobile prefix (false). rpi is the
 * price per minute in USD, rpm the price per message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rate extends BaseModelDatabase {

    /**
     * Local row id, not part of the JSON.
     */
    long _id;

    @JsonProperty("id")
    String id;

    @JsonProperty("code")
    String code;

    @JsonProperty("destination")
    String destination;

    @JsonProperty("name")
    String name;

    @JsonProperty("rpi")
    String rpi;

    @JsonProperty("isCountryCodeAndItMatches")
    boolean isCountryCodeAndItMatches;

    @JsonProperty("type")
    String type;

    /**
     * The digits of the country the rate was fetched for; RatesSpice sets it when storing.
     */
    String countryCode;

    @JsonProperty("category")
    int category;

    /**
     * Sent by the server but not stored.
     */
    @JsonProperty("rpm")
    String rpm;

    public Rate() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRpi() {
        return rpi;
    }

    public void setRpi(String rpi) {
        this.rpi = rpi;
    }

    public String getRpm() {
        return rpm;
    }

    public boolean getIsCountryCodeAndItMatches() {
        return isCountryCodeAndItMatches;
    }

    public void setIsCountryCodeAndItMatches(boolean isCountryCodeAndItMatches) {
        this.isCountryCodeAndItMatches = isCountryCodeAndItMatches;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
