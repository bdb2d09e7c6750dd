// Stand-in for the Zendesk SDK's com.zendesk.sdk.network.impl.ZendeskConfig (vendor helpdesk service, not served).
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    /** Kept for the Help Center, which the stand-in cannot reach. */
    private Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
