/*
 * Holds one key's number text and its letters text as plain strings. Both can be changed through
 * setters, and neither is checked for null.
 */
package com.draronia.android.models;

public class Key {


    private String number;
    private String letters;

    public Key(String number, String letters) {
        this.number = number;
        this.letters = letters;
    }

    public String getNumber() {
        return number;
    }

    public String getLetters() {
        return letters;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }
}
