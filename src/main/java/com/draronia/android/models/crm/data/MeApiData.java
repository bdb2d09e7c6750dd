/*
 * Wraps a user profile value together with a cas string; unknown JSON properties are ignored.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.crm.value.MeValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeApiData {
    public String cas;
    public MeValue value;
}
