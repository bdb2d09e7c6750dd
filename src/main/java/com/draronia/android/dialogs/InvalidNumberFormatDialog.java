/*
 * Shows an error dialog about a badly formatted number, with two buttons. Both buttons dismiss the
 * dialog, and the right one also opens a support web page in a browser through ACTION_VIEW.
 * getInstance shows the dialog right away when it is given a FragmentManager.
 */
package com.draronia.android.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;

public class InvalidNumberFormatDialog extends BaseDialog {
    public static final String TAG = "InvalidNumberFormatDialog";

    /**
     * With a null fragmentManager, it returns an instance that has not been shown, and the caller
     * has to show it.
     */
    public static InvalidNumberFormatDialog getInstance(FragmentManager fragmentManager) {
        InvalidNumberFormatDialog dialog = new InvalidNumberFormatDialog();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, TAG);
        }
        return dialog;


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_number_format_error, container);

        // The left button is the "try again" action; it only closes the dialog so the user can
        // enter the number again.
        Button btnTryAgain = (Button) view.findViewById(R.id.button_left);

        Button btnSupport = (Button) view.findViewById(R.id.button_right);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, and the browser intent is started afterwards.
                InvalidNumberFormatDialog.this.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
                startActivity(browserIntent);
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InvalidNumberFormatDialog.this.dismiss();
            }
        });

        return view;
    }

}
