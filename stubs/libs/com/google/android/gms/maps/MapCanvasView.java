// Part of the Google Maps stand-in (the served Maps SDK is AndroidX-only): the view that SupportMapFragment shows.
// It draws its GoogleMap, pans it by dragging and reports taps to the map's click listener.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;

@SuppressLint("ViewConstructor")
class MapCanvasView extends View {
    private final GoogleMap map;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map.attach(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas, getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles only one-finger drag and tap: unlike Google Maps, there is no pinch or
        // double-tap zoom, no fling and no rotation.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float centreX = getWidth() / 2f - (event.getX() - lastX);
                    float centreY = getHeight() / 2f - (event.getY() - lastY);
                    CameraPosition camera = map.getCameraPosition();
                    map.moveTo(new CameraPosition(map.fromScreen(centreX, centreY, getWidth(), getHeight()), camera.zoom));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && map.clickListener != null) {
                    map.clickListener.onMapClick(map.fromScreen(event.getX(), event.getY(), getWidth(), getHeight()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
