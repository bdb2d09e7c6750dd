/*
 * One top-up option, with public responder and initiator limits, an id and a best_deal number.
 * Private key, value and Google-named description fields are reached only through the getters and
 * setters below. isFeatured derives a yes/no answer from best_deal.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InnerTopUp {
    public Responder responder;
    public Initiator initiator;
    public long id;
    public double best_deal;
    /**
     * These private fields are read and written only through the accessors below.
     */
    private String topUpKey;
    private double topUpValue;
    private String googleValue;
    private String googleDescription;

    public String getTopUpKey() {
        return topUpKey;
    }

    public void setTopUpKey(String topUpKey) {
        this.topUpKey = topUpKey;
    }

    public double getTopUpValue() {
        return topUpValue;
    }

    public void setTopUpValue(double topUpValue) {
        this.topUpValue = topUpValue;
    }

    public String getGoogleValue() {
        return googleValue;
    }

    public void setGoogleValue(String googleValue) {
        this.googleValue = googleValue;
    }

    public boolean isFeatured(){
        // Uses exact double equality, so only a best_deal of exactly 1.0 is featured; 0, 2 or
        // 0.999 all return false.
        return best_deal == 1;
    }

    public String getGoogleDescription() {
        return googleDescription;
    }

    public void setGoogleDescription(String googleDescription) {
        this.googleDescription = googleDescription;
    }
}
