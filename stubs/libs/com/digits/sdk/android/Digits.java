// Stand-in for the Digits SDK's com.digits.sdk.android.Digits (phone sign-in SDK, not served). Only its auth
// configuration is used: the same Digits consumer key and secret that the app's own Digits requests use
// (networking/NetworkUtils).
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Digits {
    private static final Digits INSTANCE =
            new Digits(new TwitterAuthConfig("YOUR_DIGITS_CONSUMER_KEY", "YOUR_DIGITS_CONSUMER_SECRET"));

    private final TwitterAuthConfig authConfig;

    private Digits(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static Digits getInstance() {
        return INSTANCE;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
