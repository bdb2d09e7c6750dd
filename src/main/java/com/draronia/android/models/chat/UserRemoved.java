/*
 * Holds the list of user id strings that were removed.
 */
package com.draronia.android.models.chat;

import java.util.List;

public class UserRemoved {

    public List<String> users;

}
