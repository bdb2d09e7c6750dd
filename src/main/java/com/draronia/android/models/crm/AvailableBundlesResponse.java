/*
 * Response wrapper whose data is a list of ZiptBundle database models, so a bundle listing binds
 * directly into the stored entity type; unknown keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.extendables.BaseModelResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableBundlesResponse extends BaseModelResponse {

    public List<ZiptBundle> data;
}
