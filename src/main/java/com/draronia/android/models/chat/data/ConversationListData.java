/*
 * Binds a reply holding an ok flag and a list of ChatHelper conversation records; unknown JSON
 * fields are ignored.
 */
package com.draronia.android.models.chat.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.chat.value.ChatHelper;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationListData {
    public boolean ok;
    public List<ChatHelper> conversations;
}
