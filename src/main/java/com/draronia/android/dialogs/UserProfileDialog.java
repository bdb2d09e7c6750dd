/*
 * Shows a contact's profile in a swipe-dismissable dialog fragment from which the user can call,
 * message, invite or favourite that contact. The static getInstance methods store a Users record
 * and a ProfileMode, then show the dialog. onCreate fills the numbers adapter, and onCreateView
 * binds the views, styles them by mode and by isZipt(), loads the avatar and registers two local
 * broadcast receivers. Each selected number starts a rate lookup for non-Zipt users, whose result
 * fills the offline rate line. Call buttons pass an internet check, a self-call check and runtime
 * permission checks before CallActivity starts; dismiss() and onDestroyView() unregister the
 * receivers.
 */
package com.draronia.android.dialogs;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.CallActivity;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.ProfileNumbersAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Rate;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.AvatarModel;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.networking.api.RatesApi;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.SwipeableLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Besides the click and touch listeners, the class serves as the numbers adapter's callback, the
 * swipe layout's close listener and the invite dialog's close callback, so several other
 * components can dismiss or drive it.
 */
public class UserProfileDialog extends BaseDialog implements
		android.view.View.OnClickListener,
		android.view.View.OnTouchListener,
		ProfileNumbersAdapter.OnAdapterCallClicked,
        SwipeableLayout.OnLayoutCloseListener,
        ProfileNumbersAdapter.OnNumberClick,
        InviteMoreDialog.OnCloseDialog {

	/**
	 * The fragment tag used whenever either getInstance method shows the dialog.
	 */
	public static final String TAG = "UserProfileDialogTag";

	/**
	 * Defaults to ONLINE when no mode is set. onCreateView uses it to choose between setOnline and
	 * setOffline, and setUserAvatar uses it to pick the placeholder avatar.
	 */
	ProfileMode currentProfileMode = ProfileMode.ONLINE;
    /**
     * Must be set through setUser before the fragment is created. It lives only in this field and
     * not in the fragment arguments, so a fragment rebuilt by the system starts with null here and
     * dismisses itself in onCreate.
     */
    Users user;

	ImageButton ibFavorite;
    ImageView ivAvatar;
    RelativeLayout rlLetterLayout;
    TextView tvInitials;
    TextView tvUserName;
    PhoneNumberUtil phoneUtil;

    TextView tvOnlineContactDescription;
    Button ibStartVideoCall;
    ImageButton ibStartVoiceCall;
    Button ibStartMessaging;
    ImageView ivBlureProfileImage;
    View vTransparentOverlay;

    TextView tvOfflineContactDescription;
    TextView tvOfflineRates;
    Button ibStartSms;
    Button ibInvite;

    ImageButton ibSettings;
    Button btnInvite;
    Button btnShare;
    Button btnFavorites;
    Button btnNotifications;
    Button btnBlock;
    RecyclerView rvPhoneNumbers;
    RelativeLayout rlSettings;

    View vInviteLine;
    View vShareLine;
    View vFavoritesLine;
    View vNotificationsLine;
    View vBlockLine;

    TextView tvInvite;
    TextView tvShare;
    TextView tvFavorites;
    TextView tvNotifications;
    TextView tvBlock;

    ImageButton ibClose;
    RelativeLayout rlTopLayout;
    TextView tvUserStatus;
    SwipeableLayout slSwipe;
    LinearLayout llOfflineDescriptionLayout;
    ImageView ivContactPattern;

	/**
	 * isSettingsOpen is flipped by handleSettings. isFromWebInit is set once initRatesWeb runs.
	 * isMyprofile becomes true in onCreateView when the selected number matches the signed-in
	 * user's number, and while it is true the call and messaging buttons only show a warning.
	 */
	boolean isSettingsOpen = false, isFromWebInit = false, isMyprofile = false;

    ProfileNumbersAdapter adapter;

    /**
     * Holds the last rate shown in tvOfflineRates; clearRates resets it to null.
     */
    Rate finalRate;
    String sCountryCode;
    /**
     * Holds the selected number with every non-digit removed. checkPhoneNumber sets it and
     * clearRates resets it.
     */
    String selectedPhoneNumber;

	/**
	 * Shows the dialog straight away for an already loaded Users record. Unlike the overload
	 * below, it performs no lookup and returns nothing.
	 */
	public static void getInstance(ProfileMode profileMode,
			Users user, FragmentManager fm) {
		UserProfileDialog dialog = new UserProfileDialog();
		dialog.setCurrentProfileMode(profileMode);
        dialog.setUser(user);
        dialog.show(fm, TAG);
	}

    /**
     * Resolves the chat member to a stored Users record through its phone number id and shows the
     * dialog only when one is found. It returns false when the member is null, the id is empty or
     * no stored user matches, so the caller can fall back.
     */
    public static boolean getInstance(ProfileMode profileMode, ChatMemberUser user, FragmentManager fm) {
        boolean canOpen = false;
        if (user != null && !TextUtils.isEmpty(user.getPhoneNumberId())) {
            Users storedUser = UsersSpice.getUserByChatPhoneNumber(user.getPhoneNumberId());
            if (storedUser != null) {
                canOpen = true;
                UserProfileDialog dialog = new UserProfileDialog();
                dialog.setCurrentProfileMode(profileMode);
                dialog.setUser(storedUser);
                dialog.show(fm, TAG);
            }
        }
        return canOpen;
    }

    public void setUser(Users mUser) {
        this.user = mUser;
    }

    public void setCurrentProfileMode(ProfileMode currentProfileMode) {
		this.currentProfileMode = currentProfileMode;
	}

	/**
	 * Sets the dialog theme and prepares the adapter before onCreateView runs, because
	 * onCreateView sizes the number list from the adapter's item count.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);

        // If no user was set, dismissal is requested here. onCreateView also guards against a null
        // user before it builds the avatar.
        if (user == null) {
            dismiss();
        }

        // The dialog passes itself both as the call-click callback and as the number-click
        // listener, so a tap on a number comes back through onNumberClick.
        adapter = new ProfileNumbersAdapter(getActivity(), this);
        adapter.setPhoneNumberClickedListener(this);

        if (user != null) {
            // A user without numbers gets an empty list instead of null, so the adapter always
            // holds a list.
            adapter.setData(user.getNumbers() != null ? user.getNumbers()
                    : new ArrayList<>());
        } else {
            dismiss();
        }

        // Obtains the libphonenumber singleton.
        phoneUtil = PhoneNumberUtil.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Records a screen view for analytics under the name "Contact Profile".
        Tools.trackScreen("Contact Profile");
		View view = inflater.inflate(R.layout.dialog_user_profile, container);
        slSwipe = (SwipeableLayout)view.findViewById(R.id.swipe_layout);
        // A completed swipe on this layout calls OnLayoutClosed, which dismisses the dialog.
        slSwipe.setOnLayoutCloseListener(this);

        tvOfflineRates = (TextView)view.findViewById(R.id.contact_description_not_free_rate);
        rlTopLayout = (RelativeLayout)view.findViewById(R.id.top_profile_layout);
        ivBlureProfileImage = (ImageView)view.findViewById(R.id.blured_profile_image);
        vTransparentOverlay = view.findViewById(R.id.transparent_overlay_profile);
        ivContactPattern = (ImageView)view.findViewById(R.id.img_contact_pattern);
        ivAvatar = (ImageView)view.findViewById(R.id.avatar);
        rlLetterLayout = (RelativeLayout)view.findViewById(R.id.letter_layout);
        tvInitials = (TextView)view.findViewById(R.id.user_initials);
        tvUserStatus = (TextView)view.findViewById(R.id.tv_user_status);

        ibClose = (ImageButton)view.findViewById(R.id.exit_profile_button);
        ibClose.setOnClickListener(this);
		ibSettings = (ImageButton) view.findViewById(R.id.settings_button);
        // The settings button stays INVISIBLE: it keeps its place in the layout but cannot be
        // tapped. Without it the settings panel cannot be opened from this dialog.
        ibSettings.setVisibility(View.INVISIBLE);
		ibSettings.setOnClickListener(this);
		ibFavorite = (ImageButton) view.findViewById(R.id.favorite_button);
		ibFavorite.setOnClickListener(this);
        tvUserName = (TextView)view.findViewById(R.id.user_name);

        if(user != null) {
            tvUserName.setText(user.getName());
        }

		rvPhoneNumbers = (RecyclerView) view
				.findViewById(R.id.recycler_view_phone_numbers);

		rvPhoneNumbers.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvPhoneNumbers.setAdapter(adapter);

        // The list height is capped at three rows of item_profile_number_height. One number gives
        // h, two give 2h, and five give 3h, so in that case the RecyclerView scrolls to show the
        // other two.
        if (adapter.getItemCount() > 0) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rvPhoneNumbers.getLayoutParams();
            if (adapter.getItemCount() == 1) {
                param.height =  getActivity().getResources().getDimensionPixelSize(R.dimen.item_profile_number_height);
            } else if(adapter.getItemCount() == 2) {
                param.height =  getActivity().getResources().getDimensionPixelSize(R.dimen.item_profile_number_height) * 2;
            } else {
                param.height =  getActivity().getResources().getDimensionPixelSize(R.dimen.item_profile_number_height) * 3;
            }
            rvPhoneNumbers.setLayoutParams(param);

            // Runs the rate lookup for the number that is selected when the dialog opens, so the
            // offline rate line can fill in without a tap.
            checkPhoneNumber(adapter.getSelectedNumber());

        } else {
            // With no numbers the list collapses to height 0 instead of keeping the layout's
            // default height.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rvPhoneNumbers.getLayoutParams();
            param.height = 0;
            rvPhoneNumbers.setLayoutParams(param);
        }

        tvOnlineContactDescription = (TextView)view.findViewById(R.id.contact_description);
        llOfflineDescriptionLayout = (LinearLayout)view.findViewById(R.id.not_free_contact_description_layout);
        tvOfflineContactDescription = (TextView)view.findViewById(R.id.contact_description_not_free);

        ibStartVideoCall = (Button)view.findViewById(R.id.start_video_call);
        ibStartVideoCall.setOnClickListener(this);
        ibStartVoiceCall = (ImageButton)view.findViewById(R.id.start_voice_call);
        ibStartVoiceCall.setOnClickListener(this);
        ibStartMessaging = (Button)view.findViewById(R.id.start_messaging);
        ibStartMessaging.setOnClickListener(this);
        ibInvite = (Button)view.findViewById(R.id.invite_to_zipt);
        ibInvite.setOnClickListener(this);
        ibStartSms = (Button)view.findViewById(R.id.start_messaging_sms);
        ibStartSms.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);

        // Any exception thrown by setOnline or setOffline is caught and dropped. The views keep
        // whatever styling was applied before the throw, and building the view continues.
        try {
            if (currentProfileMode == UserProfileDialog.ProfileMode.ONLINE) {
                setOnline();
            } else {
                setOffline();
            }
        } catch (Exception ex) {
        }

        // Loads the avatar, but only when a user is present. Without a user the dialog dismisses
        // and returns the view at once, so none of the settings buttons are bound.
        if(user != null) {
            setUserAvatar();
        } else {
            dismiss();
            return view;
        }

        rlSettings = (RelativeLayout)view.findViewById(R.id.rl_settings_layout);

        tvInvite = (TextView)view.findViewById(R.id.txt_invite);
        btnInvite = (Button)view.findViewById(R.id.btn_invite);
        btnInvite.setOnTouchListener(this);
        vInviteLine = view.findViewById(R.id.invite_bottom_line);

        tvShare = (TextView)view.findViewById(R.id.txt_share);
        btnShare = (Button)view.findViewById(R.id.btn_share);
        btnShare.setOnTouchListener(this);
        vShareLine = view.findViewById(R.id.share_bottom_line);

        tvFavorites = (TextView)view.findViewById(R.id.txt_favorites);
        btnFavorites = (Button)view.findViewById(R.id.btn_favorites);
        btnFavorites.setOnTouchListener(this);
        vFavoritesLine = view.findViewById(R.id.favorites_bottom_line);

        tvNotifications = (TextView)view.findViewById(R.id.txt_notifications);
        btnNotifications = (Button)view.findViewById(R.id.btn_notifications);
        btnNotifications.setOnTouchListener(this);
        vNotificationsLine = view.findViewById(R.id.notifications_bottom_line);

        tvBlock = (TextView)view.findViewById(R.id.txt_block);
        btnBlock = (Button)view.findViewById(R.id.btn_block);
        btnBlock.setOnTouchListener(this);
        vBlockLine = view.findViewById(R.id.block_bottom_line);


        // For non-Zipt users this overrides part of the mode styling, even in ONLINE mode: the
        // invite button shows, video calling and the online description are hidden, and the
        // alternate pattern image is used.
        if(!user.isZipt()) {
            ibInvite.setVisibility(View.VISIBLE);
            ibStartVideoCall.setVisibility(View.GONE);
            tvOnlineContactDescription.setVisibility(View.GONE);
            ivContactPattern.setImageDrawable(getResources().getDrawable(R.drawable.img_pattern_contact_lightbox_zipt_out));
        }  else {
            ivContactPattern.setImageDrawable(getResources().getDrawable(R.drawable.img_pattern_contact_lightbox_zipt));
        }

        // Sets the window animation style for this dialog window.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation1;

        // Compares the selected number and the signed-in user's number as exact strings. For
        // example, "+1 555 0100" and "+15550100" count as different, so isMyprofile stays false.
        if (adapter.getSelectedNumber() != null && adapter.getSelectedNumber().equals(GlobalMe.getMe().getMyPhoneNumber())) {
            isMyprofile = true;
        }


        // Starts the favourite button in the selected state when the user is already a favourite,
        // so the first tap in onClick un-favours them.
        if(user.isFavored()) {
            ibFavorite.setImageResource(R.drawable.ic_contact_addtofav_added);
            ibFavorite.setSelected(true);
        }

        Tools.hideKeyboard(getContext());

		// Both receivers are unregistered in onDestroyView. A local broadcast with either action
		// starts the matching call directly, skipping the permission check in
		// startVideoCall/startVoiceCall.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioPermissionReceiver, new IntentFilter("AudioPermissionBroadcast"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(cameraPermissionReceiver, new IntentFilter("CameraPermissionBroadcast"));

		return view;
	}

    /**
     * Colours the initials circle from the user's hex colour, or falls back to the app colour. A
     * malformed hex string makes Color.parseColor throw an IllegalArgumentException. A photo then
     * loads on top of the circle when one exists.
     */
    private void setUserAvatar() {
        GradientDrawable bgShape = (GradientDrawable) rlLetterLayout.getBackground();

        if (user != null && !TextUtils.isEmpty(user.getColorHex())) {
            bgShape.setColor(Color.parseColor(user.getColorHex()));
        } else {
            bgShape.setColor(ContextCompat.getColor(getContext(), R.color.zipt));
        }
        rlLetterLayout.setBackgroundDrawable(bgShape);

        // The initials are set even when the circle is hidden below; the check that follows
        // decides whether they are visible.
        tvInitials.setText(Tools.getInitials(user.getName()));

        // A name that is empty or contains '+', such as a name stored as "+123", gets no initials
        // circle. A mode-specific placeholder image is shown instead.
        if (TextUtils.isEmpty(user.getName()) || user.getName().contains("+")) {
            rlLetterLayout.setVisibility(View.INVISIBLE);

            if (currentProfileMode == UserProfileDialog.ProfileMode.ONLINE) {
                ivAvatar.setImageResource(R.drawable.img_zipt_call_noimage_avatar);
            } else {
                ivAvatar.setImageResource(R.drawable.img_zipt_out_call_noimage_avatar);
            }

        }

        // A web photo URL takes priority over a local photo. The image loads into both the blurred
        // background and the avatar view.
        if (!TextUtils.isEmpty(user.getWebPhotoUrl())) {

            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivBlureProfileImage);
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivAvatar,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        // The initials circle is hidden only once the image has loaded. A failed
                        // or cancelled load leaves the initials visible.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            rlLetterLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        } else if (!TextUtils.isEmpty(user.getUserPhotoRawPath())) {
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivBlureProfileImage);
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    /**
     * Applies the online styling: rounded top backgrounds, video and messaging buttons, the online
     * call icon, and a status line built as name plus the "is online" string.
     */
    private void setOnline() {
        rlTopLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_1));
        vTransparentOverlay.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_2));
        tvOnlineContactDescription.setVisibility(View.VISIBLE);
        llOfflineDescriptionLayout.setVisibility(View.GONE);
        ibStartVideoCall.setVisibility(View.VISIBLE);
        ibStartVoiceCall.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_call_dial_zipt));
        ibStartMessaging.setVisibility(View.VISIBLE);
        tvUserStatus.setText(String.format("%s %s", user.getName(), getActivity().getString(R.string.keyisonline)));
        // The "%s%s%s" format joins the three parts with no separator, so any spacing has to come
        // from the two string resources.
        tvOnlineContactDescription.setText(String.format("%s%s%s", getActivity().getString(R.string
                        .contact),
                user.getName(), getActivity().getString(R.string.with_zipt_for_free)));
    }

    /**
     * Applies the offline styling: alternate rounded backgrounds, the offline description block,
     * and invite and SMS buttons. The status line reads name plus the "is offline" string.
     */
    private void setOffline() {
        rlTopLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_1_blue));
        vTransparentOverlay.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_profile_top_2_blue));
        tvOnlineContactDescription.setVisibility(View.GONE);
        llOfflineDescriptionLayout.setVisibility(View.VISIBLE);
        ibInvite.setVisibility(View.VISIBLE);
        ibStartVoiceCall.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_call_dial_ziptout));
        ibStartSms.setVisibility(View.VISIBLE);
        tvUserStatus.setText(String.format("%s %s", user.getName(), getActivity().getString(R.string.keyisoffline)));
        tvOfflineContactDescription.setText(String.format("%s%s%s", getActivity().getString(R.string
                        .contact),
                user.getName(), getActivity().getString(R.string.with_ziptout)));
    }

	/**
	 * The adapter's call-click callback deliberately does nothing; number selection arrives
	 * through onNumberClick instead.
	 */
	@Override
	public void phoneNumberClicked() {

	}

    @Override
    public void onNumberClick(String number) {
        checkPhoneNumber(number);
    }

    /**
     * Acts only for a non-empty number and a non-Zipt user. For example, "+1 (555) 010-0000" is
     * stored as "15550100000", while the original text, formatting included, is what goes to the
     * rate request.
     */
    private void checkPhoneNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            if (!user.isZipt()) {
                String unFormatedNumber = number.replaceAll("\\D+", "");
                selectedPhoneNumber = unFormatedNumber;
                initRatesWeb(number);
            }
        }
    }

    /**
     * Sends the rate request through the hosting activity's spice manager, which requires the
     * activity to be a BaseActivity. A null result on success is ignored, and failures are left to
     * CustomSpiceListener.
     */
    private void initRatesWeb(String e164Number) {
        isFromWebInit = true;

        RatesApi.GetSpecificRate getRate = new RatesApi.GetSpecificRate(e164Number, false);
        ((BaseActivity)getActivity()).getSpiceManager().execute(getRate,
                new CustomSpiceListener<Rate>(getActivity(), false) {
                    @Override
                    public void onRequestSuccess(Rate rate) {
                        super.onRequestSuccess(rate);
                        if (rate != null) {
                            setRateToView(rate);
                        }
                    }
                }
        );
    }

    /**
     * Shows the rate as destination, "+" code, and price per minute in cents. For example, an rpi
     * of "0.015" with code "44" becomes "X, +44, 1.50 cents/min". The default locale sets the
     * decimal separator, and a non-numeric rpi makes Float.parseFloat throw NumberFormatException.
     */
    private void setRateToView(Rate rate) {
        finalRate = rate;

        if (finalRate != null) {
            String finalString = String.format(Locale.getDefault(), "%s, +%s, %.2f cents/min",
                    finalRate.getDestination(), finalRate.getCode(),
                    Float.parseFloat(finalRate.getRpi()) * 100); // cent rate per minute
            tvOfflineRates.setText(finalString);
        } else {
            clearRates();
        }
    }

    /**
     * Resets every piece of rate state and empties the rate text.
     */
    private void clearRates() {
        finalRate = null;
        sCountryCode = "";
        selectedPhoneNumber = "";
        tvOfflineRates.setText("");
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.avatar:
                // Opens the full-size image viewer only when there is a web photo URL. A
                // local-only photo does nothing on tap.
                if (!TextUtils.isEmpty(user.getWebPhotoUrl())) {
                    ImageDialog imageDialog = ImageDialog.getInstance(null, user.getWebPhotoUrl());
                    imageDialog.show(getChildFragmentManager(), "ImageDialog");
                }
                break;
            case R.id.exit_profile_button:
                Tools.hideKeyboard(getContext());
                dismiss();
                break;
			case R.id.settings_button:
                handleSettings();
				break;
			case R.id.start_video_call:

                // The internet status is read from a shared-preferences flag instead of being
                // probed. When the flag is false, a one-button notice appears and no call starts.
                if (!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else if (!isMyprofile) {
                    startVideoCall();
                } else {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.keyWarning), getResources().getString(R.string.you_cant_call_yourself));
                    dialog.show(getFragmentManager(), ErrorDialog.TAG);
                    dialog.setButtonRightText(getResources().getString(R.string.action_close));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                }



				break;
			case R.id.start_voice_call:


                if (!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else if (!isMyprofile) {
                    startVoiceCall();
                } else {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.keyWarning), getResources().getString(R.string.you_cant_call_yourself));
                    dialog.show(getFragmentManager(), ErrorDialog.TAG);
                    dialog.setButtonRightText(getResources().getString(R.string.action_close));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                }



				break;

			// Both messaging buttons share one path. It opens an existing chat when the user has
			// one; otherwise it creates a server conversation for Zipt users or a local chat for
			// everyone else.
			case R.id.start_messaging:
			case R.id.start_messaging_sms:
                if (!isMyprofile) {
                    // A chat id above 0 means a chat already exists. Type 3 passes false as
                    // cantOpenContact, and every other type passes true.
                    if (user.getChatId() > 0) {
                        Chat chat = ChatSpice.getChatById(user.getChatId());
                        Boolean cantOpenContact;
                        if (chat.getType() == 3) {
                            cantOpenContact = false;
                        } else cantOpenContact = true;
                        ChatActivity.startActivity(getContext(), chat, cantOpenContact, "");
                        // When this dialog sits on top of a ChatActivity, that activity is
                        // finished so the new chat replaces it instead of stacking over it.
                        if (getActivity() instanceof ChatActivity) {
                            getActivity().finish();
                        }
                        dismiss();
                    } else {
                        if (user.isZipt()) {
                            // A loading dialog covers the asynchronous create request and is
                            // dismissed on both success and failure.
                            final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, "", "", getChildFragmentManager());

                            List<Users> members = new ArrayList<>();
                            members.add(user);
                            ConversationApi.CreateConversation createConversation = new ConversationApi.CreateConversation("", members);
                            ((BaseActivity)getActivity()).getSpiceManager().execute(createConversation, new CustomSpiceListener<Chat>(getActivity()) {
                                @Override
                                public void onRequestSuccess(Chat chat) {
                                    super.onRequestSuccess(chat);
                                    loadingDialog.dismiss();

                                    // The new chat id is saved on the user so the next tap takes
                                    // the existing-chat branch. If the save fails, the exception
                                    // is printed and the chat still opens.
                                    try {
                                        user.setChatId(chat.getId());
                                        user.update();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (chat != null) {
                                        ChatActivity.startActivity(getContext(), chat, true, "");
                                        if (getActivity() instanceof ChatActivity) {
                                            getActivity().finish();
                                        }
                                        dismiss();
                                    }
                                }

                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    super.onRequestFailure(spiceException);
                                    loadingDialog.dismiss();
                                }
                            });
                        } else {
                            // A non-Zipt chat is stored locally for the user's first mobile
                            // number. Without a mobile number nothing happens. A
                            // DBWritingException is printed and no chat opens.
                            String mobile = Tools.getFirstMobile(user, getBaseActivity());
                            if (!TextUtils.isEmpty(mobile)) {
                                ChatHelper crtConversation = new ChatHelper(mobile, user.getName(), new AvatarModel(user.getUserPhotoFilePath()));
                                try {
                                    Chat chat = ChatSpice.setChatToDb(crtConversation);
                                    try {
                                        user.setChatId(chat.getId());
                                        user.update();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (chat != null) {
                                        ChatActivity.startActivity(getContext(), chat, false, "");
                                        if (getActivity() instanceof ChatActivity) {
                                            getActivity().finish();
                                        }
                                        dismiss();
                                    }
                                } catch (DBWritingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // Messaging yourself shows a warning, just as calling yourself does.
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.keyWarning), getResources().getString(R.string.keyYoucantcallyourself));
                    dialog.show(getFragmentManager(), ErrorDialog.TAG);
                    dialog.setButtonRightText(getResources().getString(R.string.action_close));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                }
				break;

			case R.id.favorite_button:
                // The button's selected state is the toggle. The "ActionChangeFavorites" broadcast
                // goes out once the database update is done.
                v.setSelected(!v.isSelected());

                // The intent and broadcast manager are captured before the asynchronous database
                // update, so the callback can send the broadcast after this method has returned.
                final Intent inBroadcast = new Intent();
                inBroadcast.setAction("ActionChangeFavorites");
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
                FlowDBHandle.OnUserFavored onFavored = new FlowDBHandle.OnUserFavored() {
                    @Override
                    public void onUserFavored(Users userOut) {
                        broadcastManager.sendBroadcast(inBroadcast);
                    }
                };

                // After the toggle, a selected button means the user is being added to favourites;
                // unselected means removed. The icon changes at once, without waiting for the
                // database.
                if(v.isSelected()) {
                    ibFavorite.setImageResource(R.drawable.ic_contact_addtofav_added);
                    FlowDBHandle.getInstance().setFavoredUser(user, true, onFavored, ((BaseActivity)getActivity()).getSpiceOfflineManager(), getActivity());
                } else {
                    ibFavorite.setImageResource(R.drawable.ic_contact_addtofav);
                    FlowDBHandle.getInstance().setFavoredUser(user, false, onFavored, ((BaseActivity)getActivity()).getSpiceOfflineManager(), getActivity());
                }
				break;

            // The dialog passes itself as the invite dialog's close callback, so closing the
            // invite dialog also closes the profile through closeDialog.
            case R.id.invite_to_zipt:
                Tools.trackScreen("Contact Profile - Invite");
                InviteMoreDialog dialogMore = new InviteMoreDialog();
                dialogMore.InviteMoreDialog(true, user.getName(), this);
                dialogMore.show(getFragmentManager(), getResources().getString(R.string.invite_more_dialog));
                Tools.hideKeyboard(getContext());
                break;


			default:
				break;
		}
	}

	/**
	 * Handles only the press highlight of the five settings buttons. Returning true consumes their
	 * touch events. ACTION_DOWN highlights a button and ACTION_UP restores it; other actions such
	 * as MOVE leave its look unchanged.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isReturn = false;
		switch (v.getId()) {
            case R.id.btn_invite:
                isReturn = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSettingsBtnActive(tvInvite, vInviteLine);
                }else{
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSettingsBtnInactive(tvInvite, vInviteLine);
                    }
                }
                break;
            case R.id.btn_share:
                isReturn = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSettingsBtnActive(tvShare, vShareLine);
                }else{
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSettingsBtnInactive(tvShare, vShareLine);
                    }
                }
                break;
            case R.id.btn_favorites:
                isReturn = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSettingsBtnActive(tvFavorites, vFavoritesLine);
                }else{
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSettingsBtnInactive(tvFavorites, vFavoritesLine);
                    }
                }
                break;
            case R.id.btn_notifications:
                isReturn = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSettingsBtnActive(tvNotifications, vNotificationsLine);
                }else{
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSettingsBtnInactive(tvNotifications, vNotificationsLine);
                    }
                }
                break;
            case R.id.btn_block:
                isReturn = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSettingsBtnActive(tvBlock, vBlockLine);
                }else{
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSettingsBtnInactive(tvBlock, vBlockLine);
                    }
                }
                break;
        }

        return isReturn;
	}

    /**
     * Called by the swipe layout once a swipe completes.
     */
    @Override
    public void OnLayoutClosed() {
        dismiss();
    }

    /**
     * Shows the pressed state: app-colour text and the app-colour gradient line.
     */
    private void setSettingsBtnActive(TextView txt, View line) {
        txt.setTextColor(getActivity().getResources().getColor(R.color.zipt));
        line.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
    }

    /**
     * Restores the idle state: gray text and the plain gradient line.
     */
    private void setSettingsBtnInactive(TextView txt, View line) {
        txt.setTextColor(getActivity().getResources().getColor(R.color.gray));
        line.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.sidebar_gradient_line));
    }

    /**
     * The open flag flips at once, while the panel takes 500 ms to fade. Visibility changes at the
     * start of the fade-in and the end of the fade-out, so the panel stays visible throughout both
     * animations.
     */
    private void handleSettings() {
        if(isSettingsOpen) {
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
     * Dismisses the underlying Dialog instead of calling this class's dismiss override, so the
     * receivers are not unregistered here; that is left to onDestroyView.
     */
    @Override
    public void closeDialog() {
        if (getDialog() != null) {
            if (getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }


    }

    public enum ProfileMode {
		ONLINE, OFFLINE
	}

    /**
     * Created along with the fragment and registered in onCreateView. On receipt it goes straight
     * to the video-call step that follows the permission check.
     */
    BroadcastReceiver cameraPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startVideoCallWithPermission();
        }
    };


    /**
     * The audio counterpart of the camera receiver: on receipt it goes straight to the voice-call
     * step that follows the permission check.
     */
    BroadcastReceiver audioPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startAudioCallWithPermission();
        }
    };

    /**
     * Unregisters both receivers before dismissing. onDestroyView unregisters them again, so both
     * paths can run for one dialog.
     */
    @Override
    public void dismiss() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraPermissionReceiver);
        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraPermissionReceiver);
        super.onDestroyView();
    }

    /**
     * Kept as a field so the rationale dialog's OK listener can read the list after startVideoCall
     * has returned.
     */
    List<String> permissionsList;

    /**
     * On Android M and later it collects the missing camera and audio permissions. A camera
     * rationale dialog runs first when the system asks for one; otherwise the missing permissions
     * are requested under request code 8877, or the call starts when none are missing. The result
     * goes to the hosting activity, because that activity is passed to requestPermissions.
     */
    private void startVideoCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CAMERA) == -1) {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == -1) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(getBaseActivity()).setMessage(getString(R.string.camera_disabled))
                        .setPositiveButton(getString(R.string.keyOkSmall), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 8877);
                            }
                        })
                        .setNegativeButton(getString(R.string.keyCancel), null)
                        .create()
                        .show();

            } else if (!permissionsList.isEmpty()) {
                //Just request permissions
                ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 8877);
            } else {
                startVideoCallWithPermission();
            }
        } else {
            startVideoCallWithPermission();
        }
    }

    /**
     * Repeats the internet check, because the permission receiver reaches this method without
     * going through onClick. The call starts only while the fragment is still attached.
     */
    private void startVideoCallWithPermission() {
        if (!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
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
            if (getActivity() != null) {
                // The video call is started for the number currently selected in the adapter.
                CallActivity.startActivity(user, adapter.getSelectedNumber(), 0L, CallActivity
                                .CallMode.IN_CALL_VIDEO, ((BaseActivity)getContext()).getSpiceManager(), getContext());
                dismiss();
            }
        }
    }

    /**
     * Needs only the record-audio permission. A missing one is requested under request code 7788
     * with no rationale dialog; otherwise the call starts at once.
     */
    private void startVoiceCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == -1) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!permissionsList.isEmpty()) {
                //Just request permissions
                ActivityCompat.requestPermissions(getBaseActivity(), permissionsList.toArray(new String[permissionsList.size()]), 7788);
            } else {
                startAudioCallWithPermission();
            }

        } else {
            startAudioCallWithPermission();
        }
    }

    /**
     * Repeats the internet check for the receiver path. Zipt users choose the call type in a
     * two-button dialog, and other users are called directly.
     */
    private void startAudioCallWithPermission() {
        if (!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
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
            if (getActivity() != null) {
                if (user.isZipt()) {
                    final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, getContext().getString(R.string.keyChoose), getContext().getString(R.string.string1));
                    errorDialog.setIsCancelable(true);
                    errorDialog.setButtonLeftText(getString(R.string.keyZiptOut));
                    // The left button sets ZiptType to 0 and the right button sets it to 1. Each
                    // then starts the voice call for the selected number and closes both dialogs.
                    errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                        @Override
                        public void onLeftBtnClick() {
                            user.setZiptType(0);
                            CallActivity.startActivity(user, adapter.getSelectedNumber(), 0L, CallActivity
                                    .CallMode.IN_CALL_VOICE, ((BaseActivity)getActivity()).getSpiceManager(), getContext());
                            errorDialog.dismiss();
                            dismiss();
                        }
                    });

                    errorDialog.setButtonRightText(getString(R.string.zipt_free));
                    errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            user.setZiptType(1);
                            CallActivity.startActivity(user, adapter.getSelectedNumber(), 0L, CallActivity
                                    .CallMode.IN_CALL_VOICE, ((BaseActivity)getActivity()).getSpiceManager(), getContext());
                            errorDialog.dismiss();
                            dismiss();
                        }
                    });

                    errorDialog.setIsCancelable(true);
                    errorDialog.show(getFragmentManager(), ErrorDialog.TAG);
                    // Runs right after the choice dialog is shown, so ZiptType is 1 until the user
                    // picks; the left button overwrites it with 0.
                    user.setZiptType(1);
                } else {
                    CallActivity.startActivity(user, adapter.getSelectedNumber(), 0L, CallActivity.CallMode
                            .IN_CALL_VOICE, ((BaseActivity)getActivity()).getSpiceManager(), getContext());
                    dismiss();
                }
            }
        }
    }

}
