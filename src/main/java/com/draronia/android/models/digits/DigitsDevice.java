/*
 * Device registration record with string ids and state plus a numeric device_id.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsDevice extends BaseDigitsModel {
    public String registration_id, opt_in_method_used, phone_number, state, user_id, reference_id;
    public long device_id;
}
