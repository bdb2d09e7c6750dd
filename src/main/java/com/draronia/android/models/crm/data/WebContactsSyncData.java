/*
 * Pairs a phone number with image details.
 */
package com.draronia.android.models.crm.data;

public class WebContactsSyncData {
    public String phoneNumber;
    public ImageDetailsWeb images;
}
