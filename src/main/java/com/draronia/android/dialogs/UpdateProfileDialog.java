/*
 * Offers Yes and No buttons about unsaved profile edits. Yes calls the OnProfileChanged callback
 * and then closes the dialog. No closes the dialog and finishes the host activity without calling
 * anything. getInstance attaches the callback up front, and a null callback makes Yes only close
 * the dialog.
 */
package com.draronia.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.views.fonts.ButtonHelveticaThin;

/**
 * Dialog used to ask user if he wants to exit from App if he did not store changes
 * He can choose "Yes" or "No" button
 */

public class UpdateProfileDialog extends BaseDialog{

    public static final String TAG = "LoadingDialogTag";

    ButtonHelveticaThin btnNo, btnYes;
    /**
     * May be null; the Yes handler checks it before calling.
     */
    OnProfileChanged listener;

    public static UpdateProfileDialog getInstance(OnProfileChanged listener) {
        UpdateProfileDialog updateProfileDialog = new UpdateProfileDialog();
        updateProfileDialog.setOnProfileChangedListener(listener);
        return updateProfileDialog;
    }

    public void setOnProfileChangedListener (OnProfileChanged listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_update_profile, container);

        btnYes = (ButtonHelveticaThin) view.findViewById(R.id.yes);
        btnNo = (ButtonHelveticaThin) view.findViewById(R.id.no);

        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // Finishes the host activity right after dismissing, so choosing No leaves that
                // screen.
                getActivity().finish();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener != null) {
                    // The callback runs before dismiss, while the dialog is still attached.
                    listener.updateChanges();
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * Called only from the Yes button's click handler.
     */
    public interface OnProfileChanged {
        void updateChanges();
    }
}
