package com.draronia.android.utils.chat.utils;

import android.util.Log;

/**
 * Info log of the chat code under one tag.
 */
public class LogCS {

    private static final String TAG = "CHAT";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
