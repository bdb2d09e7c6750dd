/*
 * Response wrapper extending BaseModelResponse, with a BrainTreeTransactionData payload in data.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.BrainTreeTransactionData;

public class BrainTreeTransactionResponse extends BaseModelResponse {
    public BrainTreeTransactionData data;
}
