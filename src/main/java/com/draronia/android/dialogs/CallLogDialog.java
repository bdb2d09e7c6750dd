/*
 * Shows one call-log entry as a dialog: the contact, when the call happened, how long it lasted
 * and its direction, with buttons to call back by video or voice, open a chat, view the contact
 * and rate the call. getInstance fills the fields, and onCreateView binds the layout and then uses
 * those fields to pick the online or offline styling, load the avatar and format the call details.
 * Taps go through onClick, which either acts directly or hands off to the start methods. On
 * Android M and later, a call that needs a permission request resumes only through the two local
 * broadcast receivers. Star taps, messaging, the close button and a swipe all end in dismiss,
 * which removes those receivers.
 */
package com.draronia.android.dialogs;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.raizlabs.android.dbflow.annotation.NotNull;
import com.draronia.android.CallActivity;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.chat.AvatarModel;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.BlurringView;
import com.draronia.android.views.SwipeableLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, touch and swipe-close listener, so the views registered with this
 * instance route into the id switches in onClick and onTouch.
 */
public class CallLogDialog extends BaseDialog implements View.OnClickListener, View.OnTouchListener, SwipeableLayout.OnLayoutCloseListener {
    public static String TAG = "CallLogDialog";

    /**
     * Selects between two display variants: ONLINE uses the default header and button drawables,
     * OFFLINE the _blue and ziptout ones. The mode also picks the placeholder avatar and the mode
     * passed on to UserProfileDialog.
     */
    public enum ProfileMode
    {
        ONLINE,
        OFFLINE
    }

    RelativeLayout rlTopLayout;
    TextView tvUserName;
    RelativeLayout rlLetterLayout;
    TextView tvInitials;
    ImageView ivBlureProfileImage;
    View vTransparentOverlay;
    ImageView ivAvatar;
    TextView tvCallTime;
    TextView tvDuration;
    TextView tvCallType;
    ImageView imgCallType;
    ImageButton ibSettings;
    ImageButton ibClose;
    TextView tvViewContact;
    SwitchCompat switchFeedbackDialog;


    ImageView star1;
    ImageView star2;
    ImageView star3;
    ImageView star4;
    ImageView star5;

    /**
     * Holds star1 to star5 in order, so index i is the star for rating i+1; setRating depends on
     * this order.
     */
    private List<ImageView> list;

    SwipeableLayout slSwipe;
    RelativeLayout rlSettings;
    TextView tvInvite;
    TextView tvShare;
    TextView tvNotifications;
    TextView tvBlock;
    View vInviteLine;
    View vShareLine;
    View vNotificationsLine;
    View vBlockLine;

    BlurringView bvBackground;

    ImageButton ibStartVideoCall;
    ImageButton ibStartVoiceCall;
    ImageButton ibStartMessaging;

    /**
     * The contact being shown; onCreate and onCreateView both dismiss when it is null, and almost
     * every other method dereferences it.
     */
    Users user;
    /**
     * Number used for callbacks, passed unchanged to CallActivity; setUserAvatar also treats a
     * name equal to it as no name at all.
     */
    String selectedNumber;
    /**
     * Stays ONLINE when the instance is not built through getInstance.
     */
    ProfileMode currentProfileMode = ProfileMode.ONLINE;
    /**
     * View behind the dialog that the BlurringView renders blurred; when it is null,
     * setBlurredView is never called.
     */
    View vBlurView;

    /**
     * Written only by handleSettings, which flips it before starting the fade.
     */
    boolean isSettingsOpen = false;

    // user call log
    long startTime = 0;
    /**
     * Length in milliseconds; setCallInfo drops the sub-second part and splits the rest into
     * minutes and seconds.
     */
    long duration = 0;
    /**
     * setCallInfo maps 1 to 4 onto the incoming, outgoing, missed-incoming and failed-outgoing
     * text and icon; any other value leaves both views as inflated.
     */
    int callType;

    /**
     * Kept as a field because the rationale dialog's OK listener reads it after startVideoCall has
     * returned; startVoiceCall builds its own local list instead.
     */
    List<String> permissionsList;

