/*
 * Rotates three promotional banner images in a fixed cycle and opens a matching activity when one
 * is tapped. A timer created on attach calls one shared Runnable, which reads activeBanner on the
 * timer thread, posts the fade-out of the current image and the fade-in of the next to the UI
 * thread, and advances activeBanner there. Detaching cancels the timer so no ticks outlive the
 * window.
 */
package com.draronia.android.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draronia.android.BundlesActivity;
import com.draronia.android.InviteEarnActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.extendables.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CustomBannerView extends RelativeLayout implements View.OnClickListener {

    /**
     * Index of the banner being shown: 0 bundle, 1 top-up, 2 invite. It is volatile because it is
     * written on the UI thread and read on the timer thread.
     */
    volatile int activeBanner = 0;

    private Timer timer;
    private Runnable bannerTick;

    public CustomBannerView(Context context) {
        super(context);
        init();
    }

    public CustomBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_custom_banner, this, false);

        final ImageView ivBannerBundle = (ImageView) view.findViewById(R.id.iv_banner_bundle);
        final ImageView ivBannerTopup = (ImageView) view.findViewById(R.id.iv_banner_topup);
        final ImageView ivBannerInvite = (ImageView) view.findViewById(R.id.iv_banner_invite);
        ivBannerBundle.setOnClickListener(this);
        ivBannerTopup.setOnClickListener(this);
        ivBannerInvite.setOnClickListener(this);

        // One fade-in and one fade-out Animation are loaded once and reused on every tick for
        // whichever images are changing.
        final Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_1sec);
        final Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        // The task starts when the view is attached and repeats every 4000 ms on the timer's own thread.
        bannerTick = new Runnable() {

            @Override
            public void run() {

                // Every branch casts the context to BaseActivity to reach runOnUiThread, so this
                // view must be created with a BaseActivity as its context or the first tick throws
                // ClassCastException.
                if (activeBanner % 3 == 0) {
                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivBannerBundle.startAnimation(animationFadeOut);
                            ivBannerTopup.startAnimation(animationFadeIn);

                            // The index advances only after the animations start on the UI thread.
                            // For example, the first tick at attach sees 0, fades bundle out and
                            // top-up in, then sets 1, so the tick 4000 ms later moves on to
                            // invite.
                            activeBanner = 1;
                        }
                    });
                } else if (activeBanner % 3 == 1) {
                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivBannerTopup.startAnimation(animationFadeOut);
                            ivBannerInvite.startAnimation(animationFadeIn);

                            activeBanner = 2;
                        }
                    });
                } else if (activeBanner % 3 == 2) {
                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivBannerInvite.startAnimation(animationFadeOut);
                            ivBannerBundle.startAnimation(animationFadeIn);

                            activeBanner = 0;
                        }
                    });
                }
            }
        };

        // Inflated with attachToRoot false and added here, so the banner layout becomes a child of
        // this view.
        addView(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Prevents a second timer from being started while one is already running.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    bannerTick.run();
                }
            }, 0, 4000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // attach builds a new one.
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {

        // Each banner id maps to one activity, started from this view's context.
        switch (v.getId()) {
            case R.id.iv_banner_bundle: {
                getContext().startActivity(new Intent(getContext(), BundlesActivity.class));
            }
            break;
            case R.id.iv_banner_topup: {
                getContext().startActivity(new Intent(getContext(), TopUpActivity.class));
            }
            break;
            case R.id.iv_banner_invite: {
                getContext().startActivity(new Intent(getContext(), InviteEarnActivity.class));
            }
            break;
        }
    }


}
