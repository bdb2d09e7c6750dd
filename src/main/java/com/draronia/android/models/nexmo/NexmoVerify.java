/*
 * Verification request result with request id, status and error text; unknown JSON is ignored.
 */
package com.draronia.android.models.nexmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NexmoVerify {
    public String request_id, status, error_text;

    /**
     * Prints each field quoted, e.g. NexmoVerify{request_id='7', status='0', error_text='null'}
     * when error_text is unset.
     */
    @Override
    public String toString() {
        return "NexmoVerify{" +
                "request_id='" + request_id + '\'' +
                ", status='" + status + '\'' +
                ", error_text='" + error_text + '\'' +
                '}';
    }
}
