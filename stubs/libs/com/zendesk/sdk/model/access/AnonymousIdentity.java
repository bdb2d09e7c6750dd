// Stand-in for the Zendesk SDK's com.zendesk.sdk.model.access.AnonymousIdentity (vendor helpdesk service, not served).
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    public static class Builder {
        public Identity build() {
            return new AnonymousIdentity();
        }
    }

    private AnonymousIdentity() {
    }
}
