/*
 * Serializable holder for a contact's display name, image URI and integer type. Fields are public
 * and also reachable through getters and setters. Nothing is validated, and the meaning of the
 * type values is left to callers.
 */
package com.draronia.android.models;

import java.io.Serializable;

public class Contact implements Serializable {

    public String name;
    public String imageUri;

    public int type;

    public Contact(String name, String imageUri, int type) {
        this.name = name;
        this.imageUri = imageUri;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getImageUri() {
        return imageUri;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setType(int type) {
        this.type = type;
    }
}
