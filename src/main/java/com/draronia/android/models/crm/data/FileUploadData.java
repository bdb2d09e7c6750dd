/*
 * Holds an id and image details; unknown JSON properties are ignored during deserialization.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUploadData {
    public String id;
    public ImageDetailsWeb images;
}
