/*
 * Binds a reply made of a single ok flag; any other JSON fields are skipped.
 */
package com.draronia.android.models.chat.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationDefaultData {
    public boolean ok;
}
