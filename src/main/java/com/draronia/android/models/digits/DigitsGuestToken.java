/*
 * Wraps one guest token; toString yields the bare token string so it can be concatenated directly.
 */
package com.draronia.android.models.digits;

import com.draronia.android.extendables.BaseDigitsModel;

public class DigitsGuestToken extends BaseDigitsModel {
    public String guest_token;

    @Override
    public String toString() {
        return guest_token;
    }
}
