/*
 * Asks the user to confirm a phone number, which must be passed to setPhoneNumber before the view
 * is built. Yes removes the spaces from the number, stores it under "my_phone_number", passes it
 * with the isFromAccountKit flag to the OnNumberConfirmed listener, then closes. No just closes.
 * The text below the buttons carries a clickable span that opens a web page, and the dialog window
 * uses a custom animation style.
 */
package com.draronia.android.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

public class CheckYourNumberDialog extends BaseDialog {
    private String mPhonenumber;
    private TextView txtDigits;
    private OnNumberConfirmed onConfirmListener;
    private boolean isFromAccountKit = false;

    public static CheckYourNumberDialog getInstance() {
        return new CheckYourNumberDialog();
    }


    public void setOnConfirmListener(OnNumberConfirmed listener) {
        this.onConfirmListener = listener;
    }

    public void setFromAccountKit(boolean isFromAccountKit) {
        this.isFromAccountKit = isFromAccountKit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_check_your_number,
                container);

        TextViewHelveticaRegular txtPhoneNumber = (TextViewHelveticaRegular) view
                .findViewById(R.id.txt_phone_number);
        // The number is shown as given, spaces included; only the stored and reported value is
        // stripped.
        txtPhoneNumber.setText(mPhonenumber);

        TextViewHelveticaThin txtBtnNo = (TextViewHelveticaThin) view
                .findViewById(R.id.txt_btn_no);

        TextViewHelveticaRegular txtBtnYes = (TextViewHelveticaRegular) view.findViewById(R.id.txt_btn_yes);


        txtDigits = (TextView) view.findViewById(R.id.txt_digits);

        txtBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stripping removes only space characters, so "12 34 56" becomes "123456".
                // mPhonenumber must be non-null here or replace throws.
                ZiptApp.getSharedPreferences().setCustomString("my_phone_number", mPhonenumber.replace(" ", ""));

                // The preference is written before the listener runs, so the listener can already
                // read the new value.
                if (onConfirmListener != null)
                    onConfirmListener.onNumberConfirmed(mPhonenumber.replace(" ", ""), isFromAccountKit);

                dismiss();
            }
        });

        txtBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setDigitsText();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);


        // Sets the enter and exit animation style on the window's existing attributes.
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return d;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.mPhonenumber = phoneNumber;
    }


    private void setDigitsText() {

        SpannableString ss = new SpannableString(getString(R.string.digits_text));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.digits.com"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span covers characters 18 to 34 of the string resource. Every translation must
        // therefore be at least 35 characters long, or setSpan throws, and its link text must fall
        // at those offsets.
        ss.setSpan(clickableSpan, 18, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        txtDigits.setText(ss);
        // Without LinkMovementMethod the span is drawn but taps never reach its onClick. The
        // transparent highlight hides the press color.
        txtDigits.setMovementMethod(LinkMovementMethod.getInstance());
        txtDigits.setHighlightColor(Color.TRANSPARENT);


    }

    public interface OnNumberConfirmed {

        public void onNumberConfirmed(String verifiedNumber, boolean isFromAccountKit);
    }

}
