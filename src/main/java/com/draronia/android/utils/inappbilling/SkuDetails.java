package com.draronia.android.utils.inappbilling;

/**
 * Store listing of a product. The stand-in store lists none, so no instance is made outside tests.
 */
public class SkuDetails {

    private final String description;

    SkuDetails(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
