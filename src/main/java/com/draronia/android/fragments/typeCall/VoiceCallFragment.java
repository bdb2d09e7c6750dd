/*
 * Runs the screen for a single voice call. The contact, number and call direction come from the
 * fragment arguments and fill the header, avatar and status texts. The fragment then asks
 * ZiptService to place or answer the call, and for outgoing calls also to play ringback. The host
 * activity later calls responseAnswered, callEnded or responseDeclinedOrError; these stop the
 * spinner and timer, dim the controls and show a status, then can finish the activity with a
 * result holding the start time and duration. Buttons toggle speaker and mute through
 * CallActivity, open a DTMF keypad whose keys play tones and go to the service, or end the call
 * through the OnEndVoiceCallButton host. Boolean flags record which panels are open so each
 * animated transition runs the matching reverse.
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
import android.util.Log;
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
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Const;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.DtmfPlayer;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;
import com.draronia.android.views.BlurringView;
import com.draronia.android.views.KeypadView;

/**
 * The hosting context must implement OnEndVoiceCallButton, or onAttach throws. Audio routing and
 * mute only take effect when the host is a CallActivity. finishCallActivity casts the host to
 * CallActivity with no check.
 */
public class VoiceCallFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
    KeypadView.OnKeyClicked {

    /**
     * These keys are written by newInstance and read back in onCreate, so both sides must use the
     * same key.
     */
    private static final String ARG_USER = "UserArg";
    private static final String ARG_CALL = "CallArg";
    private static final String ARG_SELECTED_NUMBER = "SelectedNumber";

    /**
     * Set only from the arguments in onCreate. onViewCreated dereferences it with no null check,
     * so the fragment has to be created through newInstance with a non-null user.
     */
    Users user;
    /**
     * Chooses between the outgoing path (spinner, ringback, timer hidden until answered) and the
     * answering path (timer starts at once).
     */
    Call callType;
    String selectedNumber;
    /**
     * Label for the number type, computed once in onViewCreated. The end, error and answered
     * handlers write it back into tvCallingWhat so the "calling..." text is replaced.
     */
    String numberType;

    ImageView ivBgUserImage;
    BlurringView bvBgUserImage;

    RelativeLayout rlTopLayout;
    TextView tvZiptCallStatus;
    ImageView ivBgTopLayout;
    TextView tvUserName;
    TextView tvMainVideoTimer;

    RelativeLayout rlBottomLayout;

    RelativeLayout rlControlStatuses;
    TextView tvCallingWhat;
    TextView tvMobileNumber;
    TextView tvMainTimer;
    TextView tvErrorMsg;

    RelativeLayout rlControlLayout;
    View vControlLayoutBackground;
    LinearLayout llControlLayoutInner;
    Button btnSpeaker;
    Button btnMute;
    Button btnKeypad;
    EditText etKeypadOutput;
    KeypadView rlKeypadLayout;
    Button btnHideKeypad;

    RelativeLayout rlBigVideoLayout;

    RelativeLayout rlSmallVideoLayout;
    ImageButton ibReverseMyCamera;

    RelativeLayout rlEndCallLayout;
    ImageView ivRotateImage;
    ImageButton ibEndCall;

    RelativeLayout rlUserAvatarLayout;
    ImageView ivMainUserImage;
    RelativeLayout rlLetterLayout;
    TextView tvUserInitials;

    /**
     * Panel state flags. Every toggle and end handler reads them to pick which animation to run or
     * reverse, so each must change together with the animation it describes.
     */
    boolean isSpeakerActive = false;
    boolean isMuteActive = false;
    boolean isKeypadActive = false;
    boolean isCameraActive = false;

    /**
     * Uptime in milliseconds at the last startTimer call; the runnable measures elapsed time from
     * here.
     */
    private long startTime = 0L;
    /**
     * Created in a field initializer, so it posts to the looper of the thread that builds the
     * fragment. The runnable touches views, so that has to be the main thread.
     */
    private Handler hTimer = new Handler();
    long timeInMilliseconds = 0L;
    /**
     * Added to the elapsed time on every tick. updatedTime holds the running total in milliseconds
     * and becomes the "duration" extra and the basis of getDuration.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Wall-clock milliseconds, set when the view is created rather than when the call is answered.
     * It is reported as "start_time".
     */
    long startCallTime = 0L;
    int secs;
    String finalTime;

    /**
     * Each tick recomputes the elapsed time from uptime, not by counting ticks, so late callbacks
     * do not drift the shown value. For example, updatedTime 125400 gives secs 125, then mins 2
     * and secs 5, shown as "2:05". Minutes never roll into hours, so 3700 s shows "61:40".
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;
            secs = (int) (updatedTime / 1000);

            int mins = secs / 60;
            // After this line secs holds only the seconds within the current minute, not the
            // total.
            secs = secs % 60;
            // Single-digit seconds get a leading zero: 5 becomes "05", while 42 is used as is.
            finalTime = String.format("%d:%s", mins, String.valueOf(secs).length() < 2 ? "0" + secs : secs);

            tvMainVideoTimer.setText(finalTime);
            tvMainTimer.setText(finalTime);
            // Reposts itself every second until stopTimer removes it; nothing else stops the loop.
            hTimer.postDelayed(this, 1000);
        }
    };

    /**
     * Created in onCreate and released in onDestroy. onDTMFKey null-checks it before playing a
     * tone.
     */
    DtmfPlayer dtmfPlayer;

    public VoiceCallFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user                the contact of the call.
     * @param selectedPhoneNumber the phone number of the call.
     * @param callType            type of call calling/incoming.
     * @return A new instance of fragment VoiceCallFragment.
     */
    public static VoiceCallFragment newInstance(Users user, String selectedPhoneNumber, Call callType) {
        VoiceCallFragment fragment = new VoiceCallFragment();
        Bundle args = new Bundle();
        // The enum is stored as Serializable; onCreate casts it back to Call.
        args.putParcelable(ARG_USER, user);
        args.putSerializable(ARG_CALL, callType);
        args.putString(ARG_SELECTED_NUMBER, selectedPhoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, user, callType and selectedNumber stay null. onViewCreated needs
        // user, so the arguments are effectively required.
        if (getArguments() != null) {
            user = getArguments().getParcelable(ARG_USER);
            callType = (Call) getArguments().getSerializable(ARG_CALL);
            selectedNumber = getArguments().getString(ARG_SELECTED_NUMBER);
        }
        dtmfPlayer = new DtmfPlayer(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the handler stops writing to views of a destroyed fragment.
        stopTimer();
        if (dtmfPlayer != null) {
            dtmfPlayer.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_voice_call, container, false);

        ivBgUserImage = (ImageView) rootView.findViewById(R.id.big_image_blur);
        bvBgUserImage = (BlurringView) rootView.findViewById(R.id.blurring_view);
        // The blur overlay draws from ivBgUserImage. The image-loading callbacks later invalidate
        // it so the blur is recomputed once the bitmap arrives.
        bvBgUserImage.setBlurredView(ivBgUserImage);

        rlTopLayout = (RelativeLayout) rootView.findViewById(R.id.layout_top);
        ivBgTopLayout = (ImageView) rootView.findViewById(R.id.top_background_image);
        tvZiptCallStatus = (TextView) rootView.findViewById(R.id.zipt_call_status);
        tvUserName = (TextView) rootView.findViewById(R.id.user_name);
        tvMainVideoTimer = (TextView) rootView.findViewById(R.id.main_video_timer);

        rlBottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);

        rlControlStatuses = (RelativeLayout) rootView.findViewById(R.id.middle_control_statuses);
        tvCallingWhat = (TextView) rootView.findViewById(R.id.calling_what_text);
        tvMobileNumber = (TextView) rootView.findViewById(R.id.calling_mobile_number_text);
        tvMainTimer = (TextView) rootView.findViewById(R.id.main_timer);
        tvErrorMsg = (TextView) rootView.findViewById(R.id.error_text);

        rlControlLayout = (RelativeLayout) rootView.findViewById(R.id.control_layout);
        vControlLayoutBackground = rootView.findViewById(R.id.control_layout_background);
        llControlLayoutInner = (LinearLayout) rootView.findViewById(R.id.control_layout_inner);
        etKeypadOutput = (EditText) rootView.findViewById(R.id.et_keypad_output);
        rlKeypadLayout = (KeypadView) rootView.findViewById(R.id.keypad_layout);
        // Key presses reach onKeyClicked. The touch listener lets onTouch consume touches on the
        // keypad area so they do not reach views underneath.
        rlKeypadLayout.setOnClickKeyListener(this);
        rlKeypadLayout.setOnTouchListener(this);

        rlBigVideoLayout = (RelativeLayout) rootView.findViewById(R.id.big_video_view_layout);

        rlSmallVideoLayout = (RelativeLayout) rootView.findViewById(R.id.small_video_view_layout);
        ibReverseMyCamera = (ImageButton) rootView.findViewById(R.id.reverse_camera_btn);
        ibReverseMyCamera.setOnClickListener(this);

        btnSpeaker = (Button) rootView.findViewById(R.id.btn_speaker);
        btnSpeaker.setOnClickListener(this);
        btnMute = (Button) rootView.findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnKeypad = (Button) rootView.findViewById(R.id.btn_keypad);
        btnKeypad.setOnClickListener(this);
        btnHideKeypad = (Button) rootView.findViewById(R.id.hide_keypad_button);
        btnHideKeypad.setOnClickListener(this);

        rlEndCallLayout = (RelativeLayout) rootView.findViewById(R.id.end_call_layout);
        ivRotateImage = (ImageView) rootView.findViewById(R.id.rotate_around_call_btn);
        ibEndCall = (ImageButton) rootView.findViewById(R.id.end_call_button);
        ibEndCall.setOnClickListener(this);

        rlUserAvatarLayout = (RelativeLayout) rootView.findViewById(R.id.user_avatar_layout);
        ivMainUserImage = (ImageView) rootView.findViewById(R.id.main_user_image);
        rlLetterLayout = (RelativeLayout) rootView.findViewById(R.id.letter_layout);
        tvUserInitials = (TextView) rootView.findViewById(R.id.user_initials);

        // The speaker button is usable from the start, even while an outgoing call is still
        // ringing; mute and keypad keep the state set in the layout.
        btnSpeaker.setEnabled(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Picks the status text, header pattern, header colour and analytics screen name according
        // to user.isZipt().
        if (user.isZipt()) {
            Tools.trackScreen("InCall Zipt");
            tvZiptCallStatus.setText(getString(R.string.keyZiptcall));
            ivBgTopLayout.setImageDrawable(getResources().getDrawable(R.drawable.img_pattern_contact_incall_zipt));
            rlTopLayout.setBackgroundColor(getResources().getColor(R.color.zipt));
        } else {
            Tools.trackScreen("InCall ZiptOut");
            tvZiptCallStatus.setText(getString(R.string.keyZiptoutcall));
            ivBgTopLayout.setImageDrawable(getResources().getDrawable(R.drawable.img_pattern_contact_incall_zipt_out));
            rlTopLayout.setBackgroundColor(getResources().getColor(R.color.contact_blue));
        }

        startCallTime = System.currentTimeMillis();

        tvUserName.setText(user.getName());
        tvMobileNumber.setText(selectedNumber);
        // The type comes from the user's first stored number, so getNumbers() must not be empty or
        // get(0) throws. A type missing from NUMBER_TYPE falls back to the mobile label.
        Integer nType = Const.MimeNumberType.NUMBER_TYPE.get(user.getNumbers().get(0).getNumberType());
        numberType = nType == null ? getResources().getString(R.string.keyMobile) : getResources().getString(nType);
        // Outgoing: shows "calling <type>..." and hides the timer, and responseAnswered later
        // fades the timer in. Answering: shows just the type and starts counting at once.
        if (callType == Call.CALLING) {
            tvCallingWhat.setText(java.lang.String.format("%s %s%s", getString(R.string.calling), numberType.toLowerCase(), getString(R.string.three_dots)));
            tvMainTimer.setVisibility(View.INVISIBLE);
            stopTimer();
        } else {
            tvCallingWhat.setText(numberType);
            startTimer();
        }

        // The cast requires the layout to give rlLetterLayout a GradientDrawable background.
        // Color.parseColor throws IllegalArgumentException if getColorHex() is not a valid colour
        // string.
        GradientDrawable bgShape = (GradientDrawable) rlLetterLayout.getBackground();
        bgShape.setColor(Color.parseColor(user.getColorHex()));

        // When the name equals the number, the contact has no separate name. The initials circle
        // is then hidden and a generic avatar matching the call kind is shown instead.
        if (user.getName().equals(selectedNumber)) {
            rlLetterLayout.setVisibility(View.INVISIBLE);
            if (user.isZipt()) {
                ivMainUserImage.setImageResource(R.drawable.img_zipt_call_noimage_avatar);
            } else {
                ivMainUserImage.setImageResource(R.drawable.img_zipt_out_call_noimage_avatar);
            }
        } else {
            rlLetterLayout.setBackgroundDrawable(bgShape);
            tvUserInitials.setText(Tools.getInitials(user.getName()));
        }


        tvUserName.setText(user.getName());
        // A web photo URL takes precedence over a local photo. If neither is present, the initials
        // circle stays visible.
        if (!TextUtils.isEmpty(user.getWebPhotoUrl())) {
            // Fills the background image and then invalidates the blurring view so it re-blurs the
            // new bitmap. A failed load leaves the background unchanged.
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivBgUserImage, new ImageLoadingListener() {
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
            // Only a successful load hides the initials circle. On failure or cancellation the
            // initials remain over the avatar.
            ImageLoader.getInstance().displayImage(user.getWebPhotoUrl(), ivMainUserImage, new ImageLoadingListener() {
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
        } else if (!TextUtils.isEmpty(user.getUserPhotoRawPath())) {
            // The local branch is entered when the raw path is non-empty and loads from
            // getUserPhotoFilePath().
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivBgUserImage, new ImageLoadingListener() {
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
            // Same as the web case: the initials circle is hidden only after the local photo has
            // loaded.
            ImageLoader.getInstance().displayImage(user.getUserPhotoFilePath(), ivMainUserImage, new ImageLoadingListener() {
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

        // Outgoing calls get the spinning ring around the end button and a "call" request to the
        // service.
        if (callType == Call.CALLING) {
            startRotating();
            Intent callIntent = new Intent(getActivity(), ZiptService.class);
            callIntent.putExtra("action", "call");
            // The call is placed to selectedNumber, the number shown on screen.
            callIntent.putExtra("origin", selectedNumber);
            callIntent.putExtra("video", false);
            // Tells the service whether the contact is of the isZipt() kind.
            callIntent.putExtra("ziptCall", user != null && user.isZipt());
            getActivity().startService(callIntent);
        } else {
            // For any other call type the service is told to answer; no number is passed.
            Intent answerIntent = new Intent(getActivity(), ZiptService.class);
            answerIntent.putExtra("action", "answer");
            getActivity().startService(answerIntent);
        }

        // Sent after the call request so ringback is asked for once the call is under way; audio
        // starts on the earpiece.
        if (callType == Call.CALLING) {
            setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
            Intent callIntent = new Intent(getActivity(), ZiptService.class);
            callIntent.putExtra("action", "ringback");
            getActivity().startService(callIntent);
        }
    }

    /**
     * Called by the host when the remote side answers. startTimer resets startTime, so the timer
     * counts from the moment of answering, not from the first ring.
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
        // If the speaker was switched on while ringing, the speaker route is applied again 500 ms
        // after answering, through a new Handler on the calling thread's looper.
        if (isSpeakerActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("ZIPT_CLIENT_DEBUG", "Activating speakers one more time.");
                    activateSpeaker();
                }
            }, 500);
        }
    }

    /**
     * Switches the speaker off first. An open keypad is closed, and the end animation runs only
     * once the close sequence begins fading the statuses back in. This keeps the two animation
     * sets from overlapping on the same views.
     */
    public void callEnded(final boolean isFinishActivity) {
        if (isSpeakerActive) {
            deactivateSpeaker();
        }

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
     * Stopping the timer freezes updatedTime, which finishCallActivity then reports as the
     * duration. The end button is disabled so the end cannot be triggered again while the fade
     * runs. Finishing is chained to the end of the fade so the status text stays readable.
     */
    public void callEndedAnimation(final boolean isFinishActivity) {
        stopRotating();
        stopTimer();
        disableControlButtons(true);
        ibEndCall.setEnabled(false);
        tvCallingWhat.setText(numberType);
        tvErrorMsg.setText(getString(R.string.call_ended));
        // In video mode the error text is shown directly and the whole status block fades back in
        // over the video. Otherwise only the error text fades in.
        if (isCameraActive) {
            tvErrorMsg.setVisibility(View.VISIBLE);
            CustomAnimationUtils.fadeOut(tvMainVideoTimer, 500, null);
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
     * Same keypad handling as callEnded, but the speaker route is left unchanged here.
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

    public void responseDeclinedOrErrorAnimation(final String reason, final boolean isFinishActivity) {
        stopRotating();
        stopTimer();
        disableControlButtons(true);
        tvCallingWhat.setText(numberType);
        ibEndCall.setEnabled(false);
        // An empty or null reason keeps whatever text tvErrorMsg already holds.
        if (!TextUtils.isEmpty(reason)) {
            tvErrorMsg.setText(reason);
        }
        if (isCameraActive) {
            tvErrorMsg.setVisibility(View.VISIBLE);
            CustomAnimationUtils.fadeOut(tvMainVideoTimer, 500, null);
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
     * With false, nothing happens and the activity stays open. With true, the activity finishes
     * 1000 ms later with RESULT_OK. The attached and not-finishing check stops a late callback
     * from setting a result on a closed screen. "duration" is in milliseconds, while getDuration
     * returns seconds.
     */
    public void finishCallActivity(final boolean isFinishActivity) {
        if (isFinishActivity) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Needs the host to be a CallActivity; the cast throws ClassCastException
                        // for any other activity.
                        CallActivity.TypeCall typeCall = ((CallActivity) getActivity()).resolveTypeCall();
                        Intent intent = new Intent();
                        intent.putExtra("user", user);
                        intent.putExtra("selected_number", selectedNumber);
                        intent.putExtra("start_time", startCallTime);
                        intent.putExtra("duration", updatedTime);
                        intent.putExtra("type_call", typeCall.getId());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Loads the infinite rotation resource and applies it to the ring image; it runs until
     * stopRotating clears it.
     */
    private void startRotating() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivRotateImage.startAnimation(anim);
    }

    /**
     * Tolerates a call before the view exists. clearAnimation halts the spin, and the fade then
     * hides the ring, setting INVISIBLE only when the fade ends.
     */
    private void stopRotating() {
        if (ivRotateImage != null) {
            ivRotateImage.clearAnimation();
            CustomAnimationUtils.fadeOut(ivRotateImage, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ivRotateImage.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Resets the start point, so each call restarts the count; timeSwapBuff is still added on
     * every tick. A delay of 0 makes the first label update happen on the next loop pass.
     */
    private void startTimer() {
        startTime = SystemClock.uptimeMillis();
        hTimer.postDelayed(updateTimerThread, 0);
    }

    /**
     * Removes every pending post of the runnable; harmless if none is queued.
     */
    private void stopTimer() {
        hTimer.removeCallbacks(updateTimerThread);
    }

    /**
     * With animation, the control row fades from alpha 1 to 0.5, unless it is already at 0.5,
     * which stops a second dimming from replaying. The keypad path passes false because it fades
     * the whole row out itself. The buttons are disabled in both cases.
     */
    private void disableControlButtons(boolean isAnimationOn) {
        if (isAnimationOn && rlControlLayout != null && rlControlLayout.getAlpha() != 0.5F) {
            CustomAnimationUtils.fadeIn(rlControlLayout, 500, 1, 0.5F, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlControlLayout.setAlpha(0.5F);
                }
            });
        }
        btnSpeaker.setEnabled(false);
        btnMute.setEnabled(false);
        btnKeypad.setEnabled(false);
    }

    /**
     * The reverse of disableControlButtons: it fades from 0.5 to 1 only when alpha is not already
     * 1, and always re-enables the three buttons.
     */
    private void enableControlButtons(boolean isAnimationOn) {
        if (isAnimationOn && rlControlLayout.getAlpha() != 1) {
            CustomAnimationUtils.fadeIn(rlControlLayout, 500, 0.5F, 1, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rlControlLayout.setAlpha(1);
                }
            });
        }
        btnSpeaker.setEnabled(true);
        btnMute.setEnabled(true);
        btnKeypad.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Speaker and mute toggle on their flags. The keypad button only opens the keypad, and
        // only the hide button closes it.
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
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for the keypad container consumes the touch, so taps on gaps between keys
        // do not fall through to the controls underneath.
        boolean hijackTouch = false;
        switch (v.getId()) {
            case R.id.keypad_layout:
                hijackTouch = true;
                break;
        }
        return hijackTouch;
    }

    @Override
    public void onKeyClicked(String key) {
        // Each key plays a 750 ms tone, goes to the service and is appended to the output field.
        // For example, "1" then "#" shows "1#".
        onDTMFKey(key, 750);
        etKeypadOutput.setText(String.format("%s%s", etKeypadOutput.getText(), key));
    }

    /**
     * Sets the flag, paints the button active and routes audio to the speakerphone through the
     * host. deactivateSpeaker is the exact reverse, back to the earpiece.
     */
    private void activateSpeaker() {
        isSpeakerActive = true;
        btnSpeaker.setTextColor(getResources().getColor(R.color.zipt));
        btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_speaker_active), null, null);
        setAudioDevice(RTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }

    private void deactivateSpeaker() {
        isSpeakerActive = false;
        btnSpeaker.setTextColor(getResources().getColor(R.color.light_gray));
        btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_speaker), null, null);
        setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
    }

    /**
     * Mute only records the flag, restyles the button and asks the host to mute the microphone.
     * The call itself is not held.
     */
    private void activateMute() {
        isMuteActive = true;
        btnMute.setTextColor(getResources().getColor(R.color.zipt));
        btnMute.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_mute_active), null, null);
        setMicrophoneMute(true);
    }

    private void deactivateMute() {
        isMuteActive = false;
        btnMute.setTextColor(getResources().getColor(R.color.light_gray));
        btnMute.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_mute), null, null);
        setMicrophoneMute(false);
    }

    /**
     * Opening sequence: without video, the avatar shrinks to about 0.77 of its size and rises 20
     * dp (60 px at density 3); with video, the small video fades out. Controls and statuses then
     * fade. Only after the status fade ends does the hide button take the keypad button's measured
     * size and fade in with the keypad. The output field is emptied at that point.
     */
    private void activateKeypad() {
        isKeypadActive = true;
        disableControlButtons(false);
        btnKeypad.setTextColor(getResources().getColor(R.color.zipt));
        btnKeypad.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_keypad_active), null, null);
        // Negative because translationY moves upward; deactivateKeypad recomputes the same value
        // to reverse it.
        float to = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        if (!isCameraActive) {
            CustomAnimationUtils.scale(rlUserAvatarLayout, 1, 0.7692308F, 500, null);
            CustomAnimationUtils.translateY(rlUserAvatarLayout, 0, to, 500, null);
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
                int h = btnKeypad.getHeight();
                int w = btnKeypad.getWidth();
                // Copying width and height requires btnKeypad to have been laid out already, which
                // is true by the time this fade ends.
                RelativeLayout.LayoutParams keyParams = (RelativeLayout.LayoutParams) btnHideKeypad.getLayoutParams();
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
                        etKeypadOutput.setText("");
                        rlKeypadLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Reverses activateKeypad: the avatar goes back from about 0.77 to 1 and from -20 dp to 0. The
     * optional listener runs when the statuses start fading back in, which callEnded and
     * responseDeclinedOrError use to start their own animation.
     */
    private void deactivateKeypad(final OnAnimationEndedListener onAnimationEndedListener) {
        isKeypadActive = false;
        enableControlButtons(false);
        btnKeypad.setTextColor(getResources().getColor(R.color.light_gray));
        btnKeypad.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_incall_keypad), null, null);
        float from = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        if (!isCameraActive) {
            CustomAnimationUtils.scale(rlUserAvatarLayout, 0.7692308F, 1, 500, null);
            CustomAnimationUtils.translateY(rlUserAvatarLayout, from, 0, 500, null);
        }
        // The keypad is hidden and its output cleared before the controls return, so reopening
        // always starts with an empty field.
        CustomAnimationUtils.fadeOut(rlKeypadLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlKeypadLayout.setVisibility(View.INVISIBLE);
                etKeypadOutput.setVisibility(View.INVISIBLE);
                etKeypadOutput.setText("");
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
                // The small video view comes back only if video mode is still on when the keypad
                // fade ends.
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
     * Moves to the video layout. The header shrinks to 100 dp, and the avatar scales to about
     * 0.54, rises 85 dp and slides left. Example on a 1080 px wide screen at density 3: toX = 540
     * - 105 - 60 = 375, so the avatar moves 375 px left. The control row then rises above the
     * end-call area, gains 30 dp padding and shows its background.
     */
    private void activateVideoCall() {
        isCameraActive = true;
        CustomAnimationUtils.ResizeHeightAnimation resizeY = new CustomAnimationUtils.ResizeHeightAnimation(
                rlTopLayout, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()), 500);
        rlTopLayout.startAnimation(resizeY);
        CustomAnimationUtils.scale(rlUserAvatarLayout, 1, 0.53846157F, 500, null);
        CustomAnimationUtils.fadeIn(tvMainVideoTimer, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                tvMainVideoTimer.setVisibility(View.VISIBLE);
            }
        });
        float toY = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
        CustomAnimationUtils.translateY(rlUserAvatarLayout, 0, toY, 500, null);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int toX = (int) (size.x / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics()) -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        CustomAnimationUtils.translateX(rlUserAvatarLayout, 0, -toX, 500, null);
        CustomAnimationUtils.fadeOut(rlControlStatuses, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlControlStatuses.setVisibility(View.INVISIBLE);
            }
        });
        // The rise distance is taken from the current laid-out heights and stored for
        // deactivateVideoCall. Example: bottom 900, end-call 200, controls 250 gives 450 px up.
        // The layout must already be measured, or every height is 0.
        yControlLayout = rlBottomLayout.getHeight() - rlEndCallLayout.getHeight() - rlControlLayout.getHeight();
        CustomAnimationUtils.translateY(rlControlLayout, 0, -yControlLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                int paddingTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                llControlLayoutInner.setPadding(0, paddingTopBottom, 0, paddingTopBottom);
            }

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
                rlSmallVideoLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Written only by activateVideoCall. It must hold that distance before deactivateVideoCall
     * runs, which slides the row back down by it.
     */
    int yControlLayout = 0;

    /**
     * Reverses video mode. Video timer and big and small video views fade out. Once the control
     * background has faded, the statuses return, the header grows back to 160 dp, and the avatar's
     * scale and offsets reverse. The padding is removed and the row slides down by the stored
     * yControlLayout.
     */
    private void deactivateVideoCall() {
        isCameraActive = false;
        CustomAnimationUtils.fadeOut(tvMainVideoTimer, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                tvMainVideoTimer.setVisibility(View.INVISIBLE);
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
                    }
                });
                CustomAnimationUtils.ResizeHeightAnimation resizeY = new CustomAnimationUtils.ResizeHeightAnimation(
                        rlTopLayout, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics()), 500);
                rlTopLayout.startAnimation(resizeY);
                CustomAnimationUtils.scale(rlUserAvatarLayout, 0.53846157F, 1, 500, null);
                float fromY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
                CustomAnimationUtils.translateY(rlUserAvatarLayout, -fromY, 0, 500, null);
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Recomputed from the current display width; it equals the earlier toX only if the
                // width has not changed since activateVideoCall.
                int fromX = (int) (size.x / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics()) -
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
                CustomAnimationUtils.translateX(rlUserAvatarLayout, -fromX, 0, 500, null);
                vControlLayoutBackground.setVisibility(View.INVISIBLE);
                llControlLayoutInner.setPadding(0, 0, 0, 0);
                CustomAnimationUtils.translateY(rlControlLayout, -yControlLayout, 0, 500, null);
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

    private void OnEndCall() {
        // The listener is null after onDetach, so an end click at that point is ignored.
        if (lEndCall != null) {
            lEndCall.onEndVoiceCallClicked();
        }
    }

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    OnEndVoiceCallButton lEndCall;

    /**
     * Implemented by the hosting context, which decides how to hang up when the end button is
     * pressed.
     */
    public interface OnEndVoiceCallButton {
        void onEndVoiceCallClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming it, rather than later on an end click.
            lEndCall = (OnEndVoiceCallButton) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnEndVoiceCallButton");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment never calls back into an activity that
        // is going away.
        lEndCall = null;
    }

    private void setAudioDevice(RTCAudioManager.AudioDevice audioDevice) {
        // Only a CallActivity host can route audio; for any other host the request is silently
        // dropped. setMicrophoneMute below follows the same rule.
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
     * Only the twelve keypad symbols 0-9, * and # produce a local tone; any other string plays
     * nothing. Every key is still sent to the service as a "dtmf" request together with the user's
     * own prepared number.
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
        String phoneNumber = UserHelper.prepareNumber(UserHelper.getMyPhoneNumber());
        UserHelper.prepareNumber(selectedNumber);
        Intent intent = new Intent(getActivity(), ZiptService.class);
        intent.putExtra("action", "dtmf");
        intent.putExtra("phoneNumber", phoneNumber);
        // The remote number is sent as selectedNumber holds it.
        intent.putExtra("remotePhoneNumber", selectedNumber);
        intent.putExtra("key", key);
        getActivity().startService(intent);
    }

    /**
     * One-shot callback used to run an end or error animation after the keypad-close sequence.
     */
    private interface OnAnimationEndedListener {
        public void onAnimationEnded();
    }

    /**
     * Whole seconds of the last timer value, truncated: 125400 ms returns 125. It stays 0 for an
     * outgoing call that was never answered.
     */
    public int getDuration() {
        return (int) (updatedTime / 1000);
    }

    /**
     * Forwards the hold state to the service as a "holdmsg" request. It needs an attached
     * activity, since getActivity() is used to build and send the intent.
     */
    public void onHold(boolean hold) {
        Intent callIntent = new Intent(getActivity(), ZiptService.class);
        callIntent.putExtra("action", "holdmsg");
        callIntent.putExtra("hold", hold);
        getActivity().startService(callIntent);
    }

    /**
     * CALLING is an outgoing call still waiting for an answer. IN_CALL covers every other case,
     * which onViewCreated treats as answered from the start.
     */
    public enum Call {
        CALLING,
        IN_CALL
    }

}
