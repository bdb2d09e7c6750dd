/*
 * Shows a sheet of invite channels anchored at the bottom of the screen: SMS, Facebook, Twitter,
 * Hangouts, Gmail and Messenger. A tap logs a tracking event, builds a Branch short link tagged
 * with the channel, and hands the invite text to that channel's app or share screen. onCreateView
 * registers this fragment as the click handler for every row, so onClick picks the branch by view
 * id. Every share path sends the app_invite_new text followed by the link from createLink. After
 * launching, most branches dismiss the dialog and then notify the optional OnCloseDialog listener.
 */
package com.draronia.android.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

import io.branch.referral.BranchShortLinkBuilder;

import java.util.HashMap;
import java.util.Map;

public class InviteMoreDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "InviteMoreDialog";
    /**
     * Optional callback. It may be null, and every call site checks it before use.
     */
    OnCloseDialog listener;

    /**
     * When true, the title becomes invite_person followed by name, and the subtitle and the
     * Twitter row are hidden.
     */
    boolean mode;
    String name;

    /**
     * Lets the host react after an invite has been handed off. The close button and the Twitter
     * branch do not call it.
     */
    public interface OnCloseDialog {
        void closeDialog();
    }

    public void setOnCloseDialog(OnCloseDialog listener) {
        this.listener = listener;
    }

    public InviteMoreDialog InviteMoreDialog(boolean mode, String name, OnCloseDialog listener) {
        InviteMoreDialog dialog = new InviteMoreDialog();
        this.listener = listener;
        this.mode = mode;
        this.name = name;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_invite_more, container, false);
        // Window features have to be requested before the dialog's content is installed, so the
        // title bar is removed here while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        // Every clickable row registers this same fragment, which is why onClick tells them apart
        // only by view id.
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        RelativeLayout smsInvite = (RelativeLayout) rootView.findViewById(R.id.smsInvite);
        smsInvite.setOnClickListener(this);

        RelativeLayout facebookInvite = (RelativeLayout) rootView.findViewById(R.id.facebookInvite);
        facebookInvite.setOnClickListener(this);

        RelativeLayout twitterInvite = (RelativeLayout) rootView.findViewById(R.id.twitterInvite);
        twitterInvite.setOnClickListener(this);

        RelativeLayout hangoutsInvite = (RelativeLayout) rootView.findViewById(R.id.hangoutsInvite);
        hangoutsInvite.setOnClickListener(this);

        RelativeLayout gmailInvite = (RelativeLayout) rootView.findViewById(R.id.gmailInvite);
        gmailInvite.setOnClickListener(this);

        RelativeLayout messengerInvite = (RelativeLayout) rootView.findViewById(R.id.messengerInvite);
        messengerInvite.setOnClickListener(this);

        TextViewHelveticaThin tvTitle = (TextViewHelveticaThin) rootView.findViewById(R.id.title);
        TextViewHelveticaThin tvText = (TextViewHelveticaThin) rootView.findViewById(R.id.text);
        // String.format just joins the two strings, so an invite_person text of "Invite " and a
        // name of "Sam" give the title "Invite Sam".
        if (mode) {
            tvTitle.setText(String.format("%s%s", getResources().getString(R.string.invite_person), name));
            tvText.setVisibility(View.GONE);
            twitterInvite.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public void onClick(View v) {
        // A fresh map is made on each click and holds the single "Invite method" property sent
        // with the "Share - Invite friend" event.
        Map<String, Object> values = new HashMap<>();
        switch (v.getId()) {
            case R.id.closeButton:
                dismiss();
                break;
            case R.id.smsInvite:
                values.put("Invite method", "SMS");
                // The event is tracked before the send intent is built, so it is logged even if
                // the target app then fails to open.
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // The message is the invite text, one space, then a short link whose invite_method
                // parameter is SMS.
                sendSms(getResources().getString(R.string.app_invite_new) + " " + createLink("SMS"));
                dismiss();
                if (listener != null) {
                    listener.closeDialog();
                }
                break;
            case R.id.facebookInvite:
                values.put("Invite method", "Facebook");
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // If the Facebook app is installed, the app invite dialog is used, and nothing is
                // shown when canShow returns false. Otherwise a link share dialog is used, with
                // the invite text as its description.
                if (checkApp("com.facebook.katana")) {
                    if (AppInviteDialog.canShow()) {
                        AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(createLink("Facebook")).build();
                        AppInviteDialog.show(getActivity(), content);
                    }
                } else {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(createLink("Facebook")))
                            .setContentDescription(getResources().getString(R.string.app_invite_new))
                            .build();
                    ShareDialog shareDialog = new ShareDialog(getActivity());
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                }
                // Runs whichever Facebook path was taken, including when no dialog was shown.
                dismiss();
                if (listener != null) {
                    listener.closeDialog();
                }
                break;
            case R.id.twitterInvite:
                values.put("Invite method", "Twitter");
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // The composer gets the invite text and a Twitter-tagged link. This branch
                // dismisses but does not notify the listener.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                        .text(getResources().getString(R.string.app_invite_new) + " " + createLink("Twitter"));
                builder.show();
                dismiss();
                break;
            case R.id.hangoutsInvite:
                values.put("Invite method", "Hangouts");
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // sendInvite acts only if the Hangouts package is installed. Without it nothing
                // opens, but this branch still dismisses and notifies the listener.
                sendInvite("com.google.android.talk", "Hangouts");
                dismiss();
                if (listener != null) {
                    listener.closeDialog();
                }
                break;
            // This branch dismisses and calls the close listener.
            case R.id.gmailInvite:
                values.put("Invite method", "Gmail");
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // The subject is the app name, and the body is the invite text plus a Gmail-tagged
                // link.
                sendGmail(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.app_invite_new) + " " + createLink("Gmail"));
                dismiss();
                if (listener != null) {
                    listener.closeDialog();
                }
                break;
            case R.id.messengerInvite:
                values.put("Invite method", "Messanger");
                Tools.trackEvent(getContext(), "Share - Invite friend", values);
                // Targets the Messenger package by name, but the link's invite_method is
                // "Facebook".
                sendInvite("com.facebook.orca", "Facebook");
                dismiss();
                if (listener != null) {
                    listener.closeDialog();
                }
                break;
        }
    }

    /**
     * Builds a Branch short link whose parameters carry the phone number stored in shared
     * preferences and the channel name, under the app_invite_new feature. A new link is built on
     * every call.
     */
    public String createLink(String inviteMethod) {
        BranchShortLinkBuilder smsUrlBuilder = new BranchShortLinkBuilder(getActivity())
                .addParameters("phone_number", ZiptApp.getSharedPreferences().getCustomString("my_phone_number"))
                .addParameters("invite_method", inviteMethod)
                .setFeature("app_invite_new");
        return smsUrlBuilder.getShortUrl();
    }

    /**
     * Uses ACTION_SENDTO with a bare mailto: URI, so the chooser lists every app that handles
     * email rather than one fixed client.
     */
    public void sendGmail(Activity activity, String subject, String text) {
        Intent gmailIntent = new Intent(Intent.ACTION_SENDTO);

        gmailIntent.setData(Uri.parse("mailto:"));
        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        gmailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(gmailIntent, "Choose an Email client :"));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * On KitKat and later, plain text goes out through ACTION_SEND, pinned to the default SMS app
     * when the system reports one and open to any matching app otherwise. Older versions use the
     * mms-sms view intent with an sms_body extra.
     */
    public void sendSms(String text) {
        Intent smsIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (defaultSmsPackageName != null)
                smsIntent.setPackage(defaultSmsPackageName);
        } else {
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", text);
        }
        // Skips the launch when the fragment has no activity or its activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            startActivity(smsIntent);
    }

    /**
     * Any exception from getApplicationInfo, such as the package not being found, counts as not
     * installed.
     */
    public boolean checkApp(String packageName) {
        boolean appInstalled;
        try {
            getActivity().getPackageManager().getApplicationInfo(packageName, 0);
            appInstalled = true;
        } catch (Exception e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * When the package is missing, this does nothing at all, not even dismiss. Otherwise it sends
     * the invite text and a link tagged with inviteMethod straight to that package, started for
     * result with request code 1 from the host activity.
     */
    public void sendInvite(String packageName, String inviteMethod) {
        if (checkApp(packageName)) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage(packageName);
            sendIntent.setType("text/*");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_invite_new) + " " + createLink(inviteMethod));
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    getActivity().startActivityForResult(sendIntent, 1);
                } catch (ActivityNotFoundException e) {
                    // If the package has no activity for the send intent, a one-button ErrorDialog
                    // is shown, and its OK button only closes it.
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getString(R.string.e_no_email_client_on_the_phone));
                    dialog.setButtonRightText(getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), ErrorDialog.TAG);
                }
            }
            // Dismisses whenever the package exists, including when the launch was skipped because
            // the activity was finishing.
            dismiss();
        }
    }
}
