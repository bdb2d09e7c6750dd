// Stand-in for the Motion library's com.nvanbenschoten.motion.ParallaxImageView (UI library, not served): an
// ImageView that shows its image enlarged and shifts it with the device's tilt, read from the rotation-vector
// sensor between registerSensorManager() and unregisterSensorManager().
package com.nvanbenschoten.motion;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ParallaxImageView extends ImageView implements SensorEventListener {
    /**
     * Fixed here, where the Motion library's view lets it be changed with setParallaxIntensity.
     */
    private static final float INTENSITY = 1.2f;

    private final Matrix matrix = new Matrix();
    private SensorManager sensorManager;
    private float tiltX;
    private float tiltY;

    public ParallaxImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void registerSensorManager() {
        if (sensorManager != null) {
            return;
        }
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager = manager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensorManager() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        tiltX = 0;
        tiltY = 0;
        updateMatrix();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        tiltY = clamp(orientation[1] / (float) (Math.PI / 2));
        tiltX = clamp(orientation[2] / (float) (Math.PI / 2));
        updateMatrix();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.max(width / (float) drawable.getIntrinsicWidth(), height / (float) drawable.getIntrinsicHeight()) * INTENSITY;
        float extraX = drawable.getIntrinsicWidth() * scale - width;
        float extraY = drawable.getIntrinsicHeight() * scale - height;
        matrix.setScale(scale, scale);
        matrix.postTranslate(-extraX / 2 * (1 + tiltX), -extraY / 2 * (1 + tiltY));
        setImageMatrix(matrix);
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
