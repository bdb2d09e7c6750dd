/*
 * Login response carrying a phone number and the id, url, type and cause of a verification
 * request.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsAuthResponse extends BaseDigitsModel {
    public String login_verification_request_cause, login_verification_request_url, login_verification_request_type,
            login_verification_request_id, login_verification_user_id, phone_number;
}
