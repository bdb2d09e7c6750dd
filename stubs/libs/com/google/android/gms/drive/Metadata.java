// Stand-in for Google Play services' com.google.android.gms.drive.Metadata (library not served): the links of a
// Drive file, made from its resource id; none for a file without one.
package com.google.android.gms.drive;

public class Metadata {
    private final String resourceId;

    Metadata(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getAlternateLink() {
        return resourceId == null ? null : "https://drive.google.com/file/d/" + resourceId + "/view";
    }

    public String getEmbedLink() {
        return resourceId == null ? null : "https://drive.google.com/file/d/" + resourceId + "/preview";
    }
}
