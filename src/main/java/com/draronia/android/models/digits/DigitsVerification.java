/*
 * Verification result mixing plain public fields with getter and setter pairs for the two
 * new-account values. Those accessors read and write the same public fields, so code using either
 * the fields or the methods sees the same value.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsVerification extends BaseDigitsModel {
    public String twitterNewAccountOauthAccessToken;
    public String twitterNewAccountOauthSecret;
    public String id, id_str, created_at;
    public boolean needs_phone_verification, suspended;

    public String getTwitterNewAccountOauthAccessToken() {
        return twitterNewAccountOauthAccessToken;
    }

    public void setTwitterNewAccountOauthAccessToken(String twitterNewAccountOauthAccessToken) {
        this.twitterNewAccountOauthAccessToken = twitterNewAccountOauthAccessToken;
    }

    public String getTwitterNewAccountOauthSecret() {
        return twitterNewAccountOauthSecret;
    }

    public void setTwitterNewAccountOauthSecret(String twitterNewAccountOauthSecret) {
        this.twitterNewAccountOauthSecret = twitterNewAccountOauthSecret;
    }
}
