/*
 * Wrapper holding ConversationDefaultData under data. Jackson ignores unknown JSON keys here
 * instead of failing the parse.
 */
package com.draronia.android.models.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.extendables.BaseModelChat;
import com.draronia.android.models.chat.data.ConversationDefaultData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationDefaultModel extends BaseModelChat {

    public ConversationDefaultData data;

}
