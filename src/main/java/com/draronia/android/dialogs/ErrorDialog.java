/*
 * Builds a configurable alert dialog. Callers create it through getInstance or the constructor,
 * then set texts, colours, listeners and flags through setters, and the fragment lifecycle applies
 * them later. onCreate reads the cancelable flag, and onViewCreated copies the stored strings into
 * the views and hides parts according to the DialogMode, so all setters must run before the dialog
 * is shown. Clicks go through onClick to the left and right listener interfaces or close the
 * dialog. In permission mode, switched on by initPermissionListeners, the right button first makes
 * sure RECORD_AUDIO is granted before the right listener is notified, waiting on two local
 * broadcasts when a request is needed.
 */
package com.draronia.android.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with settable title, content, positive and negative button
 * with predefined style. Can be one of three modes.
 * One or two buttons, image in title or not, fixed or cancelable
 */

public class ErrorDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Static, so the time suffix is fixed once when the class is initialised, and every instance
     * in the process shares the same tag.
     */
    public static String TAG = "ErrorDialogTag"  + System.currentTimeMillis();

    /**
     * Values are kept in fields and applied in onViewCreated, since no views exist yet at this
     * point; nothing is put into the arguments Bundle.
     */
    public static ErrorDialog getInstance(DialogMode dialogMode, View view, String title, String content){
        ErrorDialog dialog = new ErrorDialog();
        dialog.setCurrentDialogMode(dialogMode);
        dialog.setViewForBlur(view);
        dialog.setTitle(title);
        dialog.setContent(content);


        return dialog;
    }

    /**
     * Same as the overload above, but no view for blurring is stored.
     */
    public static ErrorDialog getInstance(DialogMode dialogMode, String title, String content){
        ErrorDialog dialog = new ErrorDialog();
        dialog.setCurrentDialogMode(dialogMode);
        dialog.setViewForBlur(null);
        dialog.setTitle(title);
        dialog.setContent(content);

        return dialog;
    }


    /**
     * Read in onViewCreated: TWO_BTN keeps both buttons, ONE_BTN keeps only the right one, and
     * INFO hides the whole button bar and shows only the close button.
     */
    public enum DialogMode{
        INFO,
        ONE_BTN,
        TWO_BTN
    }

    /**
     * Only read in TWO_BTN mode; addCloseButton sets it.
     */
    private boolean showClose = false;
    ImageView ivTitleLeft;
    Button btRight;
    Button btLeft;
    ImageButton btnClose;
    RelativeLayout llButtons;

    String title;
    TextView tvTitle;

    String content;
    TextView tvContent;

    String btnRightLabel;
    String btnLeftLabel;
    ButtonLeftListener lLeft;
    ButtonRightListener lRight;

    DialogMode currentDialogMode = DialogMode.INFO;

    boolean isImgHidden = false;
    boolean isCancelable = false;

    /**
     * Set by initPermissionListeners; it makes the right button run askPermission first instead of
     * calling its listener directly.
     */
    boolean isPermission = false;

    View vForBluring;
    View vBtnTopLine;
    View vMiddleLine;

    /**
     * -1 means no colour was set; any other value is a colour resource id, because onViewCreated
     * resolves it through ContextCompat.getColor.
     */
    int btnLeftColor = -1;
    int btnRightColor = -1;

    public ErrorDialog() { }

    /**
     * set if can be dismissed by touching outside of dialog
     * @param isCancelable
     */
    public void setIsCancelable(boolean isCancelable){
        // Read only in onCreate, so calling this after the dialog has been created has no effect.
        this.isCancelable = isCancelable;
    }

    /**
     * Set color for left button
     * @param color
     */
    public void setButtonLeftColor(int color){
        // Expects a colour resource id, not an ARGB value; leaving it at -1 keeps the colour from
        // the layout.
        btnLeftColor = color;
    }

    /**
     * Set color for right button
     * @param color
     */
    public void setButtonRightColor(int color){
        btnRightColor = color;
    }

    /**
     * set current dialog mode, must be called before dialog creation
     * @param currentDialogMode - type of dialog
     */
    public void setCurrentDialogMode(DialogMode currentDialogMode){
        this.currentDialogMode = currentDialogMode;
    }

    /**
     * store the view intended for blurring behind the dialog
     * @param view - view
     */
    public void setViewForBlur(View view){
        this.vForBluring = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the app dialog theme; setCancelable uses whatever isCancelable held when the
        // fragment was created.
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
        setCancelable(isCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_error, container);
        //getting references for views
        ivTitleLeft = (ImageView) v.findViewById(R.id.title_image_left);
        tvTitle = (TextView) v.findViewById(R.id.title_txt);
        tvContent = (TextView) v.findViewById(R.id.dialog_content);
        vBtnTopLine = v.findViewById(R.id.buttons_top_line);
        llButtons = (RelativeLayout) v.findViewById(R.id.buttons_bottom_layout);
        btLeft = (Button) v.findViewById(R.id.button_left);
        // The dialog is the single click listener for the left, right and close buttons, and
        // onClick tells them apart by view id.
        btLeft.setOnClickListener(this);
        btRight = (Button) v.findViewById(R.id.button_right);
        btRight.setOnClickListener(this);
        btnClose = (ImageButton) v.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);

        vMiddleLine = v.findViewById(R.id.v_middle_view);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No code here so that the dialog is not saved across configuration changes
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //setting values if setters have been set variables
        if(!TextUtils.isEmpty(title))
            tvTitle.setText(title);
        // Each text is applied only when it is non-null and non-empty, so an unset value keeps the
        // text from the layout.
        if(!TextUtils.isEmpty(content))
            tvContent.setText(content);
        if(!TextUtils.isEmpty(btnLeftLabel))
            btLeft.setText(btnLeftLabel);
        if(!TextUtils.isEmpty(btnRightLabel))
            btRight.setText(btnRightLabel);

        //deciding what dialog type (two buttons, one button...)
        if(currentDialogMode == DialogMode.TWO_BTN){
            // In TWO_BTN every part keeps its layout visibility; the close button is shown only
            // after addCloseButton.
            if(showClose)
                btnClose.setVisibility(View.VISIBLE);
        }else if(currentDialogMode == DialogMode.ONE_BTN){
            ivTitleLeft.setVisibility(View.GONE);
            // INVISIBLE keeps the left button's space in the layout, while GONE removes the
            // divider line entirely.
            btLeft.setVisibility(View.INVISIBLE);
            vMiddleLine.setVisibility(View.GONE);
        }else if(currentDialogMode == DialogMode.INFO){
            ivTitleLeft.setVisibility(View.GONE);
            vBtnTopLine.setVisibility(View.GONE);
            llButtons.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
        }

        //hide title image if requested
        if(isImgHidden){
            // Runs after the mode branch, so it can also hide the title image in TWO_BTN, the only
            // mode that leaves it visible.
            ivTitleLeft.setVisibility(View.GONE);
        }

        //setting colors
        if(btnLeftColor != -1){
            // The stored resource id is resolved to an actual colour against the dialog's context.
            btLeft.setTextColor(ContextCompat.getColor(getContext(), btnLeftColor));
        }
        if(btnRightColor != -1){
            btRight.setTextColor(ContextCompat.getColor(getContext(), btnRightColor));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_left: {
                if(lLeft != null){
                    lLeft.onLeftBtnClick();
                }
                break;
            }
            case R.id.button_right: {
                // With permission mode on, the right listener is not called from here; startCall
                // calls it once access is confirmed, either in askPermission or in the approved
                // receiver.
                if(isPermission){
                    //if is permision dialog at first we ask for permission
                    askPermission();
                }else if(lRight != null){
                    lRight.onRightBtnClick();
                }
                break;
            }
            case R.id.btn_close: {
                // Only the close button dismisses the dialog itself; the left and right buttons
                // leave dismissal to their listeners.
                this.dismiss();
                break;
            }
        }
    }

    /**
     * check if have permission for recording and if not ask for it
     */
    private void askPermission() {
        // Runtime permissions exist only from Android M, so older versions go straight to
        // startCall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.RECORD_AUDIO);

            if (!permissionsList.isEmpty()) {
                // The request goes through the host activity, so the grant result with request
                // code 7788 reaches the activity, not this dialog. The dialog then waits for the
                // local broadcasts registered in initPermissionListeners to learn the outcome.
                ActivityCompat.requestPermissions(getActivity(),
                        permissionsList.toArray(new String[permissionsList.size()]),
                        7788);
            } else {
                // The permission is already held, so the receivers are removed first; a later
                // broadcast then cannot start a second call.
                unregisterPermissionReceivers(getActivity());
                startCall();
            }

        } else {
            unregisterPermissionReceivers(getActivity());
            startCall();
        }
    }

    /**
     * Must be called before the right button is pressed. It turns on permission mode and registers
     * on the activity's local broadcast manager for the approved and denied actions.
     */
    public void initPermissionListeners(Activity activity){
        isPermission = true;
        LocalBroadcastManager.getInstance(activity).registerReceiver(audioPermissionReceiverApproved, new IntentFilter("AudioPermissionBroadcast"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(audioPermissionReceiverDenied, new IntentFilter("AudioPermissionBroadcastDenied"));
    }

    BroadcastReceiver audioPermissionReceiverApproved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are removed on either outcome, so the flow reacts to only one result.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverApproved);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverDenied);
            startCall();
        }
    };

    BroadcastReceiver audioPermissionReceiverDenied = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverApproved);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverDenied);
            // A denied permission closes the dialog without calling the right listener.
            dismiss();
        }
    };


    /**
     * notifies the right button listener once recording permission is available
     */
    private void startCall() {
        // Does not dismiss the dialog; the right listener decides what happens next.
        if(lRight != null){
            lRight.onRightBtnClick();
        }
    }

    private void unregisterPermissionReceivers(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverApproved);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(audioPermissionReceiverDenied);
    }

    @Override
    public void onDestroy() {
        // Removes receivers that are still registered if no broadcast ever arrived; getActivity
        // can be null once the fragment is detached.
        if(getActivity() != null){
            unregisterPermissionReceivers(getActivity());
        }
        super.onDestroy();
    }

    /**
     * Like the other setters below, this only stores the value. onViewCreated applies it, so calls
     * made after the view is created do not change the screen.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public void setContent(String content){
        this.content = content;
    }

    public void setButtonLeftText(String btnLeft){
        this.btnLeftLabel = btnLeft;
    }

    public void setButtonLeftListener(ButtonLeftListener lLeft) {
        this.lLeft = lLeft;
    }

    public void setButtonRightText(String btnRight){
        this.btnRightLabel = btnRight;
    }

    public void setButtonRightListener(ButtonRightListener lRight){
        this.lRight = lRight;
    }

    public void setIsTitleImgHidden(boolean isHidden){
        this.isImgHidden = isHidden;
    }

    public void addCloseButton(){
        this.showClose = true;
    }

    /**
     * Interface for left button click listeners
     */
    public interface ButtonLeftListener{
        void onLeftBtnClick();
    }

    /**
     * Interface for right button click listeners
     */
    public interface ButtonRightListener {
        void onRightBtnClick();
    }
}
