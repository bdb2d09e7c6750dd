/*
 * Shows a dialog listing caller-supplied option buttons, each with a caption, an optional helper
 * line and a click action. showDialog stores the list on a new instance and shows it. onCreateView
 * then inflates one row per OptionButton, in list order. Each row's click runs the option's own
 * listener first and then closes the dialog, through DismissCustomClickListener. Touching the
 * cancel area also closes it.
 */
package com.draronia.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;

import java.util.List;

public class ChatMsgOptDialog extends BaseDialog {

    public static final String TAG = "ChatMsgOptDialogTag";  // class TAG (all CAPS)
    private LinearLayout llButtons;
    private List<OptionButton> listOfButtons;

    /**
     * The list must be non-null for rows to be drawn. A null list makes the dialog close itself as
     * soon as its view is built.
     */
    public static void showDialog(List<OptionButton> listOfButtons, FragmentManager fragmentManager) {
        ChatMsgOptDialog dialog = new ChatMsgOptDialog();
        dialog.setListOfButtons(listOfButtons);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat_messages_options,
                container);

        // Any touch event, including the first press, closes the dialog. Returning true consumes
        // the event, so nothing beneath receives it.
        view.findViewById(R.id.view_cancel).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

        llButtons = (LinearLayout) view.findViewById(R.id.buttons_main_layout);

        // The list is not saved with the instance state, so a recreated dialog has nothing to show.
        if (listOfButtons == null) {
            dismiss();
            return view;
        }

        drawButtons();

        return view;
    }

    private void drawButtons() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Rows are added in list order. An empty list gives an empty button area, leaving only the
        // cancel area to close the dialog.
        for (int i = 0; i < listOfButtons.size(); i++) {
            final OptionButton btn = listOfButtons.get(i);

            // The row is inflated with no parent, so its root layout_ attributes are dropped and
            // addView applies LinearLayout defaults.
            View v = inflater.inflate(R.layout.layout_chat_msg_option_button, null);

            Button btnView = (Button) v.findViewById(R.id.button_option);

            // The wrapper runs the option's listener before dismiss, so the action still sees the
            // dialog showing. A null listener makes the button just close the dialog.
            btnView.setOnClickListener(new DismissCustomClickListener(btn.getOnClickListener()) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    dismiss();
                }
            });

            TextView tvCaption = (TextView) v.findViewById(R.id.tv_btn_txt);
            tvCaption.setText(btn.getCaption());

            // With no helper text, the helper view keeps whatever text its layout defines.
            if (!TextUtils.isEmpty(btn.getHelper())) {
                TextView tvHelper = (TextView) v.findViewById(R.id.tv_helper_txt);
                tvHelper.setText(btn.getHelper());
            }

            llButtons.addView(v);
        }

    }


    public void setListOfButtons(List<OptionButton> listOfButtons) {
        this.listOfButtons = listOfButtons;
    }

    public static class OptionButton {
        private String caption;
        private String helper;
        private View.OnClickListener onClickListener;

        public OptionButton(String caption, View.OnClickListener onClickListener) {
            this.caption = caption;
            this.onClickListener = onClickListener;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getHelper() {
            return helper;
        }

        public void setHelper(String helper) {
            this.helper = helper;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Declared as an inner class so subclasses can call the dialog's dismiss, as drawButtons does.
     * On its own it only forwards the click.
     */
    public class DismissCustomClickListener implements View.OnClickListener {

        private View.OnClickListener secondListener;

        public DismissCustomClickListener(View.OnClickListener secondListener) {
            setSecondListener(secondListener);
        }

        @Override
        public void onClick(View v) {
            if (secondListener != null) {
                secondListener.onClick(v);
            }
        }

        public void setSecondListener(View.OnClickListener secondListener) {
            this.secondListener = secondListener;
        }
    }

}
