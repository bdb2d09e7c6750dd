/*
 * Same shape as GetRatesResponse, except that data holds a single Rate instead of a list; unknown
 * keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.database.models.Rate;
import com.draronia.android.extendables.BaseModelResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetSpecificRateResponse extends BaseModelResponse {
    public Rate data;
}
