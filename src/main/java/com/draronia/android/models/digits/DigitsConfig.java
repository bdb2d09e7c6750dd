/*
 * Response model whose only field says whether voice is enabled.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseModelResponse;

public class DigitsConfig extends BaseModelResponse {
    public boolean voice_enabled;

}
