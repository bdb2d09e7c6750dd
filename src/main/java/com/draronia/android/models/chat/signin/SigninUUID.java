/*
 * Sign-in reply wrapper: an int success field plus a SignInData payload carrying the token.
 */
package com.draronia.android.models.chat.signin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SigninUUID {
    public int success;
    public SignInData data;
}
