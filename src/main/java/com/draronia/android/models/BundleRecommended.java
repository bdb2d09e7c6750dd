package com.draronia.android.models;

import com.draronia.android.database.models.Users;

import java.util.List;

/**
 * A country worth a bundle, with the contacts who live there.
 */
public class BundleRecommended {

    private Country country;
    private List<Users> usersList;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public List<Users> getUsersList() {
        return usersList;
    }

    public void setUsersList(List<Users> usersList) {
        this.usersList = usersList;
    }
}
