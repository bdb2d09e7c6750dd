/*
 * Error response with a message and an integer code, both held in private fields.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseModelResponse;

public class DigitsError extends BaseModelResponse {
    private String message;
    private int code;

}
