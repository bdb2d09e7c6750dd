/*
 * Runs a card top-up dialog that puts a reCAPTCHA challenge in front of payment and sends billing
 * requests through the host activity's spice manager. The challenge loads once the view exists,
 * with a spinner shown until it appears. A correct answer swaps the check button for the continue
 * button, and a wrong one shows an error and loads a new challenge. Continue raises a
 * touch-blocking overlay and requests a BrainTree client token. sendNonceToServer posts the amount
 * and a nonce, then stores and broadcasts the new balance, records analytics and referral actions,
 * and opens ChargeSuccessfulActivity.
 */
package com.draronia.android.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.lib.recaptcha.ReCaptcha;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ChargeSuccessfulActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.crm.GetBrainTreeResponse;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BillingApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardDialog extends BaseDialog {

    public static final String TAG = "CreditCardDialog";

    EditText etUserInput;
    TextView tvError;
    ImageView ivProgress;
    Button btnCaptcha;
    Button btnContinue;
    ReCaptcha reCaptcha;
    RelativeLayout rlGlobalLoading;
    ImageView ivGlobalLoading;
    View vDisabledBtn;

    /**
     * Referral action name passed to Branch.userCompletedAction after a successful charge.
     */
    String topUpType;
    /**
     * Top-up amount, sent and tracked as a two-decimal string; for example, 10f becomes "10.00".
     */
    float valueToPay;

    /**
     * Returns nothing, so the caller gets no handle on the dialog. Both fields are set before
     * show() so they are ready for the requests, and a finishing activity gets no dialog at all.
     */
    public static void getInstance(String topUpType, float valueToPay, BaseActivity activity) {
        CreditCardDialog dialog = new CreditCardDialog();
        dialog.setTopUpType(topUpType);
        dialog.setValueToPay(valueToPay);
        if (!activity.isFinishing())
            dialog.show(activity.getSupportFragmentManager(), TAG);

    }

    public void setTopUpType(String topUpType) {
        this.topUpType = topUpType;
    }

    public void setValueToPay(float valueToPay) {
        this.valueToPay = valueToPay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_credit_card, container);

        ivProgress = (ImageView) view.findViewById(R.id.img_loading);
        tvError = (TextView) view.findViewById(R.id.tv_captcha_error);

        reCaptcha = (ReCaptcha) view.findViewById(R.id.recaptcha);
        // Loads the challenge as soon as the view is built; if it fails to show, an error is
        // displayed, and otherwise the spinner that onViewCreated started is stopped and hidden.
        reCaptcha.showChallengeAsync("YOUR_RECAPTCHA_PUBLIC_KEY", new ReCaptcha.OnShowChallengeListener() {
            @Override
            public void onChallengeShown(boolean shown) {
                if (!shown) {
                    captchaLoadingError();
                } else {
                    ivProgress.clearAnimation();
                    ivProgress.setVisibility(View.GONE);
                }
            }
        });

        etUserInput = (EditText) view.findViewById(R.id.et_user_input);

        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnCaptcha = (Button) view.findViewById(R.id.btn_check_captcha);
        btnCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCaptcha();
            }
        });

        btnContinue = (Button) view.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupBrainTree();
            }
        });

        vDisabledBtn = view.findViewById(R.id.v_disable_view);
        // Returning true consumes every touch, so the controls under this view get no clicks.
        vDisabledBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rlGlobalLoading = (RelativeLayout) view.findViewById(R.id.rl_loading_layout);

        // Consumes touches in the same way, so nothing behind the loading overlay can be pressed
        // while a request is running.
        rlGlobalLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ivGlobalLoading = (ImageView) view.findViewById(R.id.img_loading_global);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the spinner here because the challenge load begun in onCreateView is still
        // pending.
        startLoadingAnimation();
    }

    /**
     * Runs the infinite rotate animation on the small captcha spinner, separate from the global
     * overlay spinner.
     */
    private void startLoadingAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivProgress.startAnimation(rotate);
        ivProgress.setVisibility(View.VISIBLE);
    }

    private void checkCaptcha() {
        tvError.setVisibility(View.INVISIBLE);
        // An empty answer is never sent; the error is hidden and nothing else happens.
        if (!TextUtils.isEmpty(etUserInput.getText().toString())) {
            // The check button is disabled so a second verification can't start while one is
            // pending, and it is only re-enabled on a wrong answer.
            btnCaptcha.setEnabled(false);
            startLoadingAnimation();
            reCaptcha.verifyAnswerAsync("YOUR_RECAPTCHA_PRIVATE_KEY", etUserInput.getText().toString(), new ReCaptcha.OnVerifyAnswerListener() {
                @Override
                public void onAnswerVerified(boolean success) {
                    // An answer that comes after Cancel is dropped.
                    if (!isAdded())
                        return;
                    // On success the continue button is made visible at fade-in start and the
                    // check button is hidden at fade-out end, so for 500 ms both can be on screen.
                    if (success) {
                        CustomAnimationUtils.fadeIn(btnContinue, 500, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                btnContinue.setVisibility(View.VISIBLE);
                            }
                        });
                        CustomAnimationUtils.fadeOut(btnCaptcha, 500, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                btnCaptcha.setVisibility(View.INVISIBLE);
                            }
                        });
                    } else {
                        // On a wrong answer the button is re-enabled, the error is shown, the
                        // spinner is stopped, and a new challenge is loaded for the next attempt.
                        btnCaptcha.setEnabled(true);
                        tvError.setText(getString(R.string.e_captcha));
                        tvError.setVisibility(View.VISIBLE);
                        ivProgress.clearAnimation();
                        ivProgress.setVisibility(View.GONE);
                        reCaptcha.showChallengeAsync("YOUR_RECAPTCHA_PUBLIC_KEY", new ReCaptcha.OnShowChallengeListener() {
                            @Override
                            public void onChallengeShown(boolean shown) {
                                if (!shown) {
                                    captchaLoadingError();
                                } else {
                                    ivProgress.clearAnimation();
                                    ivProgress.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Guarded by isAdded() because the challenge callbacks that call it can arrive after the
     * dialog is removed, when getString would have no context.
     */
    private void captchaLoadingError() {
        if (!isAdded())
            return;
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(getString(R.string.e_web_captcha));
    }

    /**
     * Raises the overlay before the request, and the overlay is lowered on a null or unsuccessful
     * response or on a request failure.
     */
    private void setupBrainTree() {
        startLoading();

        // The cast needs the dialog to be hosted in a BaseActivity, which supplies the spice
        // manager.
        BillingApi.GetBrainTreeClientToken getBrainTreeClientToken = new BillingApi.GetBrainTreeClientToken();
        ((BaseActivity) getActivity()).getSpiceManager().execute(getBrainTreeClientToken, new CustomSpiceListener<GetBrainTreeResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(GetBrainTreeResponse getBrainTreeResponse) {
                super.onRequestSuccess(getBrainTreeResponse);
                // A null response counts the same as success == false: the overlay is lowered and
                // the payment error text is shown.
                if (getBrainTreeResponse == null || !getBrainTreeResponse.success) {
                    stopLoading();
                    tvError.setText(getString(R.string.paymentErrorDialog));
                    tvError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                stopLoading();
            }

        });
    }

    /**
     * Sends the amount, formatted to two decimals, together with the nonce; the response carries
     * the new balance as a string in data.balance.
     */
    private void sendNonceToServer(String nonce) {

        BillingApi.SendBrainTreeNonce sendBrainTreeNonce = new BillingApi.SendBrainTreeNonce(String.format("%.2f", valueToPay), nonce);
        ((BaseActivity) getActivity()).getSpiceManager().execute(sendBrainTreeNonce, new CustomSpiceListener<MeApiResponse>(getActivity(), false) {
            @Override
            public void onRequestSuccess(MeApiResponse meApiResponse) {
                super.onRequestSuccess(meApiResponse);

                stopLoading();
                // A response with no data is treated as a payment error, although the overlay has
                // already been lowered above.
                if (meApiResponse != null && meApiResponse.data != null) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("Amount", String.format("%.2f", valueToPay));
                    // Read from GlobalMe before the new balance is queued for storage below, so it
                    // holds the balance before the charge.
                    values.put("Balance before", GlobalMe.getMe().getBalance());
                    values.put("Balance after", meApiResponse.data.balance);
                    values.put("Payment method", "Credit");
                    values.put("Result", "Success");
                    values.put("af_revenue", String.format("%.2f", valueToPay));
                    Tools.trackEvent(getContext(), "Topup - transaction successful", values);

                    String newBalance = meApiResponse.data.balance;
                    // Queued on the offline spice manager with a null listener, so the database
                    // write's result is not observed here.
                    UsersSpice.SetMeToDB setBalanceToDB = new UsersSpice.SetMeToDB(newBalance, getContext());
                    ((BaseActivity) getActivity()).getSpiceOfflineManager().execute(setBalanceToDB, null);

                    // Local broadcast that lets in-process receivers registered for this action
                    // pick up the new balance.
                    Intent intent = new Intent("action_change_balance_intent");
                    intent.putExtra("balance", String.valueOf(newBalance));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    // Stores the new balance plus 12.50; for example, a balance of "20.50" stores
                    // 33.0. A non-numeric balance string would throw here.
                    ZiptApp.getSharedPreferences().setCustomFloat("Max balance sum", Float.parseFloat(newBalance) + 12.50F);

                    Intent intent1 = new Intent(getActivity(), ChargeSuccessfulActivity.class);
                    intent1.putExtra("balance", newBalance);

                    // A stored -1 is normalised to 0 before the check below; for example, -1
                    // becomes 0, and since 0 < 10 the referral action is recorded.
                    if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") == -1) {
                        ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", 0);
                    }
                    if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") < 10) {
                        checkCredits(topUpType);
                    }
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());
                    // Started from the fragment, so the result for request code 66 is delivered to
                    // this fragment's onActivityResult.
                    CreditCardDialog.this.startActivityForResult(intent1, 66);
                    ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                } else {
                    tvError.setText(getString(R.string.paymentErrorDialog));
                    tvError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);

                // On failure no balance changed, so the same value is tracked for both before and
                // after.
                Map<String, Object> values = new HashMap<>();
                values.put("Amount", String.format("%.2f", valueToPay));
                values.put("Balance before", GlobalMe.getMe().getBalance());
                values.put("Balance after", GlobalMe.getMe().getBalance());
                values.put("Payment method", "Credit");
                values.put("Result", "Error");
                Tools.trackEvent(getContext(), "Topup - transaction failed", values);

                stopLoading();
            }
        });
    }

    /**
     * Sets the user's phone number as the Branch identity, opens a session with the host
     * activity's intent data, and records the named action only when the session starts without an
     * error.
     */
    private void checkCredits(final String action_pattern) {
        final Branch branch = Branch.getInstance(getContext());
        branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    branch.userCompletedAction(action_pattern);
                }
            }

        }, getActivity().getIntent().getData(), getActivity());
    }

    /**
     * The visibility check keeps repeated calls from restarting the fade-in or the rotation; the
     * overlay becomes visible when the fade starts, and the error text is hidden at the same time.
     */
    private void startLoading() {
        // Show the loading overlay, which swallows all touches
        if (rlGlobalLoading.getVisibility() != View.VISIBLE) {
            CustomAnimationUtils.fadeIn(rlGlobalLoading, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    rlGlobalLoading.setVisibility(View.VISIBLE);
                }
            });

            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
            ivGlobalLoading.startAnimation(rotate);

            tvError.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only acts when the overlay is visible; the overlay is hidden and its spinner stopped at the
     * end of the 500 ms fade, so both loading guards read VISIBLE until the fade completes.
     */
    private void stopLoading() {
        if (rlGlobalLoading.getVisibility() == View.VISIBLE) {
            CustomAnimationUtils.fadeOut(rlGlobalLoading, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlGlobalLoading.setVisibility(View.INVISIBLE);
                    ivGlobalLoading.clearAnimation();
                }
            });
        }
    }
}
