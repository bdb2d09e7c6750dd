/*
 * Runs the screen for an outgoing or answered video call. It reads the contact, the chosen number
 * and the call state from its arguments. It hands its two SurfaceViewRenderer views to the shared
 * RTCVideoRenderer and sends call, answer, ringback, hold and DTMF commands to ZiptService as
 * intents with an "action" extra. The host then reports progress through the public methods
 * onLocalStream, onRemoteStream, responseAnswered, callEnded and responseDeclinedOrError. These
 * swap views with fade, scale and translate animations and start or stop a once-a-second call
 * timer. The four boolean toggle fields carry speaker, mute, keypad and camera state between the
 * click handlers and those callbacks. When a call ends and finishing is requested, the user,
 * number, start time, duration and call type go back as the activity result.
 */
package com.draronia.android.fragments.typeCall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.CallActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.rtc.RTCAudioManager;
import com.draronia.android.rtc.RTCVideoRenderer;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Const;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.DtmfPlayer;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;
import com.draronia.android.views.BlurringView;
import com.draronia.android.views.KeypadView;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * The host context must implement OnEndVideoCallButton, or onAttach throws. Audio routing and
 * microphone mute only take effect when the host activity is a CallActivity, and
 * finishCallActivity casts the activity to CallActivity without checking.
 */
public class VideoCallFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, KeypadView.OnKeyClicked {

    /**
     * Toggle state read by the click handlers and the end-of-call animations. isCameraActive
     * starts true, so the keypad and end-call paths take their video-layout branch until
     * deactivateVideoCall sets it false.
     */
    boolean isSpeakerActive = false;
    boolean isMuteActive = false;
    boolean isKeypadActive = false;
    boolean isCameraActive = true;

    // UI FIELDS
    RelativeLayout rlBottomLayout;
    RelativeLayout rlTopLayout;

    ImageView ivBgUserImage;
    BlurringView bvBgUserImage;
    RelativeLayout rlUserAvatarLayout;
    ImageView ivUserImage;
    RelativeLayout rlLetterLayout;
    TextView tvUserInitials;
    TextView tvUserName;
    TextView tvMainTimer;

    RelativeLayout rlControlLayout;
    View vControlLayoutBackground;
    LinearLayout llControlLayoutInner;
    EditText etKeypadOutput;
    KeypadView rlKeypadLayout;
    Button btnSpeaker;
    Button btnMute;
    Button btnKeypad;
    Button btnHideKeypad;

    RelativeLayout rlControlStatuses;
    TextView tvCallingWhat;
    TextView tvUserMobileNumber;
    TextView tvErrorMsg;
    TextView tvControlTimer;
    ImageView ivRotateImage;

    RelativeLayout rlEndCallLayout;
    ImageButton ibEndCall;

    /**
     * Both renderers are registered with the RTCVideoRenderer singleton in onCreateView, then
     * unregistered, released and set to null in disconnect. onLocalStream relies on that null to
     * skip a destroyed view.
     */
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * The EGL context shared by both renderers; onDestroy releases it only after disconnect has
     * released the renderers that were initialised with it.
     */
    private EglBase rootEglBase;

    RelativeLayout rlBigVideoLayout;
    RelativeLayout rlSmallVideoLayout;

    // FIELDS
    Users user;
    Call callType;
    String numberType;
    /**
     * Wall-clock time in milliseconds taken when the view is set up, not when the call is
     * answered; it is returned as "start_time" in the activity result.
     */
    long startCallTime;
    DtmfPlayer dtmfPlayer;
    String selectedNumber;

    // NECESSARY FIELDS
    private static final String ARG_USER = "UserArg";
    private static final String ARG_CALL = "CallArg";
    private static final String ARG_SELECTED_NUMBER = "SelectedNumber";
    /**
     * Makes the automatic delayed speaker click in onViewCreated or onRemoteStream happen at most
     * once per fragment instance; onDestroy clears it again.
     */
    private boolean btnSpeakerInitiallyClicked;

    /**
     * The timer Handler is created with the fragment, so the tick runnable runs on that thread's
     * looper and can update the TextViews directly when that is the main thread.
     */
    private Handler hTimer = new Handler();
    /**
     * Uptime in milliseconds at the last startTimer call; each start resets it, so the shown time
     * counts from zero again.
     */
    private long startTime = 0;
    /**
     * One timer tick. It turns the elapsed uptime into an "m:ss" string, writes it to both timer
     * TextViews and schedules the next tick.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // SystemClock.uptimeMillis does not advance while the device is in deep sleep, so that
            // time is left out of the elapsed value.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            // timeSwapBuff is never reassigned in this class and stays 0, so updatedTime equals
            // the time since the last startTimer.
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Worked example: updatedTime 125400 ms gives secs 125 and mins 2, then secs becomes
            // 5, shown as "2:05". After the modulo, secs holds only 0 to 59.
            secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            // Only the seconds are zero-padded. Minutes are not limited to 59, so 3725 s shows as
            // "62:05".
            finalTime = String.format("%d:%s", mins,
                    String.valueOf(secs).length() < 2 ? "0" + secs : secs);

            tvControlTimer.setText(finalTime);
            tvMainTimer.setText(finalTime);

            // Reposts itself every second. Only stopTimer removing the callback ends the loop.
            hTimer.postDelayed(this, 1000);
        }
    };

    /**
     * Timer state shared with the result path. updatedTime keeps its last computed value after
     * stopTimer, and getDuration and finishCallActivity read it from there.
     */
    long timeInMilliseconds = 0;
    long timeSwapBuff = 0;
    long updatedTime = 0;
    String finalTime;
    int secs;

