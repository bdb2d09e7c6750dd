/*
 * Holds one original image reference, shared by several models in this package.
 */
package com.draronia.android.models.crm.data;

public class ImageDetailsWeb {
    public String original;
}
