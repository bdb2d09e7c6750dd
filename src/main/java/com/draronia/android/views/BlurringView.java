/*
 * Renders another view into a small bitmap scaled down by DOWNSAMPLE, blurs that bitmap in
 * software with repeated box blurs, and stretches it over this view's bounds. onDraw drives each
 * frame: prepare sizes the bitmap and buffers, the blurred view is drawn in at the offset between
 * the two views' window positions, and blur runs boxBlur over rows and then columns, alternating
 * between two pixel arrays.
 */
package com.draronia.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of the part of another view that lies under it. The copy is taken on each
 * draw, so callers invalidate this view when the blurred view changes.
 */
public class BlurringView extends View {

    /**
     * Each side shrinks eightfold, rounded up; a 300 by 200 view uses a 38 by 25 bitmap.
     */
    private static final int DOWNSAMPLE = 8;
    /**
     * A window of 2 * RADIUS + 1 = 5 pixels, applied PASSES times in each direction.
     */
    private static final int RADIUS = 2;
    private static final int PASSES = 3;

    private View blurredView;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * pixels and scratch hold the bitmap's pixels; each box blur reads one and writes the other.
     */
    private int[] pixels;
    private int[] scratch;
    private boolean drawing;
    private final int[] ownLocation = new int[2];
    private final int[] blurredLocation = new int[2];
    private final Rect destination = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guards against drawing itself again when it sits inside the blurred view.
        if (blurredView == null || drawing || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        drawing = true;
        try {
            prepare();
            // Clears the previous frame so areas the blurred view leaves transparent do not show
            // old content.
            bitmap.eraseColor(Color.TRANSPARENT);
            getLocationInWindow(ownLocation);
            blurredView.getLocationInWindow(blurredLocation);
            bitmapCanvas.save();
            // Scaling first means the translation below is given in full-size pixels, matching the
            // window offsets.
            bitmapCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
            // Shifts the blurred view so the part under this view lands at the origin; subtracting
            // its scroll lines up the scrolled content with what the screen shows.
            bitmapCanvas.translate(blurredLocation[0] - ownLocation[0] - blurredView.getScrollX(),
                    blurredLocation[1] - ownLocation[1] - blurredView.getScrollY());
            blurredView.draw(bitmapCanvas);
            bitmapCanvas.restore();
            blur();
            destination.set(0, 0, getWidth(), getHeight());
            // The paint filters the bitmap as it is stretched back to full size, which smooths the
            // enlarged pixels.
            canvas.drawBitmap(bitmap, null, destination, paint);
        } finally {
            drawing = false;
        }
    }

    private void prepare() {
        // Ceiling division covers the last partial block. The bitmap and arrays are reallocated
        // only when the size changes, so frames of a steady size reuse them.
        int width = Math.max(1, (getWidth() + DOWNSAMPLE - 1) / DOWNSAMPLE);
        int height = Math.max(1, (getHeight() + DOWNSAMPLE - 1) / DOWNSAMPLE);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            pixels = new int[width * height];
            scratch = new int[width * height];
        }
    }

    /**
     * Repeated horizontal and vertical box blurs, which come close to a gaussian blur.
     */
    private void blur() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < PASSES; i++) {
            // Rows first, step 1 within a row and width between rows, into scratch; then columns,
            // step width and 1 between columns, back into pixels, so each pass ends in pixels.
            boxBlur(pixels, scratch, width, height, 1, width);
            boxBlur(scratch, pixels, height, width, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Blurs every line of {@code lineLength} pixels; {@code step} is the distance between two
     * pixels of a line and {@code lineStep} the distance between two lines. Edges repeat.
     */
    private static void boxBlur(int[] in, int[] out, int lineLength, int lines, int step, int lineStep) {
        int size = 2 * RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            // Sums the window around pixel 0, indices -2 through 2; clamping counts the edge pixel
            // three times.
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -RADIUS; k <= RADIUS; k++) {
                int c = in[start + clamp(k, lineLength) * step];
                // The unsigned shift keeps alpha within 0 to 255 when its top bit is set.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < lineLength; i++) {
                // Writes the average, then slides the window one pixel: the pixel RADIUS before i
                // leaves and the one RADIUS + 1 after enters. Each channel average stays within 0
                // to 255, so the shifted fields do not overlap.
                out[start + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                // Example with lineLength 4 at i = 3: index 1 leaves and index 6, clamped to 3,
                // enters.
                int leaving = in[start + clamp(i - RADIUS, lineLength) * step];
                int entering = in[start + clamp(i + RADIUS + 1, lineLength) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    /**
     * Out-of-range indices map to the nearest end, which repeats the edge pixels.
     */
    private static int clamp(int index, int length) {
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