    /**
     * CALLING means this side is placing the call and waits for an answer; IN_CALL means an
     * incoming call is being answered. onViewCreated picks its service intents and timer behaviour
     * from this value.
     */
    public enum Call {
        CALLING, IN_CALL
    }

    /**
     * Set from the context in onAttach and cleared in onDetach, so OnEndCall does nothing while
     * the fragment is detached.
     */
    OnEndVideoCallButton lEndCall;

    public interface OnEndVideoCallButton {
        void onEndVideoCallClicked();
    }

    /**
     * Packs the user, the number and the call type into the argument Bundle, so the fragment can
     * be rebuilt with the same data after recreation. The Call enum goes in as a Serializable.
     */
    public static VideoCallFragment newInstance(Users user, String selectedNumber, Call callType) {
        VideoCallFragment fragment = new VideoCallFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putSerializable(ARG_CALL, callType);
        args.putString(ARG_SELECTED_NUMBER, selectedNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the arguments written by newInstance. Without arguments, user, callType and
     * selectedNumber stay null. The tone player is created here in either case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable(ARG_USER);
            callType = (Call) getArguments().getSerializable(ARG_CALL);
            selectedNumber = getArguments().getString(ARG_SELECTED_NUMBER);
        }

        dtmfPlayer = new DtmfPlayer(false);
    }

    /**
     * Teardown order matters. Stopping the timer keeps its runnable from writing to the views, the
     * tone player is disposed, and the renderers are released before the EGL context they were
     * initialised with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (dtmfPlayer != null) {
            dtmfPlayer.dispose();
        }

        disconnect();
        if (rootEglBase != null) {
            rootEglBase.release();
        }

        btnSpeakerInitiallyClicked = false;
    }

    /**
     * Clears the singleton's reference before releasing each renderer, so the RTC side stops
     * holding a released view. Setting the fields to null makes a second call do nothing.
     */
    private void disconnect() {
        if (localRender != null) {
            RTCVideoRenderer.getInstance().setLocalRender(null);
            localRender.release();
            localRender = null;
        }
        if (remoteRender != null) {
            RTCVideoRenderer.getInstance().setRemoteRender(null);
            remoteRender.release();
            remoteRender = null;
        }
    }

    public VideoCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Looks up every view once and keeps it in a field. The click and touch listeners all
        // point back at this fragment, which dispatches on the view id.
        View rootView = inflater.inflate(R.layout.fragment_video_call, container, false);

        rlBottomLayout = rootView.findViewById(R.id.layout_bottom);
        rlTopLayout = rootView.findViewById(R.id.layout_top);

        ivBgUserImage = rootView.findViewById(R.id.big_image_blur);
        bvBgUserImage = rootView.findViewById(R.id.blurring_view);

        rlUserAvatarLayout = rootView.findViewById(R.id.user_avatar_layout);
        ivUserImage = rootView.findViewById(R.id.main_user_image);
        rlLetterLayout = rootView.findViewById(R.id.letter_layout);
        tvUserInitials = rootView.findViewById(R.id.user_initials);
        tvUserName = rootView.findViewById(R.id.user_name);
        tvMainTimer = rootView.findViewById(R.id.main_video_timer);

        rlControlLayout = rootView.findViewById(R.id.control_layout);
        vControlLayoutBackground = rootView.findViewById(R.id.control_layout_background);
        llControlLayoutInner = rootView.findViewById(R.id.control_layout_inner);
        etKeypadOutput = rootView.findViewById(R.id.et_keypad_output);
        rlKeypadLayout = rootView.findViewById(R.id.keypad_layout);
        // Key presses come back through onKeyClicked. The touch listener consumes touches on the
        // keypad area; see onTouch.
        rlKeypadLayout.setOnClickKeyListener(this);
        rlKeypadLayout.setOnTouchListener(this);
        btnSpeaker = rootView.findViewById(R.id.btn_speaker);
        btnSpeaker.setOnClickListener(this);
        btnMute = rootView.findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnKeypad = rootView.findViewById(R.id.btn_keypad);
        btnKeypad.setOnClickListener(this);
        btnHideKeypad = rootView.findViewById(R.id.hide_keypad_button);
        btnHideKeypad.setOnClickListener(this);

