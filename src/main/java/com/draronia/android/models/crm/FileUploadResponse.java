/*
 * Response wrapper extending BaseModelResponse whose data field is a list of FileUploadData
 * entries.
 */
package com.draronia.android.models.crm;

import com.draronia.android.extendables.BaseModelResponse;
import com.draronia.android.models.crm.data.FileUploadData;

import java.util.List;

public class FileUploadResponse extends BaseModelResponse {
    public List<FileUploadData> data;
}
