// Stand-in for Braintree's com.braintreepayments.cardform.OnCardFormValidListener (card-form UI library).
package com.braintreepayments.cardform;

public interface OnCardFormValidListener {
    void onCardFormValid(boolean valid);
}
