/*
 * Lets its content be dragged vertically and dismissed with a swipe. A gesture that moves more
 * vertically than horizontally is intercepted, and the view then follows the finger offset from
 * its first-layout Y. On release, a long enough drag slides and fades the view out, hides it and
 * calls the close listener; a shorter one animates it back. isLocked blocks touch while animating,
 * and the dismiss path leaves it set until unLock() is called.
 */
package com.draronia.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.draronia.android.utils.CustomAnimationUtils;

public class SwipeableLayout extends FrameLayout {

    /**
     * The value -1 marks not yet captured. The first layout records the view's Y and later layouts
     * keep it, so every drag and reset is measured from that first position.
     */
    int baseLayoutPosition = -1;
    int previousFingerPositionX;
    int previousFingerPositionY;

    int finalLayoutDiff;

    /**
     * Set once a move passes the 50 px threshold; a release without it does nothing.
     */
    boolean isConsumed = false;
    boolean isLocked = false;

    public interface OnLayoutCloseListener {
        public void OnLayoutClosed();
    }

    OnLayoutCloseListener listener;

    public SwipeableLayout(Context context) {
        super(context);
    }

    public SwipeableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (baseLayoutPosition == -1) {
            this.baseLayoutPosition = (int) this.getY();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (!isLocked) {

            // Raw screen coordinates are used so that moving the view with setY does not shift the
            // measured finger position.
            int y = (int) ev.getRawY();
            int x = (int) ev.getRawX();

            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {

                previousFingerPositionX = x;
                previousFingerPositionY = y;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {

                int diffY = y - previousFingerPositionY;
                int diffX = x - previousFingerPositionX;

                // A mostly vertical move is intercepted and the rest of the gesture goes to
                // onTouchEvent. For example, dx 5 and dy 20 is intercepted, while dx 20 and dy 5
                // is left to the children.
                if (Math.abs(diffX) < Math.abs(diffY)) {

                    return true;
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (!isLocked) {

            int y = (int) ev.getRawY();

            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {

                // This field is shared with onInterceptTouchEvent. For an intercepted drag, where
                // this method never sees the down event, the offset is still measured from the
                // down point recorded there.
                previousFingerPositionY = y;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {

                finalLayoutDiff = y - previousFingerPositionY;

                // Moves under 50 px in either direction leave the view in place, so taps and small
                // jitters do not drag it.
                if ((Math.abs(finalLayoutDiff)) > 50) {
                    isConsumed = true;
                    this.setY(baseLayoutPosition + finalLayoutDiff);
                    this.requestLayout();
                }

            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {

                if (isConsumed) {

                    boolean quit = false;

                    // Dismiss thresholds differ by direction. With a height of 800, a 250 px drag
                    // down passes 800/4 = 200 and dismisses, while a 250 px drag up is under 800/3
                    // ≈ 266.7 and returns.
                    if (finalLayoutDiff > 0) {

                        if ((Math.abs(finalLayoutDiff)) > (this.getHeight() / 4f)) {
                            quit = true;
                        }
                    } else {

                        if ((Math.abs(finalLayoutDiff)) > (this.getHeight() / 3f)) {
                            quit = true;
                        }
                    }

                    if (quit) {

                        // The target is twice the height, negated for an upward drag, so the view
                        // leaves in the direction it was pulled.
                        float whereTo = this.getHeight() * 2f;

                        if (finalLayoutDiff < 0) {
                            whereTo = -whereTo;
                        }

                        CustomAnimationUtils.translateY(SwipeableLayout.this,
                                finalLayoutDiff,
                                whereTo,
                                500,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        lock();
                                    }
                                });

                        // The fade runs alongside the slide over the same 500 ms; only at its end
                        // is the view made invisible and the listener notified.
                        CustomAnimationUtils.fadeOut(SwipeableLayout.this,
                                500,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        setVisibility(INVISIBLE);

                                        if (listener != null) {
                                            listener.OnLayoutClosed();
                                        }
                                    }
                                });

                    } else {

                        CustomAnimationUtils.translateY(SwipeableLayout.this,
                                finalLayoutDiff,
                                0,
                                500,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        lock();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        unLock();
                                        // At the end, the lock is released, the drag flag cleared
                                        // and Y restored to the captured base, so the next gesture
                                        // starts fresh.
                                        isConsumed = false;
                                        setY(baseLayoutPosition);
                                        requestLayout();
                                    }
                                }
                        );
                    }

                }
            }

            // Returns true whenever unlocked so the view keeps receiving the rest of the gesture;
            // when locked, false passes events on.
            return true;
        }

        return false;
    }

    public void lock() {
        isLocked = true;
    }

    public void unLock() {
        isLocked = false;
    }

    public void setOnLayoutCloseListener(OnLayoutCloseListener closeListener) {
        this.listener = closeListener;
    }
}
