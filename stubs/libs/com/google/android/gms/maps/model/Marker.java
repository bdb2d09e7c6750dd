// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /** Null for the default pin. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
