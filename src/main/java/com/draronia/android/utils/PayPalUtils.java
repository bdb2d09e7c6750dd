/*
 * Drives a PayPal SDK payment and reports its outcome to the app. onCreate and onDestroy start and
 * stop the PayPal service with the shared configuration, onBuyPressed opens the SDK payment
 * screen, and the host activity must forward its onActivityResult here. A confirmed payment id
 * goes to the server through BillingApi, and every handled outcome except JSON or
 * null-confirmation cases ends in a local "PayPalDone" broadcast that the payPalDone filter
 * matches.
 */
package com.draronia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BillingApi;
import com.draronia.android.networking.spice.CustomSpiceListener;

import java.math.BigDecimal;

import org.json.JSONException;

public class PayPalUtils {

    private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    private static final String CONFIG_ENVIRONMENT = "live";

    /**
     * onActivityResult ignores results carrying any other request code.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;

    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID);

    private static final String TAG = "PayPal";
    /**
     * Its action is the one sendBroadcast uses; receivers must register it with
     * LocalBroadcastManager, since the broadcast is local.
     */
    public static final IntentFilter payPalDone = new IntentFilter("PayPalDone");

    public static void onCreate(Activity activity) {
        Intent intent = new Intent(activity, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(intent);
    }

    public static void onDestroy(Activity activity) {
        activity.stopService(new Intent(activity, PayPalService.class));
    }

    /**
     * valueToPay is parsed by BigDecimal, so "9.99" works while a non-numeric string throws
     * NumberFormatException; the currency is always USD.
     */
    public static void onBuyPressed(Activity activity, String valueToPay, String itemDescription) {

        // PAYMENT_INTENT_SALE will cause the payment to complete immediately.
        PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(valueToPay), "USD", itemDescription,
                PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(activity, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data
                        .getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                // An OK result without a confirmation broadcasts nothing.
                if (confirm != null) {
                    try {
                        Log.i("PayPal", confirm.getPayment().toJSONObject()
                                .toString(4));

                        Log.i("PayPal", confirm.getPayment().toJSONObject()
                                .toString(4));

                        // the payment id is sent to the server for verification
                        String paymentID = confirm.toJSONObject().getJSONObject("response").getString("id");
                        // A JSONException while reading the id is only logged, so no broadcast is
                        // sent for that case.
                        sendPaymentConfirm(context,paymentID);
                        Log.i(TAG,
                                "PaymentConfirmation info received from PayPal");
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
                // UserCanceled is true only for a user cancel; an invalid configuration reports
                // false for both flags.
                sendBroadcast(context,false,"", true);
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(
                        TAG,
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                sendBroadcast(context,false,"", false);
            }
        }
    }

    /**
     * The context must be a BaseActivity, as the cast needs its spice manager; success broadcasts
     * the balance returned by the server, failure an empty balance.
     */
    private static void sendPaymentConfirm(final Context context, String paymentID) {
        BillingApi.PaypalApi paypalApi = new BillingApi.PaypalApi(paymentID);
        ((BaseActivity)context).getSpiceManager().execute(paypalApi, new CustomSpiceListener<MeApiResponse>() {
            @Override
            public void onRequestSuccess(MeApiResponse response) {
                super.onRequestSuccess(response);
                sendBroadcast(context,true,response.data.balance, false);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                sendBroadcast(context,false,"",false);
            }
        });
    }

    /**
     * Success is true only after the server accepts the payment; receivers read "balance",
     * "UserCanceled" and "Success".
     */
    private static void sendBroadcast(Context context, boolean success, String balance, boolean userCancel) {
        Intent in = new Intent("PayPalDone");
        in.putExtra("balance",balance);
        in.putExtra("UserCanceled",userCancel);
        in.putExtra("Success",success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

}
