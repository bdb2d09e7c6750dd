/*
 * Orders Message objects by ascending getCreated time, returning -1, 0 or 1 by explicit
 * comparison, so long differences never overflow an int.
 */
package com.draronia.android.utils.chat.utils;

import com.draronia.android.database.models.Message;

import java.util.Comparator;

public class MessageSortByCreated implements Comparator<Message> {
    @Override
    public int compare(Message mess1, Message mess2) {

        long postedTime1 = mess1.getCreated();
        long postedTime2 = mess2.getCreated();

        if (postedTime1 > postedTime2)
            return 1;
        else if (postedTime1 < postedTime2)
            return -1;
        return 0;
    }
}
