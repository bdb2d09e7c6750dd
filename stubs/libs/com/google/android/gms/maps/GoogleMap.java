// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the served Maps SDK is AndroidX-only and needs
// the Play services app). A small offline map: a Web Mercator plane with a degree grid and the markers, drawn by
// the view of SupportMapFragment; taps report their LatLng, snapshots draw the same picture into a bitmap.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private float density = 1f;
    OnMapClickListener clickListener;
    View view;

    GoogleMap() {
    }

    /**
     * Any type but MAP_TYPE_NONE draws the same grid here, where Google Maps shows satellite,
     * terrain or hybrid imagery for those types.
     */
    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.position);
    }

    /** The stand-in has no location layer to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /**
     * Redraws the scene into a new bitmap rather than capturing the map as Google Maps does;
     * before the view has a size the bitmap is a 256 dp square.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int side = (int) (256 * density);
                int width = view != null && view.getWidth() > 0 ? view.getWidth() : side;
                int height = view != null && view.getHeight() > 0 ? view.getHeight() : side;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap), width, height);
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    void attach(View view) {
        this.view = view;
        density = view.getResources().getDisplayMetrics().density;
    }

    void moveTo(CameraPosition position) {
        camera = position;
        invalidate();
    }

    private void invalidate() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The point shown at (x, y) of a width x height picture. */
    LatLng fromScreen(float x, float y, int width, int height) {
        return new LatLng(latitudeAt(y, height), longitudeAt(x, width));
    }

    private double longitudeAt(float x, int width) {
        return (mercatorX(camera.target.longitude) + (x - width / 2.0) / worldSize()) * 360.0 - 180.0;
    }

    private double latitudeAt(float y, int height) {
        double worldY = mercatorY(camera.target.latitude) + (y - height / 2.0) / worldSize();
        return Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * (0.5 - worldY))));
    }

    private float screenX(double longitude, int width) {
        return (float) ((mercatorX(longitude) - mercatorX(camera.target.longitude)) * worldSize() + width / 2.0);
    }

    private float screenY(double latitude, int height) {
        return (float) ((mercatorY(latitude) - mercatorY(camera.target.latitude)) * worldSize() + height / 2.0);
    }

    /**
     * Paints a flat background, a degree grid and the markers, where Google Maps draws tiles,
     * roads and labels.
     */
    void draw(Canvas canvas, int width, int height) {
        if (mapType != MAP_TYPE_NONE) {
            canvas.drawColor(Color.rgb(232, 229, 216));
            drawGrid(canvas, width, height);
        }
        for (Marker marker : markers) {
            float x = screenX(marker.getPosition().longitude, width);
            float y = screenY(marker.getPosition().latitude, height);
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(x, y - 12 * density, 8 * density, paint);
            }
        }
    }

    /** Meridians and parallels at a round degree step, at least 64 dp apart. */
    private void drawGrid(Canvas canvas, int width, int height) {
        double minStep = 64 * density * 360.0 / worldSize();
        double step = Math.pow(10, Math.floor(Math.log10(minStep)));
        step *= minStep <= step ? 1 : minStep <= 2 * step ? 2 : minStep <= 5 * step ? 5 : 10;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(200, 196, 184));
        for (double lng = Math.floor(longitudeAt(0, width) / step) * step; lng <= longitudeAt(width, width); lng += step) {
            float x = screenX(lng, width);
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (double lat = Math.floor(latitudeAt(height, height) / step) * step; lat <= latitudeAt(0, height); lat += step) {
            float y = screenY(lat, height);
            canvas.drawLine(0, y, width, y, paint);
        }
    }
}
