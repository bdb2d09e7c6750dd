/*
 * Shows the incoming-call screen for a single caller and passes the user's choice to the host
 * activity. The factory packs the caller, dialled number and video flag into the arguments, and
 * onCreate unpacks them. onCreateView binds the views, and onViewCreated fills in the name,
 * colour, initials and photos, starts the rotating ring, registers two local broadcast receivers,
 * starts the ringtone service and then checks runtime permissions. Button taps and the "denied"
 * broadcast go to listener interfaces that the host must implement (checked in onAttach). The
 * listeners are cleared in onDetach and the receivers are unregistered in onDestroyView.
 */
package com.draronia.android.fragments.typeCall;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.R;
import com.draronia.android.database.models.Users;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.BlurringView;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} subclass.
 * Use the {@link IncomingCallFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IncomingCallFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same constant or
     * the values come back null or false.
     */
    private static final String ARG_USER = "ArgUser";
    private static final String ARG_NUMBER = "ArgNumber";
    private static final String IS_VIDEO = "IsVideo";
    private Users user;
    private String selectedPhoneNumber;
    private BlurringView bvBlurView;
    private RelativeLayout rlRootLayout, rlUserInitials;
    private ImageView ivUserImage, ivRotatingImage, ivRoundedUserImage;
    private TextView tvUserName, tvUserInitials;
    /**
     * Host callbacks set in onAttach and reset to null in onDetach, which is why every call
     * through them is null-checked.
     */
    private OnDeclineButton lDecline;
    private OnMessageButton lMessage;
    private OnAnswerButton lAnswer;
    /**
     * Stays true when no arguments are supplied; otherwise onCreate sets it to the inverse of the
     * IS_VIDEO flag.
     */
    private boolean isVoiceCall = true;
    /**
     * Rebuilt by handlePermissions on API 23 and later, and read again by the rationale dialog's
     * OK handler when the user taps it.
     */
    List<String> permissionsList = new ArrayList<>();

    public IncomingCallFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IncomingCallFragment.
     */
    public static IncomingCallFragment newInstance(Users user, String number, boolean isVideo) {
        IncomingCallFragment fragment = new IncomingCallFragment();
        Bundle args = new Bundle();
        // Changes the caller's own Users object before it is parcelled, so the instance passed in
        // also carries this value afterwards.
        user.setZiptType(1);
        args.putParcelable(ARG_USER, user);
        args.putString(ARG_NUMBER, number);
        args.putBoolean(IS_VIDEO, isVideo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable(ARG_USER);
            selectedPhoneNumber = getArguments().getString(ARG_NUMBER);
            // Stored inverted, so newInstance(..., true) gives isVoiceCall false and
            // handlePermissions takes the camera branch.
            isVoiceCall = !getArguments().getBoolean(IS_VIDEO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_incoming_call, container, false);

        rlRootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);

        ivUserImage = (ImageView) rootView.findViewById(R.id.bg_user_photo);

        bvBlurView = (BlurringView) rootView.findViewById(R.id.blurring_view);
        // Links the blur overlay to the background photo before any image loads; the later
        // invalidate calls redraw from this source.
        bvBlurView.setBlurredView(ivUserImage);

        rlUserInitials = (RelativeLayout) rootView.findViewById(R.id.letter_layout);

        tvUserInitials = (TextView) rootView.findViewById(R.id.user_initials);

        tvUserName = (TextView) rootView.findViewById(R.id.user_name);

        ivRotatingImage = (ImageView) rootView.findViewById(R.id.rotate_around_user_image);

        ivRoundedUserImage = (ImageView) rootView.findViewById(R.id.user_rounded_image);

        Button bDecline = (Button) rootView.findViewById(R.id.btn_decline);
        bDecline.setOnClickListener(this);

        ImageButton bMessage = (ImageButton) rootView.findViewById(R.id.btn_message);
        bMessage.setOnClickListener(this);
        // Clicks are wired, but the button starts GONE, so taps cannot reach OnMessageButton until
        // something makes it visible.
        bMessage.setVisibility(View.GONE);

        Button bAnswer = (Button) rootView.findViewById(R.id.btn_answer);
        bAnswer.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // user must be non-null here, so the fragment needs arguments from newInstance. A name
        // equal to the dialled number means no contact name is known: the initials badge is
        // hidden, a generic avatar is shown, and the root keeps its layout background.
        if (user.getName().equals(selectedPhoneNumber))
        {
            rlUserInitials.setVisibility(View.INVISIBLE);
            ivRoundedUserImage.setImageResource(R.drawable.img_zipt_call_noimage_avatar);
        }
        else
        {
            // parseColor throws IllegalArgumentException on a malformed string, so getColorHex
            // must return a form such as "#FF8800".
            rlRootLayout.setBackgroundColor(Color.parseColor(user.getColorHex()));

            // The cast needs the badge background in the layout to be a GradientDrawable; its fill
            // is recoloured to match the caller.
            final GradientDrawable bgShape = (GradientDrawable) rlUserInitials.getBackground();
            bgShape.setColor(Color.parseColor(user.getColorHex()));
            rlUserInitials.setBackgroundDrawable(bgShape);

            tvUserInitials.setText(Tools.getInitials(user.getName()));
        }

        // Redraws the blur after the background and badge changes above.
        bvBlurView.invalidate();

        tvUserName.setText(user.getName());

        // A web photo URL takes priority over a local photo. When neither exists, the initials or
        // the placeholder avatar stay as set above.
        if (!TextUtils.isEmpty(user.getWebPhotoUrl())) {
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivUserImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The blur overlay does not notice when its source image changes, so it is
                    // redrawn once the bitmap arrives.
                    bvBlurView.invalidate();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivRoundedUserImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The initials are hidden only after a successful load, so on failure or
                    // cancel the badge remains visible over the empty image.
                    rlUserInitials.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }else if(!TextUtils.isEmpty(user.getUserPhotoRawPath())){
            // Same pair of loads as the web branch, using the user's local photo path: the blurred
            // background first, then the round avatar.
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivUserImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    bvBlurView.invalidate();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivRoundedUserImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rlUserInitials.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        // Starts the infinite rotation on the ring around the avatar.
        startRotating();

        // Local broadcasts stay within the app process; only intents with these exact action
        // strings reach the receivers. Each onViewCreated registers them and onDestroyView
        // unregisters them, so the calls stay paired per view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioPermissionReceiverApproved, new IntentFilter("AudioPermissionBroadcast"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioPermissionReceiverDenied, new IntentFilter("AudioPermissionBroadcastDenied"));

        // Asks the service to play the ringtone by passing the "ringtone" action extra; this runs
        // every time the view is created.
        Intent callIntent = new Intent(getActivity(), ZiptService.class);
        callIntent.putExtra("action", "ringtone");
        getActivity().startService(callIntent);

        // Runs last, so both receivers are already registered when any permission request is made.
        handlePermissions();
    }

    private void handlePermissions()
    {
        // Below API 23, permissions are granted at install time, so the code goes straight to
        // startWithPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // A new list on each call keeps repeated calls from adding the same permission twice.
            permissionsList = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
            {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            // A voice call needs only the microphone and uses request code 7788. A video call also
            // checks the camera and uses 8877, so the result handler can tell the two apart.
            if (isVoiceCall)
            {
                if (!permissionsList.isEmpty())
                {
                    // With ActivityCompat and the activity, the result is delivered to the
                    // activity's onRequestPermissionsResult, not to this fragment.
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            permissionsList.toArray(new String[permissionsList.size()]), 7788
                    );
                }
                else
                {
                    startWithPermission();
                }
            }
            else
            {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                {
                    permissionsList.add(Manifest.permission.CAMERA);
                }

                // True only after an earlier camera denial without "don't ask again". In that case
                // the camera is not granted, so CAMERA is in the list when OK sends the request.
                // Cancel sends no request and does not call startWithPermission.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.camera_disabled))
                            .setPositiveButton(getString(R.string.keyOkSmall), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            permissionsList.toArray(new String[permissionsList.size()]),
                                            8877
                                    );
                                }
                            }).setNegativeButton(getString(R.string.keyCancel), null).create();
                    dialog.show();
                }
                else if (!permissionsList.isEmpty())
                {
                    ActivityCompat.requestPermissions(getActivity(),
                            permissionsList.toArray(new String[permissionsList.size()]),
                            8877
                    );
                }
                else
                {
                    // Every permission checked for a video call is already granted.
                    startWithPermission();
                }
            }
        }
        else
        {
            startWithPermission();
        }
    }

    public void startWithPermission()
    {

    }

    /**
     * Public entry point for the host; it only forwards to finishCallActivity.
     */
    public void callEnded(boolean isFinishActivity)
    {
        finishCallActivity(isFinishActivity);
    }

    public void finishCallActivity(boolean isFinishActivity)
    {
        // With false nothing happens. With true the activity finishes one second later. new
        // Handler() binds to the calling thread's looper, so this must run on a looper thread such
        // as the main thread.
        if (isFinishActivity)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached during that second, leaving getActivity() null.
                    if (getActivity() != null)
                    {
                        getActivity().finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * A denied-permission broadcast is handled the same way as pressing Decline.
     */
    BroadcastReceiver audioPermissionReceiverDenied = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (lDecline != null) {
                lDecline.onDeclineClicked();
            }
        }
    };

    /**
     * A granted-permission broadcast continues the same way as when permissions were already
     * present.
     */
    BroadcastReceiver audioPermissionReceiverApproved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startWithPermission();
        }
    };

    private void startRotating() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivRotatingImage.startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        // Chooses the action by view id; clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.btn_decline:
                OnDeclineButton();
                break;
            case R.id.btn_message:
                OnMessageButton();
                break;
            case R.id.btn_answer:
                OnAnswerButton();
                break;
        }
    }

    /**
     * Public, so the host can trigger the same callbacks as the buttons; each does nothing while
     * detached.
     */
    public void OnDeclineButton() {
        if (lDecline != null) {
            lDecline.onDeclineClicked();
        }
    }

    public void OnMessageButton() {
        if (lMessage != null) {
            lMessage.onMessageClicked();
        }
    }

    public void OnAnswerButton() {
        if (lAnswer != null) {
            lAnswer.onAnswerClicked();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Records a screen view on every attach, including re-attach after recreation.
        Tools.trackScreen("Incoming Call");
        try {
            // Each cast is checked separately. The first interface the host does not implement
            // aborts the attach with a ClassCastException naming it.
            lDecline = (OnDeclineButton) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDeclineButton");
        }
        try {
            lMessage = (OnMessageButton) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMessageButton");
        }
        try {
            lAnswer = (OnAnswerButton) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAnswerButton");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references after detach turns later button or broadcast events into
        // no-ops.
        lDecline = null;
        lMessage = null;
        lAnswer = null;
    }

    @Override
    public void onDestroyView() {
        // Runs before super while the fragment is still attached, so getContext() still returns
        // the context that was used to register.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiverApproved);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiverDenied);
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity to receive this screen's button events.
     */
    public interface OnDeclineButton {
        void onDeclineClicked();
    }

    public interface OnMessageButton {
        void onMessageClicked();
    }

    public interface OnAnswerButton {
        void onAnswerClicked();
    }


}
