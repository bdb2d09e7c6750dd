/*
 * Holds access and refresh tokens, their type and an integer expires_in value.
 */
package com.draronia.android.models.crm.data;

public class CredentialsVerificationData {
    public int expires_in;
    public String access_token, refresh_token, token_type;
}
