/*
 * Keeps a row of child tab views in step with a ViewPager. setViewPager registers pageListener,
 * which records the scroll position and offset that onDraw and scrollParallax read. Page selection
 * and tab clicks both go through updateTabs, which marks one child selected and fades the rest.
 * Children are built once from the adapter and indexed by page position, so notifyDataSetChanged
 * must run again whenever the adapter's page count, titles or icons change. The indicator is
 * painted by this layout itself in onDraw, interpolated between the current tab and the next.
 */
package com.draronia.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronia.android.views.fonts.FontsHolder;

/**
 * One equal-width tab per page of a ViewPager, with an indicator under the current tab that
 * follows the scrolling. Pages of an adapter that implements IconTabProvider get icon tabs, the
 * others their page titles. Icon tabs show the current tab only after a tab click, until
 * setIconTabInactive. A parallax view, when set, scrolls across its content with the pages.
 */
public class PagerSlidingTabStripTop extends LinearLayout {

    public interface TabClick {
        void onTabClicked();
    }

    public interface OnPageChange {
        void onPageChange(int currentPage);
    }

    /**
     * For icon tabs: the drawable of a page; a state list can tell the selected tab apart.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private static final float INACTIVE_ALPHA = 0.6f;

    private ViewPager pager;
    private HorizontalScrollView parallaxView;
    private TabClick tabClickListener;
    private OnPageChange pageChangeListener;
    private int currentPosition;
    private float currentOffset;
    private boolean iconTabs;
    private boolean iconsActive;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;

    /**
     * During a swipe, position is the left page of the two shown and positionOffset, from 0 up to
     * 1, is how far the swipe has moved toward the next page; onDraw and the parallax scroll both
     * place themselves between these two pages.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollParallax();
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageChange(position);
            }
        }
    };

    public PagerSlidingTabStripTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A view group skips its own onDraw by default; without this call the indicator is never
        // painted.
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.WHITE);
        indicatorHeight = dp(3);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager keeps its scrolling from moving this strip after a
        // switch.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        // The offset is reset so the indicator starts exactly under the pager's current page
        // rather than at a stale scroll state.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        notifyDataSetChanged();
    }

    public void setParallaxView(HorizontalScrollView parallaxView) {
        this.parallaxView = parallaxView;
        scrollParallax();
    }

    public void setTabClickListener(TabClick tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setOnPageChangeListener(OnPageChange pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Rebuilds the tabs from the adapter, e.g. after a page title changed.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        // The tab kind is chosen per adapter, so all tabs of one strip are either icons or titles.
        iconTabs = adapter instanceof IconTabProvider;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = iconTabs ? iconTab(((IconTabProvider) adapter).getPageIconResId(i)) : textTab(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // updateTabs is also called directly here because setCurrentItem on the page
                    // already shown does not report a new selection, and the icon highlight must
                    // still appear.
                    iconsActive = true;
                    pager.setCurrentItem(position);
                    updateTabs(position);
                    if (tabClickListener != null) {
                        tabClickListener.onTabClicked();
                    }
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabs(pager.getCurrentItem());
    }

    /**
     * Shows no icon tab as the current one, e.g. while the pages are closed.
     */
    public void setIconTabInactive() {
        iconsActive = false;
        updateTabs(pager == null ? 0 : pager.getCurrentItem());
    }

    private View iconTab(int iconResId) {
        ImageView tab = new ImageView(getContext());
        tab.setScaleType(ImageView.ScaleType.CENTER);
        tab.setImageResource(iconResId);
        return tab;
    }

    private View textTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextColor(Color.WHITE);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (!isInEditMode()) {
            try {
                Typeface face = FontsHolder.getInstance(getContext()).getTypefaceRegular();
                if (face != null) {
                    tab.setTypeface(face);
                }
            } catch (RuntimeException ignored) {
                // Without the font assets the tab keeps the default face.
            }
        }
        return tab;
    }

    /**
     * Text tabs always mark the current page; icon tabs do so only while iconsActive is set.
     */
    private boolean showsCurrent() {
        return !iconTabs || iconsActive;
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            boolean current = showsCurrent() && i == selected;
            View tab = getChildAt(i);
            tab.setSelected(current);
            tab.setAlpha(current ? 1f : INACTIVE_ALPHA);
        }
        invalidate();
    }

    private void scrollParallax() {
        if (parallaxView == null || pager == null || pager.getAdapter() == null || parallaxView.getChildCount() == 0) {
            return;
        }
        int pages = pager.getAdapter().getCount();
        // The scrollable range is the content width minus the visible width. For example, with 3
        // pages, content 1500 px and view 500 px, the range is 1000; at page 1 with offset 0.5 the
        // scroll is 1000 * 1.5 / 2 = 750.
        int range = parallaxView.getChildAt(0).getWidth() - parallaxView.getWidth();
        // Fewer than two pages would make pages - 1 zero or negative, and a range of 0 or less
        // means there is nothing to scroll.
        if (pages < 2 || range <= 0) {
            return;
        }
        parallaxView.scrollTo(Math.round(range * (currentPosition + currentOffset) / (pages - 1)), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The position can exceed the child count when the pager scrolls before the tabs are
        // rebuilt.
        if (!showsCurrent() || currentPosition >= getChildCount()) {
            return;
        }
        View tab = getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Both edges slide toward the next tab. For example, with the current tab spanning 0..100,
        // the next spanning 100..200 and an offset of 0.25, the indicator spans 25..125.
        if (currentOffset > 0f && currentPosition + 1 < getChildCount()) {
            View next = getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels; on a density of 2, the 3 dp indicator
        // becomes 6 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
