/*
 * Result of a new-messages fetch; Jackson ignores unknown JSON keys.
 */
package com.draronia.android.models.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetNewMessagesResult {

    public boolean ok;
    public String lastDeletedMessageId;
    public List<MessageHelper> messages;

}
