/*
 * Draws the image into an offscreen layer limited to the padded bounds, clears every pixel outside
 * a rounded-rectangle or oval path, and then strokes the border over the result. The setters only
 * store a value and invalidate. onDraw recomputes the bounds and reuses the single Path on every
 * pass, so no shape carries over between draws.
 */
package com.draronia.android.views.roundedImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is cut to a rounded rectangle (or an oval) with an optional border
 * drawn inside the edge. Sizes are in pixels.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius;
    private float borderWidth;
    private boolean oval;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path shape = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        // CLEAR erases to transparent wherever this paint draws; it cuts only the image because it
        // is drawn inside the saved layer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setCornerRadius(float radius) {
        cornerRadius = Math.max(0f, radius);
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = Math.max(0f, width);
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    /**
     * Border width from a dimension resource.
     */
    public void setBorderWidth(int dimenResId) {
        setBorderWidth(getResources().getDimension(dimenResId));
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // With padding that leaves no room, even the image itself is not drawn.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // A plain rectangle needs no cutting, so the costly offscreen layer is skipped.
        if (!oval && cornerRadius == 0f) {
            super.onDraw(canvas);
        } else {
            int layer = canvas.saveLayer(bounds, null);
            super.onDraw(canvas);
            addShape(shape, bounds);
            // Clears everything outside the shape, with anti-aliased edges.
            shape.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.drawPath(shape, clearPaint);
            // Restoring composites the cut layer onto the view's canvas.
            canvas.restoreToCount(layer);
        }
        if (borderWidth > 0f && Color.alpha(borderPaint.getColor()) != 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the view; a width of 4 insets the path by 2 on each side.
            float inset = borderWidth / 2f;
            bounds.inset(inset, inset);
            addShape(shape, bounds);
            canvas.drawPath(shape, borderPaint);
        }
    }

    private void addShape(Path path, RectF rect) {
        path.reset();
        path.setFillType(Path.FillType.WINDING);
        if (oval) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            // The radius is capped at half the shorter side. For example, a 100 x 60 area with a
            // radius of 50 uses 30, which turns the short ends into semicircles.
            float radius = Math.min(cornerRadius, Math.min(rect.width(), rect.height()) / 2f);
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }
}
