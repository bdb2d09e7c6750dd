/*
 * Session fields: an OAuth token and secret, expiry, user id and screen name.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsSession extends BaseDigitsModel {
    public String oauth_token, oauth_token_secret, x_auth_expires, user_id, screen_name;
}
