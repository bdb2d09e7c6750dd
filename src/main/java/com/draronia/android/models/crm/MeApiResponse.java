/*
 * Response wrapper extending BaseModelResponse whose data holds a MeValue payload.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.value.MeValue;

public class MeApiResponse extends BaseModelResponse {
    public MeValue data;
}
