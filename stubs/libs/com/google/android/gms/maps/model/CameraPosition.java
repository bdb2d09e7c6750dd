// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        // Clamped to 2..21 here, where Google Maps' CameraPosition keeps the zoom as given.
        this.zoom = Math.max(2.0f, Math.min(21.0f, zoom));
    }
}