    /**
     * Fields are set through setters, not an arguments Bundle. An instance the framework recreates
     * therefore starts with a null user and takes the dismiss path in onCreate and onCreateView.
     */
    public static CallLogDialog getInstance(ProfileMode currentProfileMode, Users user,String selectedNumber, int callType, long startTime, long duration, @NotNull View vBlureView){
        CallLogDialog dialog = new CallLogDialog();
        dialog.setCurrentProfileMode(currentProfileMode);
        dialog.setUser(user);
        dialog.setSelectedNumber(selectedNumber);
        dialog.setBluredView(vBlureView);
        dialog.setStartTime(startTime);
        dialog.setDuration(duration);
        dialog.setCallType(callType);
        return dialog;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public void setSelectedNumber(String selectedNumber){
        this.selectedNumber = selectedNumber;
    }

    public void setCurrentProfileMode(ProfileMode profileMode){
        this.currentProfileMode = profileMode;
    }

    public void setBluredView(View vBlureView){
        this.vBlurView = vBlureView;
    }

    /**
     * setStyle has to run before the dialog itself is created, so it belongs here rather than in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);

        // if user was not sent - dismiss
        if(user == null)
            dismiss();
    }


    /**
     * Inflates the layout, binds the views, wires the listeners and then fills content in a fixed
     * order. The mode styling needs the three call buttons to be bound first, and setUserAvatar
     * and setCallInfo need user and the call fields from getInstance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call_log, container);
        slSwipe = (SwipeableLayout)view.findViewById(R.id.swipe_layout);
        // Swiping the layout closed calls OnLayoutClosed, which dismisses the dialog.
        slSwipe.setOnLayoutCloseListener(this);
        rlTopLayout = (RelativeLayout)view.findViewById(R.id.top_profile_layout);

        ivBlureProfileImage = (ImageView)view.findViewById(R.id.blured_profile_image);
        vTransparentOverlay = view.findViewById(R.id.transparent_overlay_profile);
        ivAvatar = (ImageView)view.findViewById(R.id.avatar);

        rlLetterLayout = (RelativeLayout)view.findViewById(R.id.letter_layout);
        tvInitials = (TextView)view.findViewById(R.id.user_initials);

        tvCallTime = (TextView)view.findViewById(R.id.tv_call_time);
        tvDuration = (TextView)view.findViewById(R.id.tv_call_duration);
        tvCallType = (TextView)view.findViewById(R.id.tv_call_type);
        imgCallType = (ImageView)view.findViewById(R.id.img_call_type);

        ibClose = (ImageButton)view.findViewById(R.id.exit_profile_button);
        ibClose.setOnClickListener(this);
        ibSettings = (ImageButton)view.findViewById(R.id.settings_button);
        ibSettings.setOnClickListener(this);
        tvViewContact = (TextView)view.findViewById(R.id.tv_view_contact);
        tvViewContact.setOnClickListener(this);

        switchFeedbackDialog = (SwitchCompat)view.findViewById(R.id.switch_feedback_dialog);
        // Starts checked on every open whatever the stored preference says; the preference key is
        // only written when the user toggles the switch.
        switchFeedbackDialog.setChecked(true);
        Tools.customizeSwitch(switchFeedbackDialog, getResources());
        switchFeedbackDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b )
            {
                // Reapplies Tools.customizeSwitch after each change, then stores the new state
                // under showCallFeedbackScreenSettingsKey.
                Tools.customizeSwitch(switchFeedbackDialog, getResources());
                ZiptApp.getSharedPreferences().setCustomBoolean("showCallFeedbackScreenSettingsKey", b);
            }
        });

        tvUserName = (TextView)view.findViewById(R.id.user_name);

        if(user != null)
            tvUserName.setText(user.getName());
        else {
            // Returns before the rest of the setup, so the mode styling, setUserAvatar,
            // setCallInfo and the receiver registration never run without a user.
            dismiss();
            return view;
        }


        bvBackground = (BlurringView)view.findViewById(R.id.blurring_view);

        // With no source view, the BlurringView is left without a view to blur.
        if(vBlurView != null) {
            bvBackground.setBlurredView(vBlurView);
        }


        rlSettings = (RelativeLayout)view.findViewById(R.id.rl_settings_layout);

        ibStartVideoCall = (ImageButton)view.findViewById(R.id.start_video_call);
        ibStartVideoCall.setOnClickListener(this);

        ibStartVoiceCall = (ImageButton)view.findViewById(R.id.start_voice_call);
        ibStartVoiceCall.setOnClickListener(this);

        ibStartMessaging = (ImageButton)view.findViewById(R.id.start_messaging);
        ibStartMessaging.setOnClickListener(this);

        star1 = (ImageView) view.findViewById(R.id.star1);
        star1.setOnClickListener(this);
        star2 = (ImageView) view.findViewById(R.id.star2);
        star2.setOnClickListener(this);
        star3 = (ImageView) view.findViewById(R.id.star3);
        star3.setOnClickListener(this);
        star4 = (ImageView) view.findViewById(R.id.star4);
        star4.setOnClickListener(this);
        star5 = (ImageView) view.findViewById(R.id.star5);
        star5.setOnClickListener(this);

        list = new ArrayList<ImageView>();
        list.add(star1);
        list.add(star2);
        list.add(star3);
        list.add(star4);
        list.add(star5);

        // Runs only after the call buttons are bound, because setOnline and setOffline replace
        // their drawables.
        if (currentProfileMode == ProfileMode.ONLINE) {
            setOnline();
        } else {
            setOffline();
        }

        setUserAvatar();
        setCallInfo();

        // set the animation style
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation1;
        // Both receivers are unregistered in dismiss and onDestroyView. Each broadcast restarts its call
        // without asking for permission again.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioPermissionReceiver, new IntentFilter("AudioPermissionBroadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cameraPermissionReceiver, new IntentFilter("CameraPermissionBroadcast"));


        return view;
    }

    /**
     * Colours the letter layout from the user's hex colour and sets the initials, but then hides
     * the initials and clears that background at once. An empty name, or a name equal to
     * selectedNumber, also hides the letter layout and shows a placeholder that depends on the
     * mode. A web photo URL takes priority over a local photo. The chosen image is loaded into
     * both the blurred header and the avatar.
     */
    private void setUserAvatar()
    {
        GradientDrawable bgShape = (GradientDrawable)rlLetterLayout.getBackground();
        // Color.parseColor throws when getColorHex is not a valid colour string, and this runs
        // before any view content is filled.
        bgShape.setColor(Color.parseColor(user.getColorHex()));

        tvInitials.setText(Tools.getInitials(user.getName()));
        tvInitials.setVisibility(View.INVISIBLE);
        rlLetterLayout.setBackgroundDrawable(null);


        if(TextUtils.isEmpty(user.getName()) || user.getName().equals(selectedNumber)) {
            rlLetterLayout.setVisibility(View.INVISIBLE);
            if (currentProfileMode == ProfileMode.ONLINE) {
                ivAvatar.setImageResource(R.drawable.img_zipt_call_noimage_avatar);
            } else {
                ivAvatar.setImageResource(R.drawable.img_zipt_out_call_noimage_avatar);
            }
        }

        if(!TextUtils.isEmpty(user.getWebPhotoUrl())) {
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivBlureProfileImage);
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a completed load hides the letter layout; a failed or cancelled load
                    // leaves the state set above.
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
        }
        else if(!TextUtils.isEmpty(user.getUserPhotoRawPath()) ) {
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivBlureProfileImage);
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
        }

    }

    /**
     * The duration is truncated to whole seconds before it is split. For example, 125400 ms gives
     * 125 s, so min is 2 and sec is 5, formatted as 2, the keymin string, 5, the keysec string.
     */
    private void setCallInfo(){
        // set call and duration
        int min = (int) (duration / 1000) / 60;
        int sec = (int) (duration / 1000) % 60;
        tvDuration.setText(String.format("%d %s %d %s", min, getString(R.string.keymin), sec, getString(R.string.keysec)));
        // Cases 1 and 3 share the incoming text, and 2 and 4 share the outgoing text; only the
        // icon tells a normal call from a missed or failed one.
        switch (callType)
        {
            case 1:
                tvCallType.setText(getActivity().getResources().getString(R.string.keyIncomingcall));
                imgCallType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.img_call_status_incoming));
                break;
            case 2:
                tvCallType.setText(getActivity().getResources().getString(R.string.keyOutgoingcall));
                imgCallType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.img_call_status_outgoing));
                break;
            case 3:
                tvCallType.setText(getActivity().getResources().getString(R.string.keyIncomingcall));
                imgCallType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.img_call_status_incoming_missed));
                break;
            case 4:
                tvCallType.setText(getActivity().getResources().getString(R.string.keyOutgoingcall));
                imgCallType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.img_call_status_outgoing_failed));
                break;
        }
        // format receives the long boxed as a Long, which DateFormat reads as epoch milliseconds.
        // Day and month names follow the device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
        String finalText = simpleDateFormat.format(startTime);
        tvCallTime.setText(finalText);
    }

    /**
     * Applies the default drawables to the header, the overlay and the three call buttons. The
     * voice button gets its drawable as a background, while the other two get image drawables.
     * setOffline mirrors this with the blue and ziptout variants, so a change to one method
     * usually needs the matching change in the other.
     */
    private void setOnline(){
        rlTopLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_1));
        vTransparentOverlay.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_2));
        ibStartVideoCall.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contact_videocall));
        ibStartVoiceCall.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_call_dial_zipt));
        ibStartMessaging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contact_message));
    }

    @SuppressLint("SetTextI18n")
    private void setOffline(){
        rlTopLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_1_blue));
        vTransparentOverlay.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_2_blue));
        ibStartVideoCall.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contact_videocall_ziptout));
        ibStartVoiceCall.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_call_dial_ziptout));
        ibStartMessaging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contact_message_ziptout));
    }

    /**
     * Dispatches on view id. A star tap reports the rating to the analytics tracker and
     * Tools.trackEvent, fills the stars, then closes after a delay. The two call buttons first
     * check the stored connectivity flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.exit_profile_button:
                dismiss();
                break;
            case R.id.settings_button:
                handleSettings();
                break;
            case R.id.star1:


                        // All five star cases use the same category and put the star count in the
                        // action name, from Rate 1 to Rate 5.
                        ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rate Call").setAction("Call Feedback - Rate 1").build());
                        Tools.trackEvent(getContext(), "Call Feedback - Rate 1", null);


                    // setRating runs before closeDialog, so the filled stars stay visible for the
                    // 500 ms before the dismiss.
                    setRating(1);
                    closeDialog();
                    break;
            case R.id.star2:

                ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rate Call").setAction("Call Feedback - Rate 2").build());
                Tools.trackEvent(getContext(), "Call Feedback - Rate 2", null);

                    setRating(2);
                    closeDialog();
                    break;
            case R.id.star3:

                ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rate Call").setAction("Call Feedback - Rate 3").build());
                Tools.trackEvent(getContext(), "Call Feedback - Rate 3", null);

                    setRating(3);
                    closeDialog();
                    break;
            case R.id.star4:
                ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rate Call").setAction("Call Feedback - Rate 4").build());
                Tools.trackEvent(getContext(), "Call Feedback - Rate 4", null);

                    setRating(4);
                    closeDialog();
                    break;
            case R.id.star5:
                ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rate Call").setAction("Call Feedback - Rate 5").build());
                Tools.trackEvent(getContext(), "Call Feedback - Rate 5", null);

                setRating(5);
                    closeDialog();
                    break;
            case R.id.start_video_call:
                // When the stored InternetOnlineGlobalStatus flag is false, only a one-button
                // notice appears and no call is attempted. Its OK button just closes the notice.
                if(!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    // Shown with an empty tag; this dialog stays open beneath the notice.
                    dialog.show(getFragmentManager(), "");
                } else {
                    startVideoCall();
                }
                break;
            case R.id.start_voice_call:
                if(!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else {
                    // startVoiceCall leads to startAudioCallWithPermission, which checks
                    // connectivity again because the audio broadcast also reaches it directly.
                    startVoiceCall();
                }
                break;
            case R.id.start_messaging:

                // closeDialog is scheduled right after startChat returns, whether or not the chat
                // has opened yet.
                startChat();
                    closeDialog();
                break;
            case R.id.tv_view_contact:
                // Maps this dialog's mode onto UserProfileDialog's enum: ONLINE maps to ONLINE and
                // anything else to OFFLINE.
                UserProfileDialog.ProfileMode offlineMode = UserProfileDialog.ProfileMode.OFFLINE;
                if(currentProfileMode == ProfileMode.ONLINE){
                    offlineMode = UserProfileDialog.ProfileMode.ONLINE;
                }
                // Passes the activity's support fragment manager, which lives on after this dialog
                // is dismissed on the next line.
                UserProfileDialog.getInstance(offlineMode, user, this.getActivity().getSupportFragmentManager());
                dismiss();
                break;
        }
    }

    /**
     * Gives the four settings entries a pressed look: ACTION_DOWN switches the text and underline
     * to the active style, and ACTION_UP switches them back to the inactive one. For those ids
     * every event is consumed by returning true; any other view returns false so normal handling
     * goes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId())
        {
            case R.id.btn_invite:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    setSettingsBtnActive(tvInvite, vInviteLine);
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    setSettingsBtnInactive(tvInvite, vInviteLine);
                }
                return true;
            case R.id.btn_share:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    setSettingsBtnActive(tvShare, vShareLine);
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    setSettingsBtnInactive(tvShare, vShareLine);
                }
                return true;
            case R.id.btn_notifications:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    setSettingsBtnActive(tvNotifications, vNotificationsLine);
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    setSettingsBtnInactive(tvNotifications, vNotificationsLine);
                }
                return true;
            case R.id.btn_block:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    setSettingsBtnActive(tvBlock, vBlockLine);
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    setSettingsBtnInactive(tvBlock, vBlockLine);
                }
                return true;
        }
        return false;
    }

    /**
     * SwipeableLayout callback: a completed swipe-to-close dismisses the dialog, which also
     * unregisters the receivers.
     */
    @Override
    public void OnLayoutClosed()
    {
        dismiss();
    }

    /**
     * Changes the text colour and the underline drawable together; onTouch always pairs each
     * entry's text with its own line.
     */
    private void setSettingsBtnActive(TextView tvBtnText, View vLine){
        tvBtnText.setTextColor(getActivity().getResources().getColor(R.color.zipt));
        vLine.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
    }

    private void setSettingsBtnInactive(TextView tvBtnText, View vLine){
        tvBtnText.setTextColor(getActivity().getResources().getColor(R.color.gray));
        vLine.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.sidebar_gradient_line));
    }

    /**
     * Flips the flag before the 500 ms fade, so a second tap during a fade starts the opposite
     * fade straight away. Visibility only changes at the edges of the fade: fade-out hides the
     * panel at its end and fade-in shows it at its start, so the panel stays visible for the whole
     * animation in both directions.
     */
    private void handleSettings(){

        // toggle the settings panel
        if(isSettingsOpen)    {
            isSettingsOpen = false;
            ibSettings.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_profile_menu));
            CustomAnimationUtils.fadeOut(rlSettings, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlSettings.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            isSettingsOpen = true;
            ibSettings.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_profile_menu_active));
            CustomAnimationUtils.fadeIn(rlSettings, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    rlSettings.setVisibility(View.VISIBLE);
                }
            });
        }


    }

    /**
     * Fills stars at indices 0 to rating-1 with the selected drawable and marks them selected. For
     * rating 3, star1 to star3 change and star4 and star5 stay as they were. A rating of 0 or less
     * changes nothing, and a rating above 5 makes get throw. Nothing is ever cleared, which fits
     * because each star tap is followed by closeDialog.
     */
    public void setRating(int rating) {
        for (int iterator = 0; iterator < rating; iterator++) {
            list.get(iterator).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_rate_call_a));
            list.get(iterator).setSelected(true);
        }
    }

    /**
     * Follows one of three paths. A chat id above zero reloads that chat from the local database
     * and opens it. Otherwise, a zipt user gets a conversation created on the server, with a
     * member list holding only this user, behind a loading dialog. A non-zipt contact gets a local
     * chat built from the first number, the name and the photo path. On the last two paths the new
     * chat id is saved on the user, so later taps take the first path.
     */
    private void startChat() {
        if (user.getChatId() > 0) {
            Chat chat = ChatSpice.getChatById(user.getChatId());
            // The chat is used without a null check, so getChatById must find a chat for the
            // stored id.
            ChatActivity.startActivity(getContext(), chat, (chat.getType() != 3), "");
        } else {
            if (user.isZipt()) {
                // Created on the child fragment manager and dismissed in both request callbacks.
                final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, "", "", getChildFragmentManager());
                List<Users> members = new ArrayList<>();
                members.add(user);
                ConversationApi.CreateConversation createConversation = new ConversationApi.CreateConversation("", members);
                // The dialog closes 500 ms after the tap, often before the answer, so the chat
                // opens from the activity.
                final Context context = getContext();
                ((BaseActivity) getActivity()).getSpiceManager().execute(createConversation, new CustomSpiceListener<Chat>(getActivity()) {

                    @Override
                    public void onRequestSuccess(Chat chat) {
                        super.onRequestSuccess(chat);
                        loadingDialog.dismiss();
                        try {
                            // A failing update, or a null chat throwing inside getId, is caught
                            // and printed; the null check after it then skips opening the chat.
                            user.setChatId(chat.getId());
                            user.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat != null)
                            ChatActivity.startActivity(context, chat, true, "");
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        // On failure only the loading dialog closes; no chat opens and the user
                        // keeps its old chat id.
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // Reads the first entry of getNumbers, so a non-zipt contact must have at least
                // one number.
                ChatHelper value = new ChatHelper(((Numbers) user.getNumbers().get(0)).getNumber(), user.getName(), new AvatarModel(user.getUserPhotoFilePath()));
                try {
                    // Written to the local database with no server call; a DBWritingException is
                    // printed and no chat opens.
                    Chat chat = ChatSpice.setChatToDb(value);
                    try {
                        user.setChatId(chat.getId());
                        user.update();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    if (chat != null)
                        ChatActivity.startActivity(getContext(), chat, false, "");
                } catch (DBWritingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The Handler attaches to the calling thread's looper, which is the main thread when
     * closeDialog is called from onClick, and dismiss runs 500 ms later.
     */
    private void closeDialog(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable () {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }
    /**
     * Kept as a field so the same instance can be passed to unregisterReceiver. The camera
     * broadcast goes straight to startVideoCallWithPermission, which opens the call and dismisses.
     */
    BroadcastReceiver cameraPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startVideoCallWithPermission();
        }
    };

    /**
     * The audio broadcast goes through startAudioCallWithPermission, so the connectivity check and
     * the zipt choice still apply after the permission is granted.
     */
    BroadcastReceiver audioPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startAudioCallWithPermission();
        }
    };
    /**
     * Unregisters before super.dismiss. LocalBroadcastManager does nothing for a receiver it no
     * longer holds, so repeating the unregister in onDestroyView after a dismiss has no effect.
     */
    @Override
    public void dismiss() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraPermissionReceiver);
        super.dismiss();
    }

    /**
     * Covers endings that bypass the overridden dismiss, such as a cancelled dialog or a fragment
     * torn down together with its activity.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraPermissionReceiver);
        super.onDestroyView();
    }

    /**
     * On Android M and later, collects whichever of CAMERA and RECORD_AUDIO are denied (-1 is
     * PackageManager.PERMISSION_DENIED). If the camera rationale should be shown, an explanation
     * dialog comes first and its OK button requests the list with code 8877. If anything else is
     * missing, the request goes out directly. The call starts here only when both permissions are
     * granted; after a request it can start only from the camera broadcast. Below M, permissions
     * are granted at install, so the call starts at once.
     */
    private void startVideoCall(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionsList = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CAMERA) == -1) {
                    permissionsList.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == -1) {
                    permissionsList.add(Manifest.permission.RECORD_AUDIO);
                }
                // The rationale flag comes from the fragment's own
                // shouldShowRequestPermissionRationale. Cancel closes the explanation without
                // requesting anything, so no call starts.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(getBaseActivity())
                            .setMessage(getString(R.string.camera_disabled))
                            .setPositiveButton(getString(R.string.keyOkSmall), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 8877);
                                }
                            })
                            .setNegativeButton(getString(R.string.keyCancel), null)
                            .create()
                            .show();
                } else if (!permissionsList.isEmpty()) {
                    ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 8877);
                } else {
                    startVideoCallWithPermission();
                }
            } else {
                startVideoCallWithPermission();
            }
    }

    /**
     * Casts the context to BaseActivity to reach its spice manager, so the host activity must be a
     * BaseActivity. The dialog is dismissed right after the hand-off to CallActivity.
     */
    private void startVideoCallWithPermission() {
        CallActivity.startActivity(user, selectedNumber, 0, CallActivity.CallMode.IN_CALL_VIDEO, ((BaseActivity) getContext()).getSpiceManager(), getContext());
        dismiss();
    }

    /**
     * Follows the same pattern for voice, with RECORD_AUDIO only, request code 7788 and no
     * rationale dialog. The list is local, so the field used by startVideoCall is left as it was.
     */
    private void startVoiceCall()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == -1) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (!permissionsList.isEmpty()) {
                ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 7788);
            } else {
                startAudioCallWithPermission();
            }
        } else {
            startAudioCallWithPermission();
        }
    }

    /**
     * Reached both from startVoiceCall and from the audio broadcast. When offline, it shows the
     * notice and keeps this dialog open. A zipt user must choose between two call kinds in a
     * two-button dialog, while any other contact is called straight away. Every started call
     * dismisses this dialog.
     */
    private void startAudioCallWithPermission() {
        if(!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
            dialog.setButtonRightText(getResources().getString(R.string.keyOk));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), ErrorDialog.TAG);
        } else {
            if(user.isZipt()) {
                final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                        getContext().getString(R.string.keyChoose),
                        getContext().getString(R.string.string1));
                errorDialog.setIsCancelable(true);
                errorDialog.setButtonLeftText(getString(R.string.keyZiptOut));
                errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                    @Override
                    public void onLeftBtnClick() {
                        // The left button stores 0 and the right stores 1 on the shared user
                        // object before starting the same IN_CALL_VOICE call, so the choice
                        // travels to CallActivity on user.
                        user.setZiptType(0);
                        CallActivity.startActivity(user, selectedNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) getContext()).getSpiceManager(), getContext());
                        errorDialog.dismiss();
                        CallLogDialog.this.dismiss();
                    }
                });
                errorDialog.setButtonRightText(getString(R.string.zipt_free));
                errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                    @Override
                    public void onRightBtnClick() {
                        user.setZiptType(1);
                        CallActivity.startActivity(user, selectedNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) getContext()).getSpiceManager(), getContext());
                        // Closes the chooser first and then this dialog, so both are gone once the
                        // call activity is on screen.
                        errorDialog.dismiss();
                        CallLogDialog.this.dismiss();
                    }
                });
                errorDialog.setIsCancelable(true);
                errorDialog.show(getFragmentManager(), ErrorDialog.TAG);
            }
            else{
                // A non-zipt contact skips the chooser and keeps whatever zipt type it already
                // has.
                CallActivity.startActivity(user, selectedNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) getContext()).getSpiceManager(), getContext());
                dismiss();
            }
        }
    }
}
