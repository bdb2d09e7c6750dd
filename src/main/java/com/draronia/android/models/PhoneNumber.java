/*
 * Immutable pairing of a phone number string with a Country. Both fields are final and assigned
 * only in the constructor, with no validation or null checks.
 */
package com.draronia.android.models;

public class PhoneNumber {

    private final String phoneNumber;
    private final Country country;

    public PhoneNumber(final String phoneNumber, final Country country) {
        this.phoneNumber = phoneNumber;
        this.country = country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Country getCountry() {
        return country;
    }
}
