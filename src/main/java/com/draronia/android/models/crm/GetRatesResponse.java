/*
 * Response wrapper binding a list of Rate database models from data; unknown JSON keys are
 * ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.database.models.Rate;
import com.draronia.android.extendables.BaseModelResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetRatesResponse extends BaseModelResponse {
    public List<Rate> data;
}
