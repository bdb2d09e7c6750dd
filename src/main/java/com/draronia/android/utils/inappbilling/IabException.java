package com.draronia.android.utils.inappbilling;

/**
 * Thrown when billing cannot be used, carrying the response code in its message.
 */
public class IabException extends Exception {

    public IabException(int response, String message) {
        super(new IabResult(response, message).getMessage());
    }
}