        rlControlStatuses = rootView.findViewById(R.id.middle_control_statuses);
        tvCallingWhat = rootView.findViewById(R.id.calling_what_text);
        tvUserMobileNumber = rootView.findViewById(R.id.calling_mobile_number_text);
        tvErrorMsg = rootView.findViewById(R.id.error_text);
        tvControlTimer = rootView.findViewById(R.id.main_timer);

        rlEndCallLayout = rootView.findViewById(R.id.end_call_layout);
        ibEndCall = rootView.findViewById(R.id.end_call_button);
        ibEndCall.setOnClickListener(this);

        ivRotateImage = rootView.findViewById(R.id.rotate_around_call_btn);

        rlBigVideoLayout = rootView.findViewById(R.id.big_video_view_layout);
        rlSmallVideoLayout = rootView.findViewById(R.id.small_video_view_layout);
        localRender = rootView.findViewById(R.id.local_video_view);
        remoteRender = rootView.findViewById(R.id.remote_video_view);

        // The renderers are handed to the singleton before they are initialised with the EGL
        // context a few lines below.
        RTCVideoRenderer.getInstance().setLocalRender(localRender);
        RTCVideoRenderer.getInstance().setRemoteRender(remoteRender);

        // Both video surfaces start hidden; onLocalStream and onRemoteStream show them 2.5 s after
        // each stream arrives.
        localRender.setVisibility(View.INVISIBLE);
        remoteRender.setVisibility(View.INVISIBLE);

        rootEglBase = new EglBase();
        localRender.init(rootEglBase.getContext(), null);
        remoteRender.init(rootEglBase.getContext(), null);

        // Media-overlay Z-order draws the local preview surface above the remote video surface
        // where the two overlap.
        localRender.setZOrderMediaOverlay(true);

        rlSmallVideoLayout.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Fills in the texts and avatar, then starts the call through ZiptService. CALLING sends
     * "call" and then "ringback"; IN_CALL sends "answer".
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvUserName.setText(user.getName());
        tvUserMobileNumber.setText(selectedNumber);

        // A user without any number closes the activity and returns before any service intent is
        // sent.
        if (user.getNumbers().size() == 0) {
            getActivity().finish();
            return;
        }

        // The label comes from the type of the user's first number, not from selectedNumber. The
        // type is mapped to a string resource through Const.MimeNumberType.NUMBER_TYPE, and an
        // unmapped type falls back to the keyMobile string.
        Integer typeStringId = Const.MimeNumberType.NUMBER_TYPE.get(
                ((Numbers) user.getNumbers().get(0)).getNumberType());
        numberType = typeStringId == null ? getResources().
                getString(R.string.keyMobile) : getResources().getString(typeStringId);
        startCallTime = System.currentTimeMillis();

        if (callType == Call.CALLING) {
            // Joins the calling string, a space, the lower-cased type label and the three_dots
            // string into one status line.
            tvCallingWhat.setText(String.format("%s %s%s", getString(R.string.calling),
                    numberType.toLowerCase(),
                    getString(R.string.three_dots)));
            tvMainTimer.setVisibility(View.INVISIBLE);
            // For an outgoing call the timer stays stopped and hidden until responseAnswered
            // starts it.
            stopTimer();
        } else {
            tvCallingWhat.setText(numberType);
            // An answered incoming call is already connected, so the timer starts at once.
            startTimer();
        }

        // Tints the initials circle with the user's colour. Color.parseColor throws
        // IllegalArgumentException if getColorHex is not a colour string it understands.
        GradientDrawable bgShape = (GradientDrawable) rlLetterLayout.getBackground();
        bgShape.setColor(Color.parseColor(user.getColorHex()));
        rlLetterLayout.setBackgroundDrawable(bgShape);

        tvUserInitials.setText(Tools.getInitials(user.getName()));
        tvUserName.setText(user.getName());

        // Photo source priority: the web URL first, otherwise the local photo file when the raw
        // path is non-empty. With neither, the initials circle stays as the avatar.
        if (!TextUtils.isEmpty(user.getWebPhotoUrl())) {
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivBgUserImage,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Invalidates the BlurringView once the background bitmap is in place,
                            // so it draws again with the loaded image.
                            bvBgUserImage.invalidate();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivUserImage,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The initials are hidden only after the photo has loaded; a failed or
                            // cancelled load leaves them visible.
                            rlLetterLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

        } else if (!TextUtils.isEmpty(user.getUserPhotoRawPath())) {
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivBgUserImage,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            bvBgUserImage.invalidate();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivUserImage,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            rlLetterLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        }

