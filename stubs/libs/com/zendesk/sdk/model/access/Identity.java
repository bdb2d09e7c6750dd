// Stand-in for the Zendesk SDK's com.zendesk.sdk.model.access.Identity (vendor helpdesk service, not served).
package com.zendesk.sdk.model.access;

public interface Identity {
}
