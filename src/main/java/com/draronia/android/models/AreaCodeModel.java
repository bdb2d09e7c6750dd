package com.draronia.android.models;

/**
 * One dialling area of a country: the number prefix and the label shown beside it.
 */
public class AreaCodeModel {

    private String number;
    private String label;

    public AreaCodeModel(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }
}
