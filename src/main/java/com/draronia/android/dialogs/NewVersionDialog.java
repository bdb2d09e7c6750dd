/*
 * Presents an update prompt whose title, message and button labels come from getInstance, with the
 * layout's defaults used for any null or empty value. The forced value decides whether the
 * continue button is shown. It is the only field written in onSaveInstanceState and read back in
 * onCreate. The dialog is not cancelable, so it closes only through its buttons: continue just
 * dismisses, while upgrade opens the store page, dismisses and finishes the host activity.
 */
package com.draronia.android.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;

@SuppressWarnings("UnusedDeclaration")
public class NewVersionDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "NewVersionDialogTag";
    /**
     * Bundle key under which forced is saved and restored across recreation.
     */
    private static final String KEY_FORCED = "NewVersionDialogForced";

    Button btnContinue, btnUpgrade;
    private String updateText;
    /**
     * 0 means the update is optional. Any other value hides continue, leaving upgrade as the only
     * way out.
     */
    private int forced;

    TextView txtUpdateTitle, txtUpdateText;
    private String updateTitle;
    private String continueButton;
    private String upgradeButton;


    @SuppressWarnings("EmptyMethod")
    public NewVersionDialog(){}

    /**
     * isForced follows the forced convention: 0 is optional and anything else is forced. Null or
     * empty strings fall back to the layout's text.
     */
    public static NewVersionDialog getInstance(int isForced, String title, String msg, String continueTxt, String upgradeTxt){
        NewVersionDialog newVersionDialog = new NewVersionDialog();
        newVersionDialog.setForced(isForced);
        newVersionDialog.setUpdateTitle(title);
        newVersionDialog.setUpdateText(msg);
        newVersionDialog.setContinueButton(continueTxt);
        newVersionDialog.setUpgradeButton(upgradeTxt);
        return newVersionDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keeps the current value when the bundle lacks the key.
            forced = savedInstanceState.getInt(KEY_FORCED, forced);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        // Disables closing by the back button or by touching outside, so the buttons are the only
        // exits.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FORCED, forced);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_new_version, container);
        btnUpgrade = (Button) view.findViewById(R.id.button_update);
        btnUpgrade.setOnClickListener(this);
        if(!TextUtils.isEmpty(upgradeButton)){
            btnUpgrade.setText(upgradeButton);
        }
        txtUpdateTitle = (TextView) view.findViewById(R.id.title_txt);
        if(!TextUtils.isEmpty(updateTitle)) {
            txtUpdateTitle.setText(updateTitle);
        }
        txtUpdateText = (TextView) view.findViewById(R.id.dialog_content);
        if(!TextUtils.isEmpty(updateText)){
            txtUpdateText.setText(updateText);
        }

        btnContinue = (Button) view.findViewById(R.id.button_continue);
        btnContinue.setOnClickListener(this);

        // the continue button is only offered when the update is not forced
        if(forced == 0){
            btnContinue.setVisibility(View.VISIBLE);
        } else {
            btnContinue.setVisibility(View.GONE);
        }

        // The custom label is applied even when a forced update has hidden the button.
        if(!TextUtils.isEmpty(continueButton)){
            btnContinue.setText(continueButton);
        }


        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_continue:
                dismiss();
                break;
            case R.id.button_update:
                // Opens this package's store listing through ACTION_VIEW, leaving the system to
                // choose the app that handles it.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.draronia.android"));
                startActivity(browserIntent);
                dismiss();
                // Also finishes the host activity, so choosing upgrade leaves the current screen
                // instead of returning to it.
                getActivity().finish();
                break;
        }
    }

    public String getUpdateText() {
        return updateText;
    }

    public void setUpdateText(String updateText) {
        this.updateText = updateText;
    }

    public int getForced() {
        return forced;
    }

    public void setForced(int forced) {
        this.forced = forced;
    }

    public String getUpdateTitle() {
        return updateTitle;
    }

    public void setUpdateTitle(String updateTitle) {
        this.updateTitle = updateTitle;
    }

    public String getContinueButton() {
        return continueButton;
    }

    public void setContinueButton(String continueButton) {
        this.continueButton = continueButton;
    }

    public String getUpgradeButton() {
        return upgradeButton;
    }

    public void setUpgradeButton(String upgradeButton) {
        this.upgradeButton = upgradeButton;
    }
}
