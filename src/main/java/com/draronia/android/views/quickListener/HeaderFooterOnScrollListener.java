/*
 * Slides a header view up and a footer view down as a RecyclerView scrolls down, and brings them
 * back when it scrolls up. Two running offsets hold how far each view is hidden. On each scroll
 * event they are clamped, applied as translations, then advanced by the scroll delta.
 */
package com.draronia.android.views.quickListener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeaderFooterOnScrollListener extends RecyclerView.OnScrollListener {

    private final View mHeader;
    private final int mMinHeaderTranslation;
    private final View mFooter;
    private final int mMinFooterTranslation;

    /**
     * Hidden distances in pixels, kept by the clip methods between 0 and the matching minimum.
     */
    private int toolbarOffset = 0;
    private int footerOffset = 0;

    public HeaderFooterOnScrollListener(View header, int minHeaderHeight, View footer, int minFooterHeight){
        mHeader = header;
        mMinHeaderTranslation = minHeaderHeight;
        mFooter = footer;
        mMinFooterTranslation = minFooterHeight;
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Clamping happens before the translation is set, so an overshoot from the previous event
        // is never shown. For example, with a minimum of 100, offset 90 and dy 30, the offset
        // becomes 120 but is drawn as 100 next time.
        clipToolbarOffset();

        clipFooterOffset();

        if(mHeader != null)
            mHeader.setTranslationY(-toolbarOffset);
        if(mFooter != null)
            mFooter.setTranslationY(footerOffset);

        // The offset grows only while room is left in the scroll direction, so scrolling past the
        // end does not keep adding.
        if((toolbarOffset < mMinHeaderTranslation && dy > 0) || (toolbarOffset > 0 && dy < 0)){
            toolbarOffset += dy;
        }

        if((footerOffset < mMinFooterTranslation && dy > 0) || (footerOffset > 0 && dy < 0)){
            footerOffset += dy;
        }
    }

    private void clipToolbarOffset(){
        if(toolbarOffset > mMinHeaderTranslation)
            toolbarOffset = mMinHeaderTranslation;
        else if(toolbarOffset < 0)
            toolbarOffset = 0;
    }

    private void clipFooterOffset(){
        if(footerOffset > mMinFooterTranslation)
            footerOffset = mMinFooterTranslation;
        else if(footerOffset < 0)
            footerOffset = 0;
    }

}
