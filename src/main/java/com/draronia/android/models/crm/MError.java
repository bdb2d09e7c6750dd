/*
 * Error payload holding a single message string; other JSON keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MError {
    public String message;
}
