/*
 * Carries a client token; Jackson skips any other JSON properties.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BrainTreeClientToken {
    public String clientToken;
}
