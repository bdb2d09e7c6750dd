/*
 * Binds a reply made of an ok flag and one ChatHelper conversation record.
 */
package com.draronia.android.models.chat.data;

import com.draronia.android.models.chat.value.ChatHelper;

public class CreateConversationData {
    public boolean ok;
    public ChatHelper conversation;
}
