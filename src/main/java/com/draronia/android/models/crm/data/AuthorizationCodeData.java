/*
 * Holds an authorization code and the redirect value that goes with it.
 */
package com.draronia.android.models.crm.data;

public class AuthorizationCodeData {
    public String code;
    public String redirect;
}
