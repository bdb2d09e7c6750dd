// Stand-in for the PayPal SDK's com.paypal.android.sdk.payments.PaymentActivity (payment SDK). No payment can be
// made: it finishes at once with RESULT_CANCELED (RESULT_EXTRAS_INVALID when the payment or configuration extra is
// missing or unusable) and never returns a PaymentConfirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public final class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        PayPalConfiguration config = getIntent().getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        boolean valid = payment != null && payment.isProcessable() && config != null && config.isValid();
        setResult(valid ? RESULT_CANCELED : RESULT_EXTRAS_INVALID);
        finish();
    }
}
