// Stand-in for the PayPal SDK's com.paypal.android.sdk.payments.PayPalPayment (payment SDK): what the app asks
// to be paid; the stand-in never pays it.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Carries only amount, currency, description and intent; the PayPal SDK's PayPalPayment also takes
 * items, an invoice number and more.
 */
public final class PayPalPayment implements Parcelable {
    public static final String PAYMENT_INTENT_SALE = "sale";

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment(new BigDecimal(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };

    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    /**
     * Only null checks and a positive amount here; the PayPal SDK's isProcessable is public.
     */
    boolean isProcessable() {
        return amount != null && amount.signum() > 0 && currencyCode != null && shortDescription != null && paymentIntent != null;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("amount", amount.toPlainString())
                    .put("currency_code", currencyCode)
                    .put("short_description", shortDescription)
                    .put("intent", paymentIntent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount.toPlainString());
        dest.writeString(currencyCode);
        dest.writeString(shortDescription);
        dest.writeString(paymentIntent);
    }
}
