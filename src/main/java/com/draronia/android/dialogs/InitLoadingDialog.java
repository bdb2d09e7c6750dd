/*
 * Shows a welcome dialog that can't be cancelled, with a spinning loading icon and the user's name
 * in the title. When setDone is called, it swaps the spinner for a check mark and then reveals a
 * start button that dismisses the dialog. getInstance stores the name before the view is built,
 * and onCreateView reads it into the title. setDone works on views found in onCreateView, so it
 * must be called only after the view has been created.
 */
package com.draronia.android.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.utils.CustomAnimationUtils;

public class InitLoadingDialog extends BaseDialog {

	public static final String TAG = "LoadingDialogTag";

	View vForBlurring;
	String username;
	TextView tvTitle;
	Button btStart;
	ImageView ivLoading;
	ImageView ivCheck;
	RelativeLayout rlLoadingBottom;

	public static InitLoadingDialog getInstance(View view, String username) {
		InitLoadingDialog dialog = new InitLoadingDialog();

		dialog.setViewForBlur(view);
		dialog.setUsername(username);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
		// With cancelling off, back presses and touches outside do not close the dialog; only the
		// start button does.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_init_loading, container);

		tvTitle = (TextView) view.findViewById(R.id.title_txt);
		// The title is the welcome string, a space, the name and "!"; a null username comes out as
		// the text "null".
		tvTitle.setText(String.format("%s %s!", getString(R.string.keyWelcomename), username));

		rlLoadingBottom = (RelativeLayout) view.findViewById(R.id.loading_bottom_layout);

		ivLoading = (ImageView) view.findViewById(R.id.img_loading);
		ivCheck = (ImageView) view.findViewById(R.id.img_check);

		btStart = (Button) view.findViewById(R.id.btn_start_zipt);
		btStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The infinite rotation starts once the view exists and keeps running until setDone fades
		// the icon out.
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);

		ivLoading.startAnimation(rotation);
	}

	/**
	 * Timeline: the check fades in over 500 ms while the spinner fades out over the same 500 ms.
	 * After the check ends there is a 500 ms pause, and then the bottom bar fades out as the
	 * button fades in, both over 500 ms. The button is fully visible about 1500 ms after the call.
	 */
	public void setDone () {
		//ImageView swap anim
		CustomAnimationUtils.fadeIn(ivCheck, 500 , new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Made visible at the start so the fade-in can be seen. The spinner is set
				// INVISIBLE rather than GONE at the end, so the layout does not shift.
				ivCheck.setVisibility(View.VISIBLE);
				CustomAnimationUtils.fadeOut(ivLoading, 500, new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						ivLoading.setVisibility(View.INVISIBLE);
					}
				});
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				//Start button fade in with delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CustomAnimationUtils.fadeOut(rlLoadingBottom, 500, new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								rlLoadingBottom.setVisibility(View.INVISIBLE);
							}
						});
						CustomAnimationUtils.fadeIn(btStart, 500, new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
								btStart.setVisibility(View.VISIBLE);
							}
						});
					}
				}, 500);
			}
		});
	}

	public void setViewForBlur(View vForBlurring) {
		this.vForBlurring = vForBlurring;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
