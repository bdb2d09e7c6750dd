/*
 * Shows a dialog where the user picks one of four ways to top up a balance by a given amount, then
 * pays with the chosen one. Tapping a method button clears every selection flag and radio icon,
 * then sets the one tapped. The continue button dispatches on those flags to the voucher, PayPal,
 * Google in-app billing or card path. Paying paths share one loading overlay, and results come
 * back through RoboSpice listeners, in-app billing callbacks or, for PayPal, a local broadcast
 * that the dialog registers while resumed. On success the paths record analytics events and store
 * the new balance; PayPal, and Google when the balance changed, also open ChargeSuccessfulActivity
 * and then close the dialog.
 */
package com.draronia.android.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.cardform.OnCardFormValidListener;
import com.braintreepayments.cardform.view.CardForm;
import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ChargeSuccessfulActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BillingApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.PayPalUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.inappbilling.BillingManager;
import com.draronia.android.utils.inappbilling.GoogleBuy;
import com.draronia.android.utils.inappbilling.IabHelper;
import com.draronia.android.utils.inappbilling.IabResult;
import com.draronia.android.utils.inappbilling.Purchase;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TopUpPaymentDialog extends BaseDialog {

    /**
     * Fragment tag under which getInstance shows the dialog.
     */
    public static final String TAG = "CreditCardDialog";

    Button btCreditCard;
    Button btPayPal;
    Button btGoogle;
    Button btVoucherCard;

    Button btContinueNew;

    RelativeLayout rlCreditCard;
    RelativeLayout rlPaypal;
    ImageView ivCreditCardRadio;
    ImageView ivPayPalRadio;
    ImageView ivGoogleRadio;
    ImageView ivVoucherRadio;

    /**
     * Updated by the CardForm listener on each validity change. The continue button takes the card
     * path only while this is true.
     */
    boolean isCardFormValid = false;

    CardForm mCardForm;

    RelativeLayout rlGlobalLoading;
    ImageView ivGlobalLoading;


    /**
     * Selection flags for the four payment methods. clearPaymentMethods resets all four before a
     * click sets one, so at most one is true after any method tap. The card flag starts true even
     * though its row and form start hidden.
     */
    boolean isCreditCard = true;
    boolean isPayPal = false;
    boolean isGoogle = false;
    boolean isVoucher = false;

    LinearLayout llVoucher;

    EditText etVoucher;
    TextView tvVoucherError;

    /**
     * Passed on unchanged both as the in-app billing SKU and as the Branch action name recorded by
     * checkCredits.
     */
    String topUpType;

    /**
     * Amount to charge, formatted with two decimals for PayPal, for analytics events and when
     * storing the Google purchase.
     */
    float valueToPay;

    /**
     * Builds and shows the dialog rather than returning it. If the activity is already finishing,
     * nothing is shown and the instance is discarded.
     */
    public static void getInstance(String topUpType, float valueToPay, BaseActivity activity) {
        TopUpPaymentDialog dialog = new TopUpPaymentDialog();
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
        // Set in onCreate so the theme is in place before the dialog window and its view are
        // built.
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps a single registration. LocalBroadcastManager keeps duplicate
        // registrations of the same receiver, so repeated resumes would otherwise deliver each
        // PayPal result more than once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(payPalDone);
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(payPalDone, PayPalUtils.payPalDone);
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onResume. There is no unregister on pause, so a PayPal
        // result that arrives while another screen covers this dialog is still handled.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(payPalDone);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_top_up_payment, container);

        // Each method has a button wired to the shared click listener, which switches on view id,
        // and a radio image that is shown only for the selected method.
        rlCreditCard = (RelativeLayout) view.findViewById(R.id.rl_credit_card);
        ivCreditCardRadio = (ImageView) view.findViewById(R.id.iv_check_credit_card);
        btCreditCard = (Button) view.findViewById(R.id.bt_credit_card);
        btCreditCard.setOnClickListener(paymentMethodOnClickListener);

        rlPaypal = (RelativeLayout) view.findViewById(R.id.rl_paypal);
        ivPayPalRadio = (ImageView) view.findViewById(R.id.iv_check_pay_pal);
        btPayPal = (Button) view.findViewById(R.id.bt_pay_pal);
        btPayPal.setOnClickListener(paymentMethodOnClickListener);

        ivGoogleRadio = (ImageView) view.findViewById(R.id.iv_check_google);
        btGoogle = (Button) view.findViewById(R.id.bt_google);
        btGoogle.setOnClickListener(paymentMethodOnClickListener);

        ivVoucherRadio = (ImageView) view.findViewById(R.id.iv_check_voucher);
        btVoucherCard = (Button) view.findViewById(R.id.bt_voucher);
        btVoucherCard.setOnClickListener(paymentMethodOnClickListener);

        mCardForm = (CardForm) view.findViewById(R.id.bt_card_form);
        // Per the CardForm signature, card number, expiration and CVV are required, postal code is
        // not, and "OK" is the keyboard action label.
        mCardForm.setRequiredFields(getActivity(), true, true, true, false, "OK");
        mCardForm.setOnCardFormValidListener(new OnCardFormValidListener() {
            @Override
            public void onCardFormValid(boolean b) {
                isCardFormValid = b;
            }
        });

        rlGlobalLoading  = (RelativeLayout) view.findViewById(R.id.rl_loading_layout);
        // Swallow touches while the loading overlay is shown
        rlGlobalLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ivGlobalLoading  = (ImageView) view.findViewById(R.id.img_loading_global);

        llVoucher = (LinearLayout) view.findViewById(R.id.ll_input_lay);
        etVoucher = (EditText) view.findViewById(R.id.et_voucher_1);
        tvVoucherError = (TextView) view.findViewById(R.id.tv_voucher_error);

        // Checks the flags in the order voucher, PayPal, Google, card. An empty voucher code, or a
        // card form that the listener has not reported valid, makes the tap do nothing. The card
        // payment starts only after CaptchaDialog reports success.
        btContinueNew = (Button) view.findViewById(R.id.btn_continue_new);
        btContinueNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVoucher) {
                    if (!TextUtils.isEmpty(etVoucher.getText().toString()))
                    startVoucherBilling(etVoucher.getText().toString());
                } else if (isPayPal) {
                    startPayPalPayment();
                } else if (isGoogle) {
                    startGoogleInAppBilling(topUpType);
                } else if (isCreditCard && isCardFormValid) {
                    CaptchaDialog.getInstance(getBaseActivity(), new CaptchaDialog.CaptchaResult() {
                        @Override
                        public void onCaptchaResult(boolean isSuccess) {
                            if (isSuccess) {
                                startCardPayment();
                            }
                        }
                    });
                }
            }
        });

        Button btCancelNew = (Button) view.findViewById(R.id.btn_cancel_new);
        btCancelNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The card row and form start hidden. showHideCreditCardForm(true) fades the form in only
        // when the card button is tapped while another method is selected.
        rlCreditCard.setVisibility(View.GONE);
        mCardForm.setVisibility(View.GONE);

        return view;
    }

    /**
     * Handles taps on all four method buttons. Each case deselects everything, shows its own
     * radio, sets its flag, and shows or hides the card form and voucher input as needed.
     */
    private View.OnClickListener paymentMethodOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_credit_card:
                    // Tapping the method that is already selected is ignored, so its animations
                    // are not replayed.
                    if (!isCreditCard) {
                        clearPaymentMethods();

                        ivCreditCardRadio.setVisibility(View.VISIBLE);
                        isCreditCard = true;

                        showHideCreditCardForm(true);
                    }
                    break;
                case R.id.bt_pay_pal:
                    if (!isPayPal) {
                        clearPaymentMethods();

                        ivPayPalRadio.setVisibility(View.VISIBLE);
                        isPayPal = true;

                        showHideCreditCardForm(false);
                    }
                    break;
                case R.id.bt_google:
                    if (!isGoogle) {
                        clearPaymentMethods();
                        showHideCreditCardForm(false);

                        ivGoogleRadio.setVisibility(View.VISIBLE);
                        isGoogle = true;
                    }
                    break;
                case R.id.bt_voucher:
                    if (!isVoucher) {
                        clearPaymentMethods();
                        showHideCreditCardForm(false);

                        ivVoucherRadio.setVisibility(View.VISIBLE);
                        isVoucher = true;

                        // Visibility is set when the fade starts so the voucher input is on screen
                        // while it fades in.
                        CustomAnimationUtils
                                .fadeIn(llVoucher, 500, new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        llVoucher.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                    break;
            }
        }
    };

    /**
     * Must run before the new flag is set, because it reads isVoucher to decide whether to fade
     * out the voucher input. It then resets every flag and radio icon.
     */
    private void clearPaymentMethods() {
        if (isVoucher) {
            CustomAnimationUtils
                    .fadeOut(llVoucher, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hidden only when the fade ends so the fade itself stays visible.
                            // INVISIBLE rather than GONE keeps the input's layout space.
                            llVoucher.setVisibility(View.INVISIBLE);
                        }
                    });
        }

        // An error left over from a failed voucher redemption is faded out on any method change.
        if (tvVoucherError.getVisibility() == View.VISIBLE) {
            CustomAnimationUtils
                    .fadeOut(tvVoucherError, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            tvVoucherError.setVisibility(View.INVISIBLE);
                        }
                    });
        }

        ivCreditCardRadio.setVisibility(View.INVISIBLE);
        isCreditCard = false;
        ivPayPalRadio.setVisibility(View.INVISIBLE);
        isPayPal = false;
        ivGoogleRadio.setVisibility(View.INVISIBLE);
        isGoogle = false;
        ivVoucherRadio.setVisibility(View.INVISIBLE);
        isVoucher = false;
    }

    /**
     * Each branch checks the current visibility, so repeated calls in the same direction start no
     * new animation.
     */
    private void showHideCreditCardForm(boolean isShow) {
        if (isShow && mCardForm.getVisibility() != View.VISIBLE) {
            CustomAnimationUtils
                    .fadeIn(mCardForm, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mCardForm.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (!isShow && mCardForm.getVisibility() == View.VISIBLE) {
            CustomAnimationUtils
                    .fadeOut(mCardForm, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCardForm.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * Checks the form again after the captcha and shows the loading overlay when it is valid.
     */
    private void startCardPayment() {
        if (mCardForm.isValid()) {
            startLoading();
        }
    }

    private void startPayPalPayment() {
        // With %.2f the default locale may use a decimal comma. For example, 12.5 in a German
        // locale gives "12,50", which the replace turns into "12.50".
        String valueToPayString = String.format(Locale.getDefault(), "%.2f", valueToPay).replace(",", ".");
        try {
            // Falls back to the raw float value if the formatted amount is not a valid number
            new BigDecimal(valueToPayString);
        } catch (Exception e) {
            // String.valueOf on a float always uses a dot, so 12.5f yields "12.5" here.
            valueToPayString = String.valueOf(valueToPay).replace(",", ".");
        }

        // The overlay is taken down by payPalDone when the result broadcast arrives.
        startLoading();

        // The description reuses the two-decimal amount after a dollar sign, formatted in the
        // default locale without the comma replacement.
        PayPalUtils.onBuyPressed(getActivity(), valueToPayString,
                String.format(Locale.getDefault(), "TopUp $%.2f", valueToPay));
    }

    /**
     * Receives the result broadcast sent under PayPalUtils.payPalDone. On success it finishes the
     * payment with the "balance" extra. A failure that is not a cancel shows an error dialog and
     * logs a failed event, and a cancel changes nothing. stopLoading runs for every delivery,
     * including a null intent.
     */
    BroadcastReceiver payPalDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean success = intent.getBooleanExtra("Success", false);
                boolean userCanceled = intent.getBooleanExtra("UserCanceled", false);

                if (!userCanceled) {
                    if (success) {
                        finishPayment(intent.getStringExtra("balance"));
                    } else if (context != null && getActivity() != null) {
                        ErrorDialog errorDialog = ErrorDialog.getInstance(
                                ErrorDialog.DialogMode.INFO,
                                null,
                                context.getString(R.string.notice),
                                context.getString(R.string.paymentErrorDialog));
                        errorDialog.show(getActivity().getSupportFragmentManager(), ErrorDialog.TAG);
                        appsFlyerError();
                    }

                }
            }

            stopLoading();
        }
    };

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Both balance fields hold the current balance, since a failed payment leaves it unchanged.
     * The event names PayPal as the method, matching its only caller.
     */
    private void appsFlyerError() {
        stopLoading();
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
        eventValue.put("Balance before", GlobalMe.getMe().getBalance());
        eventValue.put("Balance after", GlobalMe.getMe().getBalance());
        eventValue.put("Payment method", "PayPal");
        eventValue.put("Result", "Error");
        Tools.trackEvent(getContext(), "Topup - transaction failed", eventValue);
    }

    /**
     * Sets the Branch identity to the user's phone number and starts a session with the data of
     * the activity's launch intent. Once the session initialises without error, it records
     * top_up_type as a completed action. This needs an attached activity because getActivity() is
     * dereferenced directly.
     */
    private void checkCredits (final String top_up_type) {

        final Branch branch = Branch.getInstance(getContext());

        branch.setIdentity((GlobalMe.getMe().getMyPhoneNumber()));

        Branch.BranchReferralInitListener listener = new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    branch.userCompletedAction(top_up_type);
                }
            }
        };

        branch.initSession(listener, getActivity().getIntent().getData(), getActivity());
    }

    /**
     * Redeems otpCode through the activity's spice manager. The reply carries the new balance,
     * which both decides success and yields the top-up amount.
     */
    private void startVoucherBilling(String otpCode) {
        startLoading();
        BillingApi.VoucherApi vApi = new BillingApi.VoucherApi(otpCode);

        ((BaseActivity) getActivity()).getSpiceManager().execute(vApi,
                new CustomSpiceListener<MeApiResponse>(getActivity()) {

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        voucherError();
                    }

                    @Override
                    public void onRequestSuccess(MeApiResponse meResponse) {
                        super.onRequestSuccess(meResponse);
                        // A reply without a balance string is treated the same as a request
                        // failure.
                        if (meResponse == null || meResponse.data == null || TextUtils.isEmpty(meResponse.data.balance)) {
                            voucherError();
                        } else {
                            // The amount is the balance difference. For example, a before value of
                            // "5.00" and an after value of "15.00" give 10.00. If either value
                            // does not parse, the event still goes out with 0.00.
                            float amount = 0f;

                            try {
                                float beforeSum = Float.parseFloat(GlobalMe.getMe().getBalance());
                                float afterSum = Float.parseFloat(meResponse.data.balance);
                                amount = afterSum - beforeSum;
                            } catch (Exception e) {
                            }

                            try {
                                // Tracking runs before Tools.saveNewBalance, so "Balance before"
                                // is read from GlobalMe ahead of that save call.
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("Amount", String.format(Locale.getDefault(), "%.2f", amount));
                                eventValue.put("Balance before", GlobalMe.getMe().getBalance());
                                eventValue.put("Balance after", meResponse.data.balance);
                                eventValue.put("Payment method", "Voucher");
                                eventValue.put("Result", "Success");
                                eventValue.put("af_revenue", String.format(Locale.getDefault(), "%.2f", amount));
                                Tools.trackEvent(getContext(), "Topup - transaction successful", eventValue);

                                Tools.saveNewBalance(meResponse, getContext());
                                stopLoading();
                                dismiss();
                            } catch (Exception e) {
                                voucherError();

                            }
                        }
                    }
                });
    }

    /**
     * Stops the overlay and shows the error text under the voucher field. The catch covers
     * getString throwing when the fragment is no longer attached.
     */
    private void voucherError() {
        stopLoading();
        try {
            tvVoucherError.setVisibility(View.VISIBLE);
            tvVoucherError.setText(getString(R.string.e_content_error_or_locked));
        } catch (Exception e) {
        }
    }

    /**
     * Runs a chain of callbacks. It initialises the billing helper, launches the purchase for
     * itemSku, and when the returned SKU matches, consumes it so the item can be bought again. It
     * then sends the purchase details to the server. Each failure result ends in googleInAppError.
     * Exceptions thrown while starting the purchase or the consumption are printed and otherwise
     * ignored.
     */
    private void startGoogleInAppBilling(final String itemSku) {
        GoogleBuy.initBuy(new GoogleBuy.IabHelperInitListener() {
            @Override
            public void iabIsSetResponse(boolean result) {
                if (!result) {
                    googleInAppError();
                } else {
                    try {
                        GoogleBuy.buy(itemSku, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                if(result.isFailure()) {
                                    googleInAppError();
                                } else if (info.getSku().equals(itemSku)) {
                                    try {
                                        GoogleBuy.consumeItem(itemSku, new IabHelper.OnConsumeFinishedListener() {

                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                if (result.isSuccess()) {
                                                    // saveCurrentPurchase runs before the server call,
                                                    // and currentPurchaseCompleted runs only after a
                                                    // reply with a balance. A failed report therefore
                                                    // leaves the saved purchase without the completion
                                                    // call.
                                                    BillingManager.saveCurrentPurchase(purchase, valueToPay);
                                                    BillingApi.GoogleApi googleApi = new BillingApi.GoogleApi(purchase.getOrderId(), purchase.getPackageName(),
                                                            purchase.getSku(), String.valueOf(purchase.getPurchaseTime()),
                                                            String.valueOf(purchase.getPurchaseState()),
                                                            purchase.getDeveloperPayload(), purchase.getToken(),
                                                            purchase.getSignature(), purchase.getOriginalJson());
                                                    // A separate spice manager, started on the
                                                    // application context, is created for this one
                                                    // request. Both listener branches stop it once the
                                                    // reply has been handled.
                                                    final CustomSpiceManager spiceManager = new CustomSpiceManager(SpringService.class);
                                                    spiceManager.start(ZiptApp.getAppContext());
                                                    spiceManager.execute(googleApi, new CustomSpiceListener<MeApiResponse>(getActivity()) {
                                                        @Override
                                                        public void onRequestFailure(SpiceException spiceException) {
                                                            super.onRequestFailure(spiceException);
                                                            // The failed event uses the current balance for
                                                            // before and after, because the server did not
                                                            // return a new one.
                                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                                            eventValue.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
                                                            eventValue.put("Balance before", GlobalMe.getMe().getBalance());
                                                            eventValue.put("Balance after", GlobalMe.getMe().getBalance());
                                                            eventValue.put("Payment method", "Google");
                                                            eventValue.put("Result", "Error");
                                                            Tools.trackEvent(getContext(), "Topup - transaction failed", eventValue);
                                                            googleInAppError();
                                                            if (spiceManager.isStarted()) {
                                                                spiceManager.shouldStop();
                                                            }
                                                        }

                                                        @Override
                                                        public void onRequestSuccess(MeApiResponse response) {
                                                            super.onRequestSuccess(response);
                                                            if (response == null || response.data == null || TextUtils.isEmpty(response.data.balance)) {
                                                                googleInAppError();
                                                            } else {
                                                                BillingManager.currentPurchaseCompleted();
                                                                try {
                                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                    eventValue.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
                                                                    eventValue.put("Balance before", GlobalMe.getMe().getBalance());
                                                                    eventValue.put("Balance after", response.data.balance);
                                                                    eventValue.put("Payment method", "Google");
                                                                    eventValue.put("Result", "Success");
                                                                    eventValue.put("af_revenue", String.format(Locale.getDefault(), "%.2f", valueToPay));
                                                                    Tools.trackEvent(getContext(), "Topup - transaction successful", eventValue);

                                                                    // saveNewBalance may open the success screen and
                                                                    // dismiss the dialog. addCredit, the preference
                                                                    // write and stopLoading still run afterwards in this
                                                                    // callback.
                                                                    saveNewBalance(response);
                                                                    addCredit();

                                                                    // Set on the PayPal and Google success paths only;
                                                                    // the voucher path does not write it.
                                                                    ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);

                                                                    stopLoading();
                                                                } catch (Exception e) {
                                                                    googleInAppError();
                                                                }
                                                            }

                                                            if (spiceManager.isStarted()) {
                                                                spiceManager.shouldStop();
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    googleInAppError();
                                                }
                                                // The helper is released as soon as consumption
                                                // finishes, whatever its result, without waiting for
                                                // the server request.
                                                GoogleBuy.releaseHelper();
                                            }
                                        });

                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                }
                            }
                        }, getActivity());
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }, getActivity());
    }

    /**
     * Both balance strings must parse as numbers; otherwise the exception reaches the caller's
     * catch and becomes googleInAppError. When the values differ, the GlobalMe update, the balance
     * broadcast and an analytics hit are posted to the current thread's looper. The success screen
     * starts and the dialog is dismissed right away. When the values are equal, nothing happens
     * and the dialog stays open.
     */
    private void saveNewBalance(final MeApiResponse response) {
        double new_balance = Double.parseDouble(response.data.balance);
        double old_balance = Double.parseDouble(GlobalMe.getMe().getBalance());
        if (old_balance != new_balance) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    GlobalMe.getMe().setBalance(response.data.balance);
                    GlobalMe.getMe().save();

                    Intent intentBalance = new Intent("action_change_balance_intent");
                    intentBalance.putExtra("balance", String.valueOf(response.data.balance));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentBalance);

                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());
                }
            });

            Intent intent = new Intent(getActivity(), ChargeSuccessfulActivity.class);
            intent.putExtra("balance", response.data.balance);
            startActivityForResult(intent, 66);
            dismiss();
        }
    }

    /**
     * A stored -1 is first normalised to 0. While the stored count is below 10, the Branch action
     * named by topUpType is recorded. finishPayment repeats this same check inline.
     */
    private void addCredit() {
        if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") == -1) {
            ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", 0);
        }
        if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") < 10) {
            checkCredits(topUpType);
        }

        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());
    }

    /**
     * Only clears the overlay; no message is shown for Google billing failures.
     */
    private void googleInAppError() {
        stopLoading();
    }

    /**
     * Guarded by visibility so repeated calls do not restart the fade or stack rotations. The
     * spinner starts rotating at once while the overlay fades in.
     */
    private void startLoading() {
        if (rlGlobalLoading.getVisibility() != View.VISIBLE) {
            CustomAnimationUtils
                    .fadeIn(rlGlobalLoading, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            rlGlobalLoading.setVisibility(View.VISIBLE);
                        }
                    });

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
            ivGlobalLoading.startAnimation(anim);
        }
    }

    private void stopLoading() {

        // The rotation is cleared only when the fade-out ends, so the spinner keeps turning while
        // it disappears.
        if (rlGlobalLoading.getVisibility() == View.VISIBLE) {
            CustomAnimationUtils
                    .fadeOut(rlGlobalLoading, 500, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            rlGlobalLoading.setVisibility(View.INVISIBLE);
                            ivGlobalLoading.clearAnimation();
                        }
                    });
        }
    }

    /**
     * Completes a PayPal top-up using the balance string from the broadcast. newBalance must parse
     * as a float, or the parse below throws before the overlay is cleared and the success screen
     * opens.
     */
    private void finishPayment(String newBalance) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
        eventValue.put("Balance before", GlobalMe.getMe().getBalance());
        eventValue.put("Balance after", newBalance);
        eventValue.put("Payment method", "PayPal");
        eventValue.put("Result", "Success");
        eventValue.put("af_revenue", String.format(Locale.getDefault(), "%.2f", valueToPay));
        Tools.trackEvent(getContext(), "Topup - transaction successful", eventValue);

        // Saved through the offline spice manager with no listener, so the dialog does not wait
        // for or check the database write.
        UsersSpice.SetMeToDB setBalanceToDB = new UsersSpice.SetMeToDB(newBalance, getContext());
        ((BaseActivity) getActivity()).getSpiceOfflineManager().execute(setBalanceToDB, null);

        Intent intentBalance = new Intent("action_change_balance_intent");
        // Other screens listening for this action learn the new balance without reloading the user
        // record.
        intentBalance.putExtra("balance", String.valueOf(newBalance));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentBalance);

        // Stored as the new balance plus 12.5. For example, "20.00" stores 32.5.
        ZiptApp.getSharedPreferences().setCustomFloat("Max balance sum", (Float.parseFloat(newBalance) + (float)12.5));

        stopLoading();

        Intent intent = new Intent(getActivity(), ChargeSuccessfulActivity.class);
        intent.putExtra("balance", newBalance);
        if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") == -1) {
            ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", 0);
        }
        if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") < 10) {
            checkCredits(topUpType);
        }

        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());

        // The success screen is started before dismiss, while the fragment is still attached and
        // can launch it.
        startActivityForResult(intent, 66);
        ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
        dismiss();
    }

}
