/*
 * Response wrapper extending BaseModelResponse whose data is a list of WebContactsSyncData
 * entries.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.WebContactsSyncData;

import java.util.List;

public class WebContactsSync extends BaseModelResponse {
    public List<WebContactsSyncData> data;
}
