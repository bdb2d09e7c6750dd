package com.draronia.android.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of an android.hardware.Camera on a SurfaceView of the layout. The camera is
 * opened and released by the owner; this view only starts and stops its preview, choosing the
 * supported preview size closest to the surface shape (the camera is turned 90° for portrait).
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private final SurfaceHolder holder;
    private Camera camera;
    private boolean surfaceReady;
    private int surfaceWidth;
    private int surfaceHeight;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    /**
     * Starts the preview again, for a newly opened camera or after takePicture stopped it.
     */
    public void restartCamera(Camera camera) {
        stopPreview();
        setCamera(camera);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = bestSize(parameters.getSupportedPreviewSizes(), surfaceHeight, surfaceWidth);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                }
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A camera released by its owner throws here; there is then nothing to show.
            Log.w(TAG, "Preview not started", e);
        }
    }

    private void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "Preview not stopped", e);
        }
    }

    /**
     * The size whose aspect ratio is closest to width/height, the larger one on a tie.
     */
    private static Camera.Size bestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        double target = (double) width / height;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) size.width / size.height - target);
            if (best == null || diff < bestDiff - 0.001
                    || (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
