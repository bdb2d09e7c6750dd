// Stand-in for the Branch SDK's io.branch.referral.BranchShortLinkBuilder (attribution SDK): no link server is
// reached, so the link is a long one that carries the feature and parameters in its query.
package io.branch.referral;

import android.content.Context;
import android.net.Uri;

public class BranchShortLinkBuilder {
    private final Uri.Builder link = new Uri.Builder().scheme("https").authority("app.link").path("/");

    public BranchShortLinkBuilder(Context context) {
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        link.appendQueryParameter(key, value);
        return this;
    }

    public BranchShortLinkBuilder setFeature(String feature) {
        link.appendQueryParameter("~feature", feature);
        return this;
    }

    public String getShortUrl() {
        return link.build().toString();
    }
}
