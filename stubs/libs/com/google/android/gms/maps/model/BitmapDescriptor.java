// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image drawn for a marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
