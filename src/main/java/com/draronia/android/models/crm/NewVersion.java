/*
 * Response wrapper extending BaseModelResponse with a NewVersionData payload in data; unknown JSON
 * keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.NewVersionData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewVersion extends BaseModelResponse {
    public NewVersionData data;
}
