/*
 * Response wrapper extending BaseModelResponse whose data holds a CredentialsVerificationData
 * payload.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.CredentialsVerificationData;

public class CredentialsVerification extends BaseModelResponse {
    public CredentialsVerificationData data;
}
