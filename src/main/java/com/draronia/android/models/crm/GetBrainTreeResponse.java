/*
 * Response wrapper extending BaseModelResponse whose data carries a BrainTreeClientToken payload.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.BrainTreeClientToken;

public class GetBrainTreeResponse extends BaseModelResponse {
    public BrainTreeClientToken data;
}
