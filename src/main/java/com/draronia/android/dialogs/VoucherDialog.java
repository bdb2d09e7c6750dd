/*
 * Dialog fragment that redeems a voucher code typed by the user. Continue sends the code through
 * the activity's SpiceManager while a loading overlay blocks input. A response with a balance logs
 * a top-up tracking event, saves the new balance and closes the dialog; any failure or missing
 * balance shows an error and leaves the dialog open for another try. startLoading and stopLoading
 * each check the overlay's visibility, so repeated calls don't restart the fade or the spinner.
 */
package com.draronia.android.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.R;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BillingApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class VoucherDialog extends BaseDialog
{
	public final static String TAG = "VoucherDialog";

	EditText etUserInput;
	Button btnCancel;
	Button btnContinue;

	RelativeLayout rlLoadingLayout;
	ImageView ivLoading;
	TextView tvErrorMsg;

	/**
	 * Creates and shows a new dialog under TAG, skipping it when the activity is finishing;
	 * nothing is returned.
	 */
	public static void getInstance(BaseActivity activity)
	{
		VoucherDialog dialog = new VoucherDialog();
		if (!activity.isFinishing())
			dialog.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_voucher, container);

		etUserInput = (EditText)view.findViewById(R.id.et_voucher_1);

		btnCancel = (Button)view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		btnContinue = (Button)view.findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only an empty field is rejected, so a code made of spaces is still sent to the
				// server.
				if (!TextUtils.isEmpty(etUserInput.getText().toString()))
					startVoucherBilling(etUserInput.getText().toString());
			}
		});

		rlLoadingLayout= (RelativeLayout)view.findViewById(R.id.rl_loading_layout);
		// Swallow touches so nothing behind the loading overlay can be used
		rlLoadingLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		ivLoading= (ImageView)view.findViewById(R.id.img_loading);

		tvErrorMsg= (TextView)view.findViewById(R.id.tv_error_message);

		return view;
	}

	private void startVoucherBilling(String code)
	{
		// Loading starts before the request, so both buttons are disabled and the overlay takes
		// all touches while the request runs.
		startLoading();
		BillingApi.VoucherApi vApi = new BillingApi.VoucherApi(code);
		((BaseActivity)getActivity()).getSpiceManager().execute(vApi, new CustomSpiceListener<MeApiResponse>(getActivity()){
			@Override
			public void onRequestFailure(SpiceException spiceException)
			{
				super.onRequestFailure(spiceException);
				voucherError();
			}

			@Override
			public void onRequestSuccess(MeApiResponse response)
			{
				super.onRequestSuccess(response);
				// A missing response, data object or empty balance counts as failure, because the
				// balance is needed both for the amount and for saving.
				if (response == null || response.data == null || TextUtils.isEmpty(response.data.balance))
				{
					voucherError();
					return;
				}

				// The amount is the balance gain: before "10.00" and after "25.50" give 15.5,
				// formatted as "15.50". If either value fails to parse, the empty catch leaves it
				// at 0 and tracking still goes on.
				float valueToPay = 0;
				try
				{
					final float valueBefore = Float.parseFloat(GlobalMe.getMe().getBalance());
					final float valueAfter = Float.parseFloat(response.data.balance);
					valueToPay = valueAfter - valueBefore;
				}
				catch (Exception e)
				{}

				try
				{
					Map<String,Object> values = new HashMap<String, Object>();
					values.put("Amount", String.format("%.2f",valueToPay));
					// The old balance is read here, before saveNewBalance is called below.
					values.put("Balance before",GlobalMe.getMe().getBalance());
					values.put("Balance after",response.data.balance);
					values.put("Payment method","Voucher");
					values.put("Result","Success");
					values.put("af_revenue",String.format("%.2f",valueToPay));
					Tools.trackEvent(getContext(),"Topup - transaction successful",values);

					// Any exception from tracking or saving lands in the catch, which shows the
					// error instead of closing the dialog.
					Tools.saveNewBalance(response,getContext());

					stopLoading();
					dismiss();
				}
				catch (Exception e)
				{
					voucherError();
				}



			}
		});
	}

	/**
	 * Ending the loading re-enables both buttons, and the error text stays visible so the user can
	 * edit the code and retry.
	 */
	private void voucherError(){
		stopLoading();
		tvErrorMsg.setVisibility(View.VISIBLE);
		tvErrorMsg.setText(getString(R.string.e_content_error_or_locked));

	}

	private void startLoading()
	{
		// The visibility check makes repeat calls do nothing, so the spinner animation is not
		// restarted.
		if (rlLoadingLayout.getVisibility() != View.VISIBLE)
		{
			CustomAnimationUtils.fadeIn(rlLoadingLayout, 250, new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					// The overlay is made visible as soon as the fade starts, which is the state
					// stopLoading checks for.
					rlLoadingLayout.setVisibility(View.VISIBLE);
				}
			});

			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
			ivLoading.startAnimation(a);

			// Any earlier error is hidden while the new attempt runs.
			tvErrorMsg.setVisibility(View.INVISIBLE);

			btnContinue.setEnabled(false);
			btnCancel.setEnabled(false);

			Tools.hideKeyboard(getContext());

		}
	}

	private void stopLoading()
	{
		// Only acts when the overlay is shown. The buttons come back at once, while the overlay is
		// hidden and the spinner cleared only when the fade-out ends.
		if (rlLoadingLayout.getVisibility() == View.VISIBLE)
		{
			CustomAnimationUtils.fadeOut(rlLoadingLayout, 250, new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					rlLoadingLayout.setVisibility(View.INVISIBLE);
					ivLoading.clearAnimation();
				}
			});

			btnContinue.setEnabled(true);
			btnCancel.setEnabled(true);
		}
	}
}
