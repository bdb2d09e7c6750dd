package com.draronia.android.models.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of the chat file upload: {"result":{"file":{...},"thumb":{...}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadFileResult {

    public FileModel result;

}
