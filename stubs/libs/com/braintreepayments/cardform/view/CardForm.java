// Stand-in for Braintree's com.braintreepayments.cardform.view.CardForm (card-form UI library): a vertical form
// with the fields asked for (card number, expiry MM/YY, CVV, postal code) that checks them locally (Luhn number of
// 12-19 digits, an expiry not in the past, 3-4 digit CVV, non-empty postal code) and reports validity changes.
// It only checks input; it charges nothing.
package com.braintreepayments.cardform.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braintreepayments.cardform.OnCardFormValidListener;

import java.util.Calendar;

public class CardForm extends LinearLayout {
    private EditText cardNumber;
    private EditText expiration;
    private EditText cvv;
    private EditText postalCode;
    private OnCardFormValidListener listener;
    private boolean valid;

    public CardForm(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setRequiredFields(Activity activity, boolean cardNumberRequired, boolean expirationRequired,
                                  boolean cvvRequired, boolean postalCodeRequired, String imeActionLabel) {
        removeAllViews();
        cardNumber = cardNumberRequired ? addField(activity, "Card number", InputType.TYPE_CLASS_NUMBER) : null;
        expiration = expirationRequired ? addField(activity, "MM/YY", InputType.TYPE_CLASS_DATETIME) : null;
        cvv = cvvRequired ? addField(activity, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD) : null;
        postalCode = postalCodeRequired ? addField(activity, "Postal code", InputType.TYPE_CLASS_TEXT) : null;
        if (getChildCount() > 0) {
            EditText last = (EditText) getChildAt(getChildCount() - 1);
            last.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
        }
        valid = isValid();
    }

    public void setOnCardFormValidListener(OnCardFormValidListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return (cardNumber == null || isCardNumberValid(digits(cardNumber)))
                && (expiration == null || isExpirationValid(expiration.getText().toString()))
                && (cvv == null || digits(cvv).matches("\\d{3,4}"))
                && (postalCode == null || postalCode.getText().toString().trim().length() > 0);
    }

    /**
     * Each field is a plain EditText with a hint, whereas the library builds its own card-number,
     * expiry, CVV and postal-code field views with input formatting.
     */
    private EditText addField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean nowValid = isValid();
                if (nowValid != valid) {
                    valid = nowValid;
                    if (listener != null) {
                        listener.onCardFormValid(nowValid);
                    }
                }
            }
        });
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[\\s-]", "");
    }

    private static boolean isCardNumberValid(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean isExpirationValid(String text) {
        String[] parts = text.trim().split("/");
        if (parts.length != 2 || !parts[0].matches("\\d{1,2}") || !parts[1].matches("\\d{2}|\\d{4}")) {
            return false;
        }
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]);
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
    }
}
