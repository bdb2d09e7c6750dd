/*
 * Declares a class with no fields or methods.
 */
package com.draronia.android.utils.accounts.social;

public class CreateSocialAccount {
}