        // Outgoing call: the spinner starts around the end-call button, and ZiptService gets the
        // number, video set to true and the ziptCall flag.
        if (callType == Call.CALLING) {
            startRotating();

            Intent callIntent = new Intent(getActivity(), ZiptService.class);
            callIntent.putExtra("action", "call");
            callIntent.putExtra("origin", selectedNumber);
            callIntent.putExtra("video", true);
            // ziptCall is true only when user is non-null and isZipt returns true.
            boolean isZipt = user != null && user.isZipt();
            callIntent.putExtra("ziptCall", isZipt);
            getActivity().startService(callIntent);
        } else {
            // IN_CALL
            Intent intent = new Intent(getActivity(), ZiptService.class);
            intent.putExtra("action", "answer");
            getActivity().startService(intent);
        }

        // Outgoing audio starts on the earpiece while ringback plays. One second later a
        // programmatic click on the speaker button switches to speaker phone, because
        // isSpeakerActive is still false and the click therefore runs activateSpeaker.
        if (callType == Call.CALLING) {
            setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);

            Intent callIntent = new Intent(getActivity(), ZiptService.class);
            callIntent.putExtra("action", "ringback");
            getActivity().startService(callIntent);

            if (btnSpeaker != null && !btnSpeakerInitiallyClicked) {
                btnSpeakerInitiallyClicked = true;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSpeaker.performClick();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Called when the local stream is ready; the preview appears 2.5 s later. The null check skips
     * a renderer already released by disconnect.
     */
    public void onLocalStream() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localRender != null) {
                    localRender.setVisibility(View.VISIBLE);
                }
            }
        }, 2500);
    }

    /**
     * Called when the remote stream is ready; the remote surface appears 2.5 s later. Any
     * exception from a view already torn down is only printed.
     */
    public void onRemoteStream() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteRender.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2500);

        // If the speaker is already on, the speaker route is applied again after 2.5 s. Otherwise,
        // if no automatic click has happened yet (as on an answered incoming call), the speaker
        // button is clicked once after 2.5 s.
        if (isSpeakerActive) {
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activateSpeaker();
                }
            }, 2500);
        } else {
            if (btnSpeaker != null && !btnSpeakerInitiallyClicked) {
                btnSpeakerInitiallyClicked = true;

                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSpeaker.performClick();
                    }
                }, 2500);
            }
        }
    }

    /**
     * Forwards the hold state to ZiptService under the "holdmsg" action.
     */
    public void onHold(boolean hold) {
        Intent intent = new Intent(getActivity(), ZiptService.class);
        intent.putExtra("action", "holdmsg");
        intent.putExtra("hold", hold);
        getActivity().startService(intent);
    }

    /**
     * Called when the far end answers an outgoing call. The timer starts from zero, the spinner
     * stops, the controls fade back to full opacity, the timer fades in and the status block fades
     * out.
     */
    public void responseAnswered() {
        startTimer();
        stopRotating();
        enableControlButtons(true);
        tvCallingWhat.setText(numberType);
        CustomAnimationUtils.fadeIn(tvMainTimer, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                tvMainTimer.setVisibility(View.VISIBLE);

            }
        });
        CustomAnimationUtils.fadeOut(rlControlStatuses, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlControlStatuses.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * If the keypad is open, it is closed first. The end animation then starts only when the
     * status block begins fading back in, so the two animations do not work on the same views at
     * once.
     */
    public void callEnded(final boolean isFinishActivity) {
        if (isKeypadActive) {
            deactivateKeypad(new OnAnimationEndedListener() {
                @Override
                public void onAnimationEnded() {
                    callEndedAnimation(isFinishActivity);
                }
            });
        } else {
            callEndedAnimation(isFinishActivity);
        }
    }

    /**
     * Freezes the screen: the spinner and timer stop, the controls go grey and the end-call button
     * is disabled so it cannot fire again. Then the call-ended message is shown, and
     * finishCallActivity runs when its fade-in ends.
     */
    public void callEndedAnimation(final boolean isFinishActivity) {
        stopRotating();
        stopTimer();
        disableControlButtons(true);
        ibEndCall.setEnabled(false);

        tvCallingWhat.setText(numberType);
        tvErrorMsg.setText(getString(R.string.call_ended));

        // In the video layout the timer fades out and the status block, now showing the message,
        // fades in. Otherwise only the message fades in, because deactivateVideoCall has already
        // shown the status block in that layout.
        if (isCameraActive) {
            tvErrorMsg.setVisibility(View.VISIBLE);
            CustomAnimationUtils.fadeOut(tvMainTimer, 500, null);
            CustomAnimationUtils.fadeIn(rlControlStatuses, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    rlControlStatuses.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishCallActivity(isFinishActivity);
                }
            });
        } else {
            CustomAnimationUtils.fadeIn(tvErrorMsg, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tvErrorMsg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishCallActivity(isFinishActivity);
                }
            });
        }

    }

    /**
     * Uses the same keypad-first sequencing as callEnded before running the declined or error
     * animation.
     */
    public void responseDeclinedOrError(final String reason, final boolean isFinishActivity) {
        if (isKeypadActive) {
            deactivateKeypad(new OnAnimationEndedListener() {
                @Override
                public void onAnimationEnded() {
                    responseDeclinedOrErrorAnimation(reason, isFinishActivity);
                }
            });
        } else {
            responseDeclinedOrErrorAnimation(reason, isFinishActivity);
        }
    }

    public void responseDeclinedOrErrorAnimation(String reason, final boolean isFinishActivity) {
        stopRotating();
        stopTimer();
        disableControlButtons(true);
        tvCallingWhat.setText(numberType);
        ibEndCall.setEnabled(false);

        // A null or empty reason leaves whatever text tvErrorMsg already holds.
        if (!TextUtils.isEmpty(reason)) {
            tvErrorMsg.setText(reason);
        }

        if (isCameraActive) {
            tvErrorMsg.setVisibility(View.VISIBLE);
            CustomAnimationUtils.fadeOut(tvMainTimer, 500, null);
            CustomAnimationUtils.fadeIn(rlControlStatuses, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    rlControlStatuses.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishCallActivity(isFinishActivity);
                }
            });
        } else {
            CustomAnimationUtils.fadeIn(tvErrorMsg, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tvErrorMsg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishCallActivity(isFinishActivity);
                }
            });
        }
    }

    /**
     * Does nothing when the fragment is detached or isFinishActivity is false. The call type is
     * read from CallActivity at once. One second later the result intent is built, with "duration"
     * taken from updatedTime in milliseconds, and the activity is finished if it is still
     * attached.
     */
    public void finishCallActivity(final boolean isFinishActivity) {
        if (getActivity() != null) {
            final CallActivity.TypeCall typeCall = ((CallActivity) getActivity()).resolveTypeCall();
            if (isFinishActivity) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("user", user);
                        intent.putExtra("selected_number", selectedNumber);
                        intent.putExtra("start_time", startCallTime);
                        intent.putExtra("duration", updatedTime);
                        intent.putExtra("type_call", typeCall.getId());
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The infinite rotation from R.anim.rotate_infinite marks the ringing phase until
     * stopRotating.
     */
    private void startRotating() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivRotateImage.startAnimation(anim);
    }

    /**
     * The view animation is cleared before the fade-out, so the image stops spinning and then
     * fades and becomes INVISIBLE.
     */
    private void stopRotating() {
        ivRotateImage.clearAnimation();
        CustomAnimationUtils.fadeOut(ivRotateImage, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ivRotateImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Resets the start point and posts the first tick with no delay, so the display shows "0:00"
     * on the next loop pass.
     */
    private void startTimer() {
        startTime = SystemClock.uptimeMillis();
        hTimer.postDelayed(updateTimerThread, 0);
    }

    /**
     * Removes every pending tick; updatedTime and the shown text keep their last values.
     */
    private void stopTimer() {
        hTimer.removeCallbacks(updateTimerThread);
    }

    /**
     * The alpha fade from 1 to 0.5 only runs when requested and when the alpha is not already 0.5.
     * The three buttons are disabled in every case.
     */
    private void disableControlButtons(boolean isAnimationOn) {
        if (isAnimationOn && rlControlLayout.getAlpha() != 0.5f) {
            CustomAnimationUtils.fadeIn(rlControlLayout, 500, 1f, 0.5f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlControlLayout.setAlpha(0.5f);
                }
            });
        }
        btnSpeaker.setEnabled(false);
        btnMute.setEnabled(false);
        btnKeypad.setEnabled(false);
    }

    /**
     * The mirror of disableControlButtons: the alpha fades from 0.5 to 1 only when requested and
     * not already 1, and the buttons are enabled in every case.
     */
    private void enableControlButtons(boolean isAnimationOn) {
        if (isAnimationOn && rlControlLayout.getAlpha() != 1f) {
            CustomAnimationUtils.fadeIn(rlControlLayout, 500, 0.5f, 1f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlControlLayout.setAlpha(1f);
                }
            });
        }
        btnSpeaker.setEnabled(true);
        btnMute.setEnabled(true);
        btnKeypad.setEnabled(true);
    }

    /**
     * Speaker and mute toggle on their flags, the keypad button opens the keypad, the hide button
     * closes it with no follow-up listener, and end call is forwarded to the host.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_speaker:
                if (isSpeakerActive) {
                    deactivateSpeaker();
                } else {
                    activateSpeaker();
                }
                break;
            case R.id.btn_mute:
                if (isMuteActive) {
                    deactivateMute();
                } else {
                    activateMute();
                }
                break;
            case R.id.btn_keypad:
                activateKeypad();
                break;
            case R.id.end_call_button:
                OnEndCall();
                break;
            case R.id.hide_keypad_button:
                deactivateKeypad(null);
                break;
            default:
                break;
        }
    }

    /**
     * Returning true for the keypad layout consumes the touch, so taps on it do not reach the
     * views underneath.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.keypad_layout:
                // disable tap outside
                return true;
        }
        return false;
    }

    /**
     * Appends the key to the visible digit field and sends it as a 750 ms DTMF tone.
     */
    @Override
    public void onKeyClicked(String key) {
        etKeypadOutput.setText(String.format("%s%s", etKeypadOutput.getText(), key));
        onDTMFKey(key, 750);
    }

    /**
     * Sets the flag, recolours the button and swaps in the active icon, then routes audio to the
     * speaker phone through CallActivity.
     */
    private void activateSpeaker() {
        isSpeakerActive = true;
        btnSpeaker.setTextColor(getResources().getColor(R.color.zipt));
        btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_speaker_active), null, null);

        setAudioDevice(RTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }

    private void deactivateSpeaker() {
        isSpeakerActive = false;
        btnSpeaker.setTextColor(getResources().getColor(R.color.light_gray));
        btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_speaker), null, null);

        setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
    }

    /**
     * Sets the flag and the active look, then mutes the microphone through CallActivity;
     * deactivateMute reverses all three.
     */
    private void activateMute() {
        isMuteActive = true;
        btnMute.setTextColor(getResources().getColor(R.color.zipt));
        btnMute.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_mute_active), null, null);

        setMicrophoneMute(true);
    }

    private void deactivateMute() {
        isMuteActive = false;
        btnMute.setTextColor(getResources().getColor(R.color.light_gray));
        btnMute.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_mute), null, null);

        setMicrophoneMute(false);
    }

    /**
     * Opens the keypad. The buttons are disabled without the alpha fade, because the whole control
     * layout fades out anyway. With the camera off, the avatar shrinks and moves up; with it on,
     * the small video is hidden. The keypad appears only after the status block has faded out.
     */
    private void activateKeypad() {
        isKeypadActive = true;
        disableControlButtons(false);
        btnKeypad.setTextColor(getResources().getColor(R.color.zipt));
        btnKeypad.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_keypad_active), null, null);

        if (!isCameraActive) {
            CustomAnimationUtils.scale(rlUserAvatarLayout, 1.85714285f, 1.3f, 500, null);
            float scaledPixel55 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    75, getResources().getDisplayMetrics());
            float scaledPixel35 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    55, getResources().getDisplayMetrics());
            CustomAnimationUtils.translateY(rlUserAvatarLayout, scaledPixel55, scaledPixel35, 500, null);
        } else {
            CustomAnimationUtils.fadeOut(rlSmallVideoLayout, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlSmallVideoLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        CustomAnimationUtils.fadeOut(rlControlLayout, 500, null);
        CustomAnimationUtils.fadeOut(rlControlStatuses, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // By the end of the fade the keypad button has been laid out, so its measured size
                // is copied to the hide button and the two match.
                int h = btnKeypad.getHeight();
                int w = btnKeypad.getWidth();

                RelativeLayout.LayoutParams keyParams =
                        (RelativeLayout.LayoutParams) btnHideKeypad.getLayoutParams();
                keyParams.width = w;
                keyParams.height = h;
                btnHideKeypad.setLayoutParams(keyParams);

                CustomAnimationUtils.fadeIn(btnHideKeypad, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        btnHideKeypad.setVisibility(View.VISIBLE);
                    }

                });

                CustomAnimationUtils.fadeIn(rlKeypadLayout, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        etKeypadOutput.setVisibility(View.VISIBLE);
                        // The digit field is cleared each time the keypad opens, so old digits
                        // from an earlier opening do not show.
                        etKeypadOutput.setText("");
                        rlKeypadLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

    }

    /**
     * Closes the keypad and restores the controls. The optional listener fires when the status
     * block starts fading back in, which is the point callEnded and responseDeclinedOrError wait
     * for.
     */
    private void deactivateKeypad(final OnAnimationEndedListener onAnimationEndedListener) {
        isKeypadActive = false;
        enableControlButtons(false);
        btnKeypad.setTextColor(getResources().getColor(R.color.light_gray));
        btnKeypad.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.ic_incall_keypad), null, null);

        if (!isCameraActive) {
            // The reverse of the camera-off branch in activateKeypad: the scale goes from 1.3 back
            // to 1.85714285 and the vertical offset from 55 dp back to 75 dp.
            CustomAnimationUtils.scale(rlUserAvatarLayout, 1.3f, 1.85714285f, 500, null);
            float scaledPixel55 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    75, getResources().getDisplayMetrics());
            float scaledPixel35 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    55, getResources().getDisplayMetrics());
            CustomAnimationUtils.translateY(rlUserAvatarLayout, scaledPixel35, scaledPixel55, 500, null);
        }

        // The control layout, the status block and, in the video layout, the small video return
        // only after the keypad has fully faded out.
        CustomAnimationUtils.fadeOut(rlKeypadLayout, 500, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                etKeypadOutput.setVisibility(View.INVISIBLE);
                etKeypadOutput.setText("");
                rlKeypadLayout.setVisibility(View.INVISIBLE);

                CustomAnimationUtils.fadeIn(rlControlLayout, 500, null);
                CustomAnimationUtils.fadeIn(rlControlStatuses, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (onAnimationEndedListener != null) {
                            onAnimationEndedListener.onAnimationEnded();
                        }
                    }
                });
                if (isCameraActive) {
                    CustomAnimationUtils.fadeIn(rlSmallVideoLayout, 500, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            rlSmallVideoLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        CustomAnimationUtils.fadeOut(btnHideKeypad, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btnHideKeypad.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Switches to the video layout. The top area shrinks to 100 dp, the avatar goes back to scale
     * 1 and zero offset, the status block hides with a 95 dp top margin, the controls slide back
     * and get their background, and the big video fades in.
     */
    private void activateVideoCall() {
        isCameraActive = true;

        CustomAnimationUtils.ResizeHeightAnimation resizeY =
                new CustomAnimationUtils.ResizeHeightAnimation(rlTopLayout,
                        (int) TypedValue.applyDimension
                                (TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()),
                        500);
        rlTopLayout.startAnimation(resizeY);
        CustomAnimationUtils.scale(rlUserAvatarLayout, 1.85714285f, 1f, 500, null);
        CustomAnimationUtils.fadeIn(tvMainTimer, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                tvMainTimer.setVisibility(View.VISIBLE);
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;
        float dp110 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                110, getResources().getDisplayMetrics());
        // Horizontal offset the avatar starts from. For a 1080 px wide display at density 3, 110
        // dp is 330 px, so cx = (1080 - 330) / 2 = 375 px.
        int cx = (int) ((deviceWidth - dp110) / 2f);
        CustomAnimationUtils.translateX(rlUserAvatarLayout, cx, 0f, 500, null);

        float scaledPixel75 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                75, getResources().getDisplayMetrics());
        CustomAnimationUtils.translateY(rlUserAvatarLayout, scaledPixel75, 0f, 500, null);

        CustomAnimationUtils.fadeOut(rlControlStatuses, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlControlStatuses.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) rlControlStatuses.getLayoutParams();
                int scaledPixel95 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        95, getResources().getDisplayMetrics());
                params.topMargin = scaledPixel95;
                rlControlStatuses.setLayoutParams(params);
            }
        });

        // Slides the controls from the offset last computed in deactivateVideoCall back to 0. The
        // field is 0 until that method has run once, so the slide then covers no distance.
        CustomAnimationUtils.translateY(rlControlLayout, yControlLayout, 0f, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                CustomAnimationUtils.fadeIn(vControlLayoutBackground, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        vControlLayoutBackground.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        CustomAnimationUtils.fadeIn(rlBigVideoLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rlBigVideoLayout.setVisibility(View.VISIBLE);
            }
        });
        CustomAnimationUtils.fadeIn(rlSmallVideoLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rlSmallVideoLayout.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Switches to the audio-only layout. The timer, the control background and both video layouts
     * fade out. Once the background is gone, the status block returns with a 75 dp margin, the top
     * area grows to 160 dp, the avatar scales up and moves to its offset, and the controls slide
     * down.
     */
    private void deactivateVideoCall() {
        isCameraActive = false;

        CustomAnimationUtils.fadeOut(tvMainTimer, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                tvMainTimer.setVisibility(View.INVISIBLE);
            }
        });
        CustomAnimationUtils.fadeOut(vControlLayoutBackground, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                CustomAnimationUtils.fadeIn(rlControlStatuses, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        rlControlStatuses.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) rlControlStatuses.getLayoutParams();
                        int scaledPixel75 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                75, getResources().getDisplayMetrics());
                        params.topMargin = scaledPixel75;
                        rlControlStatuses.setLayoutParams(params);
                    }
                });

                CustomAnimationUtils.ResizeHeightAnimation resizeY =
                        new CustomAnimationUtils.ResizeHeightAnimation(rlTopLayout,
                                (int) TypedValue.applyDimension
                                        (TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics()),
                                500);
                rlTopLayout.startAnimation(resizeY);
                CustomAnimationUtils.scale(rlUserAvatarLayout, 1f, 1.85714285f, 500, null);

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int deviceWidth = size.x;
                float dp110 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        110, getResources().getDisplayMetrics());
                int cx = (int) ((deviceWidth - dp110) / 2f);
                CustomAnimationUtils.translateX(rlUserAvatarLayout, 0f, cx, 500, null);

                float scaledPixel75 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        75, getResources().getDisplayMetrics());
                CustomAnimationUtils.translateY(rlUserAvatarLayout, 0f, scaledPixel75, 500, null);

                vControlLayoutBackground.setVisibility(View.INVISIBLE);
                // The distance is measured in the callback, after layout. For example, with a 900
                // px bottom area, a 200 px end-call area, a 300 px control layout and 40 dp = 120
                // px at density 3, the result is 900 - 200 - 300 - 120 = 280 px.
                yControlLayout = (int) (rlBottomLayout.getHeight() -
                        rlEndCallLayout.getHeight() -
                        rlControlLayout.getHeight() -
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                40, getResources().getDisplayMetrics()));

                CustomAnimationUtils.translateY(rlControlLayout, 0f, yControlLayout, 500, null);
            }
        });
        CustomAnimationUtils.fadeOut(rlBigVideoLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlBigVideoLayout.setVisibility(View.INVISIBLE);
            }
        });
        CustomAnimationUtils.fadeOut(rlSmallVideoLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlSmallVideoLayout.setVisibility(View.INVISIBLE);
            }
        });

    }

    private void activateAddContact() {

    }

    private void deactivateAddContact() {

    }

    /**
     * Completion hook for deactivateKeypad, used to chain the end-of-call animations after the
     * keypad closes.
     */
    private interface OnAnimationEndedListener {
        void onAnimationEnded();
    }

    /**
     * Downward slide distance of the control layout; deactivateVideoCall writes it and
     * activateVideoCall reads it.
     */
    int yControlLayout = 0;

    /**
     * Forwards the end-call click to the host; it does nothing while lEndCall is null.
     */
    public void OnEndCall() {
        if (lEndCall != null) {
            lEndCall.onEndVideoCallClicked();
        }
    }

    /**
     * Records the screen with Tools.trackScreen, then requires the context to implement
     * OnEndVideoCallButton. Otherwise it rethrows the ClassCastException with a message naming the
     * context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("InCall Zipt");

        try {
            lEndCall = (OnEndVideoCallButton) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnEndVideoCallButton");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lEndCall = null;
    }

    /**
     * Does nothing when the fragment has no activity or the activity is not a CallActivity.
     */
    private void setAudioDevice(RTCAudioManager.AudioDevice audioDevice) {
        if (getActivity() instanceof CallActivity) {
            ((CallActivity) getActivity()).setAudioDevice(audioDevice);
        }
    }

    private void setMicrophoneMute(boolean mute) {
        if (getActivity() instanceof CallActivity) {
            ((CallActivity) getActivity()).setMicrophoneMute(mute);
        }
    }

    /**
     * Returns whole seconds, truncated. For example, an updatedTime of 125400 ms gives 125.
     */
    public int getDuration() {
        return (int) (updatedTime / 1000);
    }

    /**
     * Plays a local tone only for the twelve keypad symbols; any other key skips the tone. Every
     * key, symbol or not, is still sent to ZiptService under the "dtmf" action.
     */
    private void onDTMFKey(String key, int durationMs) {
        if (dtmfPlayer != null) {
            if ("1".equals(key)) {
                dtmfPlayer.start("1", durationMs);
            } else if ("2".equals(key)) {
                dtmfPlayer.start("2", durationMs);
            } else if ("3".equals(key)) {
                dtmfPlayer.start("3", durationMs);
            } else if ("4".equals(key)) {
                dtmfPlayer.start("4", durationMs);
            } else if ("5".equals(key)) {
                dtmfPlayer.start("5", durationMs);
            } else if ("6".equals(key)) {
                dtmfPlayer.start("6", durationMs);
            } else if ("7".equals(key)) {
                dtmfPlayer.start("7", durationMs);
            } else if ("8".equals(key)) {
                dtmfPlayer.start("8", durationMs);
            } else if ("9".equals(key)) {
                dtmfPlayer.start("9", durationMs);
            } else if ("0".equals(key)) {
                dtmfPlayer.start("0", durationMs);
            } else if ("*".equals(key)) {
                dtmfPlayer.start("*", durationMs);
            } else if ("#".equals(key)) {
                dtmfPlayer.start("#", durationMs);
            }
        }

        // The caller's own number goes through UserHelper.prepareNumber before it is sent. The
        // remote number is sent as selectedNumber unchanged.
        String phoneNumber = UserHelper.prepareNumber(UserHelper.getMyPhoneNumber());
        UserHelper.prepareNumber(selectedNumber);

        Intent intent = new Intent(getActivity(), ZiptService.class);
        intent.putExtra("action", "dtmf");
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("remotePhoneNumber", selectedNumber);
        intent.putExtra("key", key);
        getActivity().startService(intent);
    }

}
