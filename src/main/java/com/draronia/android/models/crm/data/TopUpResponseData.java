/*
 * Envelope whose data property holds the top-up response; other JSON properties are ignored.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.crm.TopUpResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopUpResponseData {
    public TopUpResponse data;

}
