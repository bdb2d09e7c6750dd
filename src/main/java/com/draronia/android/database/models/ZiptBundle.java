/*
 * Holds one bundle as parsed by Jackson from the bundles API JSON. Each annotated field takes the
 * value of the key with the same name, and every value is kept as a string. Unknown keys are
 * skipped rather than failing the parse. A local row id that the JSON never fills sits beside the
 * JSON fields. Callers read and change the values through the getters and setters.
 */
package com.draronia.android.database.models;

import com.draronia.android.extendables.BaseModelDatabase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A minutes bundle as the CRM bundles API sends it; the user's own bundles are also stored.
 * price, minutes, period (days) and balance are numeric strings. country, flagCountryISO and
 * excludedRates come with the JSON but are not stored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZiptBundle extends BaseModelDatabase {

    /**
     * Local row id, not part of the JSON.
     */
    long _id;

    /**
     * Jackson fills each annotated field straight from its key, so fields that have no setter,
     * such as description, are still set when a response is parsed.
     */
    @JsonProperty("id")
    String id;

    @JsonProperty("activationDate")
    String activationDate;

    @JsonProperty("deactivationDate")
    String deactivationDate;

    @JsonProperty("expirationDate")
    String expirationDate;

    @JsonProperty("createdOn")
    String createdOn;

    /**
     * active is kept as the text received, so checking it means comparing strings rather than
     * reading a boolean.
     */
    @JsonProperty("active")
    String active;

    /**
     * Because the numbers stay as strings, a missing key leaves the field null, and a caller that
     * parses one, for example with Integer.parseInt, must handle both null and text that is not a
     * number.
     */
    @JsonProperty("minutes")
    String minutes;

    @JsonProperty("description")
    String description;

    @JsonProperty("name")
    String name;

    @JsonProperty("period")
    String period;

    @JsonProperty("price")
    String price;

    @JsonProperty("balance")
    String balance;

    @JsonProperty("countryCount")
    String countryCount;

    @JsonProperty("country")
    String country;

    @JsonProperty("flagCountryISO")
    String flagCountryISO;

    @JsonProperty("excludedRates")
    String excludedRates;

    /**
     * Jackson creates the object through this public no-argument constructor and then sets the
     * annotated fields. Until then every string field is null and _id is 0.
     */
    public ZiptBundle() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * How many countries the bundle covers.
     */
    public String getCountryCount() {
        return countryCount;
    }

    public void setCountryCount(String countryCount) {
        this.countryCount = countryCount;
    }

    public String getCountry() {
        return country;
    }

    public String getFlagCountryISO() {
        return flagCountryISO;
    }

    public String getExcludedRates() {
        return excludedRates;
    }
}
