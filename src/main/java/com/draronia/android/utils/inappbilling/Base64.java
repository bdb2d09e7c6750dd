package com.draronia.android.utils.inappbilling;

/**
 * Base64 (RFC 4648, standard alphabet) decoding; line breaks and other whitespace are skipped.
 */
public class Base64 {

    /**
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
