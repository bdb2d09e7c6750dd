/*
 * Inner payload of a sign-in reply, holding just a token string; other JSON fields are ignored.
 */
package com.draronia.android.models.chat.signin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInData {
    public String token;
}
