// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent (share SDK, not used from a registry).
package com.facebook.share.model;

import android.net.Uri;

/**
 * Only a link and a description are kept; the library's builder also takes other share fields,
 * such as a title and a quote.
 */
public final class ShareLinkContent extends ShareContent {
    public static final class Builder {
        private Uri contentUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, contentDescription);
        }
    }

    private final String contentDescription;

    private ShareLinkContent(Uri contentUrl, String contentDescription) {
        super(contentUrl);
        this.contentDescription = contentDescription;
    }

    public String getContentDescription() {
        return contentDescription;
    }
}
