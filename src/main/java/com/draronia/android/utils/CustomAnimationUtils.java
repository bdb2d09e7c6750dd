package com.draronia.android.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * View animations started at once. They only move, turn, scale or fade the view; visibility is
 * left to the caller's listener (which may be null).
 */
public class CustomAnimationUtils {

    /** Fades from transparent to opaque. */
    public static void fadeIn(View view, int duration, Animator.AnimatorListener listener) {
        fadeIn(view, duration, 0f, 1f, listener);
    }

    /** Fades between two alpha values. */
    public static void fadeIn(View view, int duration, float fromAlpha, float toAlpha, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha), duration, listener);
    }

    /** Fades from opaque to transparent. */
    public static void fadeOut(View view, int duration, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f), duration, listener);
    }

    /** Turns the view from one angle to another, in degrees. */
    public static void rotate(View view, int duration, int fromDegrees, int toDegrees, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, View.ROTATION, fromDegrees, toDegrees), duration, listener);
    }

    /** Scales the view evenly in both directions. */
    public static void scale(View view, float fromScale, float toScale, int duration, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, fromScale, toScale),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, fromScale, toScale));
        start(set, duration, listener);
    }

    public static void translateX(View view, float fromX, float toX, int duration, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX), duration, listener);
    }

    /** Slides the view vertically; the started animator is returned. */
    public static ObjectAnimator translateY(View view, float fromY, float toY, int duration, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
        start(animator, duration, listener);
        return animator;
    }

    private static void start(Animator animator, int duration, Animator.AnimatorListener listener) {
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Changes the layout height of a view from its present height to a new one; start it with
     * view.startAnimation(...).
     */
    public static class ResizeHeightAnimation extends Animation {

        private final View view;
        private final int toHeight;
        private int fromHeight;

        public ResizeHeightAnimation(View view, int toHeight, int duration) {
            this.view = view;
            this.toHeight = toHeight;
            setDuration(duration);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            fromHeight = view.getHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
