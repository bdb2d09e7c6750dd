/*
 * Response wrapper extending BaseModelResponse whose data field holds an AuthorizationCodeData
 * payload; unknown JSON keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.AuthorizationCodeData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizationCode extends BaseModelResponse {
    public AuthorizationCodeData data;
}
