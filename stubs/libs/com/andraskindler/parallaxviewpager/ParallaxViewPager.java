// Stand-in for the ParallaxViewPager library's com.andraskindler.parallaxviewpager.ParallaxViewPager (UI library,
// not served): a support ViewPager whose bitmap background, scaled to its height, scrolls slower than the pages.
// Each page turn moves the background by (1 - overlap) of a page width, capped so the last page still ends at the
// bitmap's right edge.
package com.andraskindler.parallaxviewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ParallaxViewPager extends ViewPager {
    private final Rect source = new Rect();
    private final Rect destination = new Rect();
    private Bitmap background;
    private float overlap = 0.5f;
    private float pagePosition;

    public ParallaxViewPager(Context context) {
        super(context);
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Bitmap resources scroll with the pages; any other drawable is an ordinary background. */
    @Override
    public void setBackgroundResource(int resid) {
        background = BitmapFactory.decodeResource(getResources(), resid);
        if (background == null) {
            super.setBackgroundResource(resid);
        }
        invalidate();
    }

    public ParallaxViewPager setOverlapPercentage(float overlapPercentage) {
        overlap = Math.max(0f, Math.min(1f, overlapPercentage));
        invalidate();
        return this;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        pagePosition = position + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null && getWidth() > 0 && getHeight() > 0) {
            float scale = getHeight() / (float) background.getHeight();
            int visibleWidth = Math.min(background.getWidth(), Math.round(getWidth() / scale));
            int pages = getAdapter() == null ? 1 : Math.max(1, getAdapter().getCount());
            float perPage = visibleWidth * (1f - overlap);
            if (pages > 1) {
                perPage = Math.min(perPage, (background.getWidth() - visibleWidth) / (float) (pages - 1));
            }
            int left = Math.round(pagePosition * perPage);
            source.set(left, 0, left + visibleWidth, background.getHeight());
            destination.set(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            canvas.drawBitmap(background, source, destination, null);
        }
        super.onDraw(canvas);
    }
}
