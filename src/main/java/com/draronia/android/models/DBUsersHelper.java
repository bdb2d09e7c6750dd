package com.draronia.android.models;

import com.draronia.android.database.models.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of the contact database requests: the users they read or changed.
 */
public class DBUsersHelper {

    private List<Users> listOfUsers = new ArrayList<>();

    public void addToList(Users user) {
        listOfUsers.add(user);
    }

    public List<Users> getListOfUsers() {
        return listOfUsers;
    }
}
