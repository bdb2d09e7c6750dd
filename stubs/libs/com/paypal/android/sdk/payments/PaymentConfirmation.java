// Stand-in for the PayPal SDK's com.paypal.android.sdk.payments.PaymentConfirmation (payment SDK). Nothing is ever
// paid through the stand-in, so no confirmation is ever made: the class exists only as the type the app reads.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {
    private PaymentConfirmation() {
    }

    public PayPalPayment getPayment() {
        throw new UnsupportedOperationException("no payment is ever confirmed");
    }

    public JSONObject toJSONObject() {
        throw new UnsupportedOperationException("no payment is ever confirmed");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException("no payment is ever confirmed");
    }
}
