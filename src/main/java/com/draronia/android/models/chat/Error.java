/*
 * Error payload with a code, a message and a retry flag.
 */
package com.draronia.android.models.chat;

public class Error {

    public int code;
    public String message;
    public boolean retry;

}
