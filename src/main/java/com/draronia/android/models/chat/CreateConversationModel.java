/*
 * Wrapper whose data field carries a CreateConversationData payload.
 */
package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;
import com.draronia.android.models.chat.data.CreateConversationData;

public class CreateConversationModel extends BaseModelChat {

    public CreateConversationData data;

}
