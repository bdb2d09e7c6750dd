/*
 * Holds an access token and its type on the shared base model.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsAccessToken extends BaseDigitsModel {
    public String access_token, token_type;

}
