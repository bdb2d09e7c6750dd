/*
 * Result of checking a verification code: event id, status, price, currency and error text;
 * unknown JSON is ignored.
 */
package com.draronia.android.models.nexmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NexmoVerifyCheck {
    public String event_id, status, price, currency, error_text;

    /**
     * Lists all five fields in quotes; any unset field appears as 'null'.
     */
    @Override
    public String toString() {
        return "NexmoVerify{" +
                "event_id='" + event_id + '\'' +
                ", status='" + status + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", error_text='" + error_text + '\'' +
                '}';
    }
}
