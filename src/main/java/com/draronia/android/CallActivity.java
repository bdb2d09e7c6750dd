/*
 * Runs the screen for a single voice or video call, picking an incoming-call, voice or video
 * fragment from the CallMode in the launching intent. Broadcast receivers registered in onResume
 * turn signaling events (answer, hangup, balance, streams, hold) and device phone-call start/end
 * into calls on the current fragment or requests to ZiptService. Button callbacks from the
 * fragments also end in hangup(), which tells ZiptService to hang up. currentCallMode changes from
 * incoming to in-call when the user answers, while originalCallMode and isAnswered keep what is
 * needed to classify the call. The call is written to the database once, on hangup, and an
 * analytics event is sent from finish(); audio routing goes through RTCAudioManager and
 * BluetoothWrapper, which are created in onCreate and released in onDestroy.
 */
package com.draronia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.octo.android.robospice.SpiceManager;
import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeCall.IncomingCallFragment;
import com.draronia.android.fragments.typeCall.VideoCallFragment;
import com.draronia.android.fragments.typeCall.VoiceCallFragment;
import com.draronia.android.gcm.PushHandle;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.rtc.RTCAudioManager;
import com.draronia.android.rtc.RTCAudioManager.AudioDevice;
import com.draronia.android.rtc.bluetooth.BluetoothStatus;
import com.draronia.android.rtc.bluetooth.BluetoothStatusListener;
import com.draronia.android.rtc.bluetooth.BluetoothWrapper;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the fragment button interfaces so that IncomingCallFragment, VoiceCallFragment and
 * VideoCallFragment report answer, decline, message and end clicks straight to this activity, and
 * receives Bluetooth status changes through an empty handler.
 */
public class CallActivity extends BaseActivity implements IncomingCallFragment.OnDeclineButton, IncomingCallFragment.OnMessageButton, IncomingCallFragment.OnAnswerButton, VoiceCallFragment.OnEndVoiceCallButton, VideoCallFragment.OnEndVideoCallButton, BluetoothStatusListener {

    /**
     * Intent extra keys shared by startActivity, which writes them, and onCreate, which reads the
     * user, the mode and the normalized number back.
     */
    private static final String ARG_CALL_MODE = "ArgCallMode";
    private static final String ARG_USER = "ArgUser";
    private static final String ARG_SELECTED_PHONE_NUMBER = "SelectedPhoneNumber";


    /**
     * balanceBefore and balanceAfter both start from the same balance snapshot in onCreate, and
     * only onBalance moves balanceAfter, so the cost in trackCallEvent is zero unless a balance
     * broadcast arrived; for example "10.0" before and "9.5" after give a cost of 0.5.
     */
    private String balanceBefore = "";
    private String balanceAfter = "";
    /**
     * Filled from the fragment's getDuration only when a call ends through the empty-reason path
     * of onHangupMethods; otherwise it stays 0 and is reported in the "0-10" bucket.
     */
    private int duration = 0;
    /**
     * Set in onHangup when the call resolves to INCOMING_MISSED; trackCallEvent uses it to pick
     * the "Incoming Missed" event with fewer fields.
     */
    private boolean isMissed = false;
    /**
     * Only read by trackCallEvent, which replaces it with "Not answered" whenever isAnswered is
     * false, so the "Cancel" written on decline never reaches the event for an unanswered call.
     */
    private String endReason = "Success";

    /**
     * currentCallMode moves from INCOMING_* to IN_CALL_* in onAnswerClicked, while
     * originalCallMode keeps the launch mode so resolveTypeCall and trackCallEvent can still tell
     * incoming calls from outgoing ones.
     */
    CallMode currentCallMode;
    CallMode originalCallMode;
    String selectedPhoneNumber;
    Users currentUser;

    /**
     * Each receiver is paired with a flag so that repeated onResume calls register it only once
     * and onDestroy unregisters it only if it was registered.
     */
    ZiptMessageReceiver ziptMsgReceiver;
    boolean ziptMsgReceiverRegistered;

    PhoneCallMessageReceiver phoneCallMsgReceiver;
    boolean phoneCallMsgReceiverRegistered;

    FragmentManager frManager;
    IncomingCallFragment frIncomingCall;
    VoiceCallFragment frVoiceCall;
    VideoCallFragment frVideoCall;

    /**
     * Set only by onAnswer, which runs on the signaling answer broadcast, not by the user's answer
     * tap; it decides between answered and missed or failed in resolveTypeCall and trackCallEvent.
     */
    boolean isAnswered;

    /**
     * onHangup can be reached more than once, from hangup() and from a hangup broadcast, so this
     * flag lets only the first run write the call record.
     */
    private AtomicBoolean isCallSet = new AtomicBoolean();

    RTCAudioManager audioManager;

    // bluetooth
    BluetoothWrapper bluetoothWrapper;

    /**
     * Normalizes the number with Tools.checkPlusZeroPhoneNumber and does nothing when the result
     * is empty or the user has no numbers. From an Activity it starts for result with request code
     * 999 and a fade transition; from any other Context it starts a new task.
     */
    public static void startActivity(Users user, String phoneNumber, long userWebId, CallMode callMode, SpiceManager spiceManager, Context context) {
        String phone = Tools.checkPlusZeroPhoneNumber(phoneNumber);
        Log.d("ZIPT_CLIENT_DEBUG", "CAL ACTIVTY START ACTIVITY");
        if (!TextUtils.isEmpty(phone) && user.getNumbers().size() != 0) {

            Intent intent = new Intent(context, CallActivity.class);
            intent.putExtra(ARG_USER, user);
            intent.putExtra(ARG_CALL_MODE, callMode);
            intent.putExtra(ARG_SELECTED_PHONE_NUMBER, phone);

            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 999);
                ((Activity) context).overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
            } else {
                // Starting an activity from a non-Activity context such as a service or receiver
                // requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws at startActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ZIPT_CLIENT_DEBUG", "CALL ACTIVITY ON CREATE");

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.activity_call);

        // The window flags are applied before any fragment is added so an incoming call can wake
        // the device and show over the lock screen.
        unlockScreen();

        Intent intent = getIntent();
        // When extras are missing, the user, mode and number stay null; a null mode then falls
        // through to the error dialog branch below.
        if (intent != null && intent.getExtras() != null) {
            currentUser = intent.getParcelableExtra(ARG_USER);
            currentCallMode = (CallMode) intent.getSerializableExtra(ARG_CALL_MODE);
            selectedPhoneNumber = intent.getStringExtra(ARG_SELECTED_PHONE_NUMBER);
        }

        balanceBefore = GlobalMe.getMe().getBalance();
        balanceAfter = GlobalMe.getMe().getBalance();
        // Copied before any fragment runs, because onAnswerClicked later overwrites
        // currentCallMode.
        originalCallMode = currentCallMode;

        frManager = getSupportFragmentManager();

        // Incoming modes show the answer/decline fragment with a video flag, while IN_CALL modes
        // are outgoing calls that start in the CALLING state.
        if (currentCallMode == CallMode.INCOMING_CALL_VOICE || currentCallMode == CallMode.INCOMING_CALL_VIDEO) {
            frIncomingCall = IncomingCallFragment.newInstance(currentUser, selectedPhoneNumber,
                    currentCallMode == CallMode.INCOMING_CALL_VIDEO);
            switchContent(frIncomingCall);
        } else if (currentCallMode == CallMode.IN_CALL_VOICE) {
            frVoiceCall = VoiceCallFragment.newInstance(currentUser, selectedPhoneNumber, VoiceCallFragment.Call.CALLING);
            switchContent(frVoiceCall);
        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            frVideoCall = VideoCallFragment.newInstance(currentUser, selectedPhoneNumber, VideoCallFragment.Call.CALLING);
            switchContent(frVideoCall);
        } else {
            // Any other mode, including null, shows a one-button error dialog whose button
            // dismisses it and finishes the activity; the audio and Bluetooth setup below still
            // runs.
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getString(R.string.title_something_went_wrong),
                    getString(R.string.e_d_call_error));
            dialog.setButtonRightText(getString(R.string.dismiss));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                    CallActivity.this.finish();
                }
            });
            dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
        }

        // The audio manager is told to call onAudioManagerChangedState on state changes, and that
        // method currently does nothing.
        audioManager = RTCAudioManager.create(this, new Runnable() {
            @Override
            public void run() {
                onAudioManagerChangedState();
            }
        });
        audioManager.init();

        // Registers this activity as the Bluetooth status listener; onDestroy removes the listener
        // and unregisters so the wrapper does not keep a reference to a destroyed activity.
        bluetoothWrapper = BluetoothWrapper.getInstance(this);
        bluetoothWrapper.setBluetoothStatusListener(this);
        bluetoothWrapper.register();

        // Receivers are only created here; registration happens in onResume so that the flags
        // above govern it.
        ziptMsgReceiver = new ZiptMessageReceiver();
        phoneCallMsgReceiver = new PhoneCallMessageReceiver();
    }

    /**
     * Dismisses the keyguard, shows over the lock screen, turns the screen on and keeps it on for
     * as long as this window is visible.
     */
    private void unlockScreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onAudioManagerChangedState() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ZIPT_CLIENT_DEBUG", "CAL ACTIVTY ON RESUME");
        // Receivers are registered in onResume but unregistered only in onDestroy, so signaling
        // events keep arriving while the activity is paused; the flag stops a second registration
        // on the next resume.
        if (!ziptMsgReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_ANSWER);
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_HANGUP);
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_BALANCE);
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_LOCAL_STREAM);
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_REMOTE_STREAM);
            filter.addAction(ZiptMessageReceiver.INTENT_MSG_ZIPT_ON_HOLD);

            // Not exported: ZiptReceiver and PhoneCallReceiver in this app send these actions.
            Tools.registerNotExported(this, ziptMsgReceiver, filter);
            ziptMsgReceiverRegistered = true;
            Log.d("ZIPT_CLIENT_DEBUG", "ZIPT REGISTER RECEIVER");
        }
        // Listens for device phone calls starting and ending so PhoneCallMessageReceiver can put
        // the app call on hold and take it off hold.
        if (!phoneCallMsgReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PhoneCallMessageReceiver.INTENT_PHONE_CALL_INCOMING_START);
            filter.addAction(PhoneCallMessageReceiver.INTENT_PHONE_CALL_INCOMING_END);

            Tools.registerNotExported(this, phoneCallMsgReceiver, filter);
            phoneCallMsgReceiverRegistered = true;
            Log.d("PHONE_DEBUG", "PHONE Receiver registered!");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("ZIPT_CLIENT_DEBUG", "CAL ACTIVTY ON DESTROY");

        // Releases Bluetooth and audio before super.onDestroy, then restores the default volume
        // stream and finally unregisters any receivers that are still registered.
        if (bluetoothWrapper != null) {
            bluetoothWrapper.unregister();
            bluetoothWrapper.setBluetoothStatusListener(null);
            bluetoothWrapper = null;
        }

        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        super.onDestroy();
        if (ziptMsgReceiverRegistered) {
            unregisterReceiver(ziptMsgReceiver);
            ziptMsgReceiverRegistered = false;
        }

        if (phoneCallMsgReceiverRegistered) {
            unregisterReceiver(phoneCallMsgReceiver);
            phoneCallMsgReceiverRegistered = false;
            Log.d("PHONE_DEBUG", "Receiver unregistered!");
        }
    }

    /**
     * An EARPIECE request is turned into Bluetooth routing when the wrapper reports Bluetooth is
     * usable. For example, EARPIECE with a headset connected turns Bluetooth on and calls
     * focus(true) without setting an audio device, while SPEAKER turns Bluetooth off if it is on,
     * sets the device and calls focus(false). If Bluetooth is preferred but already on, nothing
     * changes.
     */
    public void setAudioDevice(AudioDevice device) {
        boolean preferBluetooth = device == AudioDevice.EARPIECE
                && bluetoothWrapper != null && bluetoothWrapper.canBluetooth();

        Log.d("BLUETOOTH_DEBUG", "preferBluetooth ? " + preferBluetooth);

        if (preferBluetooth) {
            if (bluetoothWrapper != null && !bluetoothWrapper.isBluetoothOn()) {
                Log.d("BLUETOOTH_DEBUG", "Starting bluetooth");
                bluetoothWrapper.setBluetoothOn(true);
                if (audioManager != null) {
                    audioManager.focus(true);
                }
            }
        } else {
            if (bluetoothWrapper != null && bluetoothWrapper.isBluetoothOn()) {
                Log.d("BLUETOOTH_DEBUG", "Stopping bluetooth");
                bluetoothWrapper.setBluetoothOn(false);
            }
            if (audioManager != null) {
                audioManager.setAudioDevice(device);
            }
            if (audioManager != null) {
                audioManager.focus(false);
            }
        }
    }

    public void setMicrophoneMute(boolean isMute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(isMute);
        }
    }

    /**
     * Fragments are tagged with their class's toString, so a fragment of the same class already in
     * the frame is kept and the new instance is not attached; different classes replace each other
     * in main_frame_layout.
     */
    public void switchContent(Fragment newFragment) {
        if (frManager.findFragmentByTag(newFragment.getClass().toString()) == null) {
            frManager.beginTransaction()
                    .replace(R.id.main_frame_layout, newFragment, newFragment.getClass().toString())
                    .commit();
        }
    }

    /**
     * Only switches the UI from the incoming fragment to the IN_CALL fragment of the same media
     * type and updates currentCallMode; isAnswered waits for the answer broadcast handled by
     * onAnswer.
     */
    @Override
    public void onAnswerClicked() {
        if (currentCallMode == CallMode.INCOMING_CALL_VOICE) {
            currentCallMode = CallMode.IN_CALL_VOICE;
            frVoiceCall = VoiceCallFragment.newInstance(currentUser, selectedPhoneNumber, VoiceCallFragment.Call.IN_CALL);
            switchContent(frVoiceCall);
        } else if (currentCallMode == CallMode.INCOMING_CALL_VIDEO) {
            currentCallMode = CallMode.IN_CALL_VIDEO;
            frVideoCall = VideoCallFragment.newInstance(currentUser, selectedPhoneNumber, VideoCallFragment.Call.IN_CALL);
            switchContent(frVideoCall);
        }
    }

    /**
     * Decline shares the hangup path and only adds the end reason for analytics.
     */
    @Override
    public void onDeclineClicked() {
        hangup();
        endReason = "Cancel";
    }

    @Override
    public void onMessageClicked() {
    }

    @Override
    public void onEndVoiceCallClicked() {
        hangup();
    }

    @Override
    public void onEndVideoCallClicked() {
        hangup();
    }

    /**
     * Updates the UI first through onHangup with an empty reason, which takes the immediate
     * branch, then asks ZiptService to hang up the call.
     */
    private void hangup() {
        onHangup("");

        Intent callIntent = new Intent(this, ZiptService.class);
        callIntent.putExtra("action", "hangup");
        startService(callIntent);
    }

    /**
     * Handles the signaling answer. It expects currentCallMode to already be IN_CALL_*, either as
     * an outgoing call or after onAnswerClicked; if it is still an incoming mode, the activity
     * just finishes. Both media types route to EARPIECE, which means Bluetooth when available, and
     * unmute the microphone, and only voice calls enable screen detection on the audio manager.
     */
    public void onAnswer() {
        isAnswered = true;
        if (currentCallMode == CallMode.IN_CALL_VOICE) {
            if (frVoiceCall != null) {
                frVoiceCall.responseAnswered();
            }

            setAudioDevice(AudioDevice.EARPIECE);
            setMicrophoneMute(false);
        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            if (frVideoCall != null) {
                frVideoCall.responseAnswered();
            }
            setAudioDevice(AudioDevice.EARPIECE);
            setMicrophoneMute(false);
        } else {
            finish();
        }

        if (audioManager != null && currentCallMode == CallMode.IN_CALL_VOICE) {
            audioManager.detectScreen(true);
        }
    }

    /**
     * Stops Bluetooth and releases audio focus, then ends the UI according to the reason text.
     * Insufficient-funds reasons keep the screen open behind a top-up dialog. Known codes during
     * an active call ask ZiptService for a busy or unavailable message, or a hangup, and end the
     * fragment 5000 ms later with readable text. Every other reason, including empty or null, ends
     * it at once. Every path then classifies the call and writes it once.
     */
    public void onHangup(final String reason) {

        Log.d("ZIPT_CLIENT_DEBUG", "CALL ACTIVITY ON HANG UP");

        if (bluetoothWrapper != null && bluetoothWrapper.isBluetoothOn()) {
            Log.d("BLUETOOTH_DEBUG", "Stopping bluetooth on hangup!");
            bluetoothWrapper.setBluetoothOn(false);
        }

        if (audioManager != null) {
            audioManager.unFocus();
        }

        // Both funds messages call onHangupMethods with finishActivity false so the fragment shows
        // the error without closing; either dialog button then calls the no-argument
        // onHangupMethods, and the top-up button also opens TopUpActivity first.
        if ("Not enough balance to start this call".equals(reason) || "Insufficient funds.".equals(reason)) {
            onHangupMethods(reason, false);

            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, getString(R.string.insufficient_funds),
                    getString(R.string.insufficient_funds_description));
            dialog.setButtonRightText(getString(R.string.keyCancel));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    onHangupMethods();
                    dialog.dismiss();
                }
            });

            dialog.setButtonLeftText(getString(R.string.keyTopup));
            dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                @Override
                public void onLeftBtnClick() {
                    startActivity(new Intent(CallActivity.this, TopUpActivity.class));
                    onHangupMethods();
                    dialog.dismiss();
                }
            });
            dialog.setButtonRightColor(R.color.gray);
            dialog.setButtonLeftColor(R.color.zipt);

            dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
        } else {
            Log.d("ZIPT_CLIENT_DEBUG", "Hangup error message: " + reason);
            // isCalling() gates each known code, so the same codes arriving while still in an
            // incoming mode skip the delay and go to the final else branch. For example,
            // "USER_BUSY" during IN_CALL_VOICE sends "busymsg" to ZiptService, and 5000 ms later
            // the voice fragment gets "User busy" with finish true.
            if (isCalling() && "Already in a call...".equals(reason)) {
                Intent busyMsgIntent = new Intent(getActivity(), ZiptService.class);
                busyMsgIntent.putExtra("action", "busymsg");
                getActivity().startService(busyMsgIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods(reason, true);
                    }
                }, 5000);
            } else if (isCalling() && "NO_ANSWER".equals(reason)) {
                Intent unavailableMsgIntent = new Intent(getActivity(), ZiptService.class);
                unavailableMsgIntent.putExtra("action", "unavailablemsg");
                getActivity().startService(unavailableMsgIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods("No answer", true);
                    }
                }, 5000);
            } else if (isCalling() && "USER_BUSY".equals(reason)) {
                Intent busyMsgIntent = new Intent(getActivity(), ZiptService.class);
                busyMsgIntent.putExtra("action", "busymsg");
                getActivity().startService(busyMsgIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods("User busy", true);
                    }
                }, 5000);
            } else if (isCalling() && "CALL_REJECTED".equals(reason)) {
                Intent unavailableMsgIntent = new Intent(getActivity(), ZiptService.class);
                unavailableMsgIntent.putExtra("action", "unavailablemsg");
                getActivity().startService(unavailableMsgIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods("Call rejected", true);
                    }
                }, 5000);
            } else if (isCalling() && "NORMAL_CLEARING".equals(reason)) {
                // NORMAL_CLEARING asks the service to hang up rather than play a message, but
                // still waits the same 5000 ms before showing "Call ended.".
                Intent callIntent = new Intent(getActivity(), ZiptService.class);
                callIntent.putExtra("action", "hangup");
                getActivity().startService(callIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods("Call ended.", true);
                    }
                }, 5000);
            } else if (isCalling() && "INVALID_NUMBER_FORMAT".equals(reason)) {
                Intent unavailableMsgIntent = new Intent(getActivity(), ZiptService.class);
                unavailableMsgIntent.putExtra("action", "unavailablemsg");
                getActivity().startService(unavailableMsgIntent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHangupMethods("Number you are trying to dial is in the wrong format.", true);
                    }
                }, 5000);
            } else {
                // Also covers hangup()'s empty reason and a null "error" extra, which
                // onHangupMethods treats as a normal end because TextUtils.isEmpty is true for
                // both.
                onHangupMethods(reason, true);
            }
        }

        TypeZipt typeZipt = resolveTypeZipt();
        TypeCall typeCall = resolveTypeCall();

        String number = UserHelper.prepareNumber(selectedPhoneNumber);
        // Unlike the database write, the missed flag and missed-call notification are not guarded,
        // so they run on every onHangup that resolves to INCOMING_MISSED.
        if (typeCall == TypeCall.INCOMING_MISSED) {
            isMissed = true;
            PushHandle.handleMissedCallNotification(this, currentUser.getName());
        }
        if (isCallSet.compareAndSet(false, true)) {
            setCall(number, typeZipt, typeCall);
        }
    }

    /**
     * True only in the IN_CALL_* modes, which covers outgoing calls and answered incoming calls.
     */
    private boolean isCalling() {
        return currentCallMode == CallMode.IN_CALL_VOICE || currentCallMode == CallMode.IN_CALL_VIDEO;
    }

    /**
     * Used only by the funds dialog buttons to close the screen through the current mode's
     * fragment after the dialog is handled.
     */
    private void onHangupMethods() {
        if (currentCallMode == CallMode.INCOMING_CALL_VOICE || currentCallMode == CallMode.INCOMING_CALL_VIDEO) {
            if (frIncomingCall != null) {
                frIncomingCall.finishCallActivity(true);
            }
        } else if (currentCallMode == CallMode.IN_CALL_VOICE) {
            if (frVoiceCall != null) {
                frVoiceCall.finishCallActivity(true);
            }
        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            if (frVideoCall != null) {
                frVideoCall.finishCallActivity(true);
            }
        }
    }

    /**
     * Incoming modes always get callEnded. For in-call modes, an empty reason records the
     * fragment's duration and ends normally, while a non-empty reason shows it as a decline or
     * error. Any exception from the fragment is logged, and the activity finishes directly when
     * finishActivity is true so the call screen is not left open.
     */
    private void onHangupMethods(String reason, boolean finishActivity) {
        if (currentCallMode == CallMode.INCOMING_CALL_VOICE || currentCallMode == CallMode.INCOMING_CALL_VIDEO) {
            if (frIncomingCall != null) {
                frIncomingCall.callEnded(finishActivity);
            }
        } else if (currentCallMode == CallMode.IN_CALL_VOICE) {
            if (frVoiceCall != null) {
                if (TextUtils.isEmpty(reason)) {
                    duration = frVoiceCall.getDuration();
                    try {
                        frVoiceCall.callEnded(finishActivity);
                    } catch (Exception e) {
                        Log.e("ZIPT_CLIENT_DEBUG", "Voice call end failed", e);
                        if (finishActivity) finish();
                    }
                } else {
                    try {
                        frVoiceCall.responseDeclinedOrError(reason, finishActivity);
                    } catch (Exception e) {
                        Log.e("ZIPT_CLIENT_DEBUG", "Voice call decline/error state failed", e);
                        if (finishActivity) finish();
                    }
                }
            }
        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            if (frVideoCall != null) {
                if (TextUtils.isEmpty(reason)) {
                    duration = frVideoCall.getDuration();
                    try {
                        frVideoCall.callEnded(finishActivity);
                    } catch (Exception e) {
                        Log.e("ZIPT_CLIENT_DEBUG", "Video call end failed", e);
                        if (finishActivity) finish();
                    }
                } else {
                    try {
                        frVideoCall.responseDeclinedOrError(reason, finishActivity);
                    } catch (Exception e) {
                        Log.e("ZIPT_CLIENT_DEBUG", "Video call decline/error state failed", e);
                        if (finishActivity) finish();
                    }
                }
            }
        }
    }

    /**
     * Stores the new balance for the cost computed in trackCallEvent and sends two local
     * broadcasts within the app process: one with the balance only, the other also carrying bundle
     * minutes.
     */
    public void onBalance(final String balance, final String bundleMinutes) {
        balanceAfter = balance;
        Intent balanceIntent = new Intent();
        balanceIntent.setAction("action_update_balance");
        balanceIntent.putExtra("balance", balance);
        LocalBroadcastManager.getInstance(this).sendBroadcast(balanceIntent);

        balanceIntent = new Intent();
        balanceIntent.setAction("action_change_balance_intent");
        balanceIntent.putExtra("balance", balance);
        balanceIntent.putExtra("BundleMinutes", bundleMinutes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(balanceIntent);
    }

    /**
     * Stream events are forwarded only in IN_CALL_VIDEO mode; in any other mode they are dropped.
     */
    public void onLocalStream() {
        if (currentCallMode == CallMode.IN_CALL_VIDEO && frVideoCall != null) {
            frVideoCall.onLocalStream();
        }
    }

    public void onRemoteStream() {
        if (currentCallMode == CallMode.IN_CALL_VIDEO && frVideoCall != null) {
            frVideoCall.onRemoteStream();
        }
    }

    /**
     * Hold state is forwarded only in IN_CALL modes; while the incoming fragment is showing it is
     * ignored.
     */
    public void onHold(boolean hold) {
        Log.d("HOLD_DEBUG", "CallActivity, hold: " + hold);
        if (currentCallMode == CallMode.IN_CALL_VOICE) {

            if (frVoiceCall != null) {
                frVoiceCall.onHold(hold);
            }

        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            if (frVideoCall != null) {
                frVideoCall.onHold(hold);
            }
        }
    }

    /**
     * Every call to finish sends an analytics event, so the finish paths through fragments,
     * dialogs and onAnswer all report the call; the fade transition has to follow super.finish to
     * apply.
     */
    @Override
    public void finish() {
        super.finish();
        trackCallEvent();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    /**
     * Back does not leave the screen directly; it hangs up, and the screen then closes through the
     * normal hangup path.
     */
    @Override
    public void onBackPressed() {
        hangup();
    }

    /**
     * An inner class so that onReceive can call the activity's methods directly. Actions are
     * matched case-insensitively, and a hangup passes the "error" extra, possibly null, as the
     * reason.
     */
    public class ZiptMessageReceiver extends BroadcastReceiver {

        public static final String INTENT_MSG_ZIPT_ANSWER = "com.draronia.android.intent.action.msg.ZIPT_ANSWER";
        public static final String INTENT_MSG_ZIPT_HANGUP = "com.draronia.android.intent.action.msg.ZIPT_HANGUP";
        public static final String INTENT_MSG_ZIPT_BALANCE = "com.draronia.android.intent.action.msg.ZIPT_BALANCE";
        public static final String INTENT_MSG_ZIPT_LOCAL_STREAM = "com.draronia.android.intent.action.msg.ZIPT_LOCAL_STREAM";
        public static final String INTENT_MSG_ZIPT_REMOTE_STREAM = "com.draronia.android.intent.action.msg.ZIPT_REMOTE_STREAM";
        public static final String INTENT_MSG_ZIPT_ON_HOLD = "com.draronia.android.intent.action.msg.ZIPT_ON_HOLD";

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_ANSWER)) {
                onAnswer();
            } else if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_HANGUP)) {
                Log.d("ZIPT_CLIENT_DEBUG", "ZIPT MESSAGE RECEIVER ON HANG UP");
                String reason = receivedIntent.getStringExtra("error");
                onHangup(reason);
            } else if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_BALANCE)) {
                String balance = receivedIntent.getStringExtra("balance");
                String bundleMinutes = receivedIntent.getStringExtra("bundleMinutes");
                onBalance(balance, bundleMinutes);
            } else if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_LOCAL_STREAM)) {
                onLocalStream();
            } else if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_REMOTE_STREAM)) {
                onRemoteStream();
            } else if (action.equalsIgnoreCase(INTENT_MSG_ZIPT_ON_HOLD)) {
                boolean hold = receivedIntent.getBooleanExtra("hold", false);
                onHold(hold);
            }
        }
    }

    /**
     * A device call that starts during an active app call asks ZiptService to hold it. A device
     * call that ends always sends an unhold request, even in incoming modes or when nothing was
     * held.
     */
    public class PhoneCallMessageReceiver extends BroadcastReceiver {

        public static final String INTENT_PHONE_CALL_INCOMING_START = "com.draronia.android.intent.phone.PHONE_CALL_INCOMING_START";
        public static final String INTENT_PHONE_CALL_INCOMING_END = "com.draronia.android.intent.phone.PHONE_CALL_INCOMING_END";

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            if (receivedIntent != null) {
                final String action = receivedIntent.getAction();

                if (action.equalsIgnoreCase(INTENT_PHONE_CALL_INCOMING_START)) {
                    if (currentCallMode == CallMode.IN_CALL_VOICE || currentCallMode == CallMode.IN_CALL_VIDEO) {
                        Intent onHoldIntent = new Intent(CallActivity.this, ZiptService.class);
                        onHoldIntent.putExtra("action", "onhold");
                        onHoldIntent.putExtra("hold", true);
                        startService(onHoldIntent);
                    }
                } else if (action.equalsIgnoreCase(INTENT_PHONE_CALL_INCOMING_END)) {
                    Intent onHoldIntent = new Intent(CallActivity.this, ZiptService.class);
                    onHoldIntent.putExtra("action", "onhold");
                    onHoldIntent.putExtra("hold", false);
                    startService(onHoldIntent);
                }
            }
        }
    }

    /**
     * INCOMING_* values mean the call has not been answered on this device yet, while IN_CALL_*
     * values cover outgoing calls from launch and incoming calls after the answer tap.
     */
    public enum CallMode {
        IN_CALL_VOICE,
        IN_CALL_VIDEO,
        INCOMING_CALL_VOICE,
        INCOMING_CALL_VIDEO
    }

    /**
     * The numeric id, not the ordinal, is stored in the Call record; resolveTypeZipt picks ZIPT
     * when the user's isZipt() is true.
     */
    private enum TypeZipt {
        ZIPT_OUT(0), ZIPT(1);
        private int id;

        TypeZipt(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Ids stored in the Call record's type field, computed by resolveTypeCall from
     * originalCallMode and isAnswered.
     */
    public enum TypeCall {
        INCOMING(1), OUTGOING(2), INCOMING_MISSED(3), OUTGOING_FAILED(4);
        private int id;

        TypeCall(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private TypeZipt resolveTypeZipt() {
        return currentUser.isZipt() ? TypeZipt.ZIPT : TypeZipt.ZIPT_OUT;
    }

    /**
     * Incoming launch modes map to INCOMING (1) or INCOMING_MISSED (3) and outgoing ones to
     * OUTGOING (2) or OUTGOING_FAILED (4). For example, INCOMING_CALL_VIDEO that was never
     * answered gives INCOMING_MISSED, and IN_CALL_VOICE answered gives OUTGOING.
     */
    public TypeCall resolveTypeCall() {
        return originalCallMode == CallMode.INCOMING_CALL_VOICE || originalCallMode == CallMode.INCOMING_CALL_VIDEO ?
                isAnswered ? TypeCall.INCOMING : TypeCall.INCOMING_MISSED :
                isAnswered ? TypeCall.OUTGOING : TypeCall.OUTGOING_FAILED;
    }

    /**
     * Builds a Call from the number, the current time and both type ids, and stores it through the
     * offline spice manager from BaseActivity; the success callback only defers to
     * CustomSpiceListener.
     */
    private void setCall(String phoneNumber, TypeZipt typeZipt, TypeCall typeCall) {

        // Milliseconds divided by 1000 give Unix seconds, which are cast to int for the Call
        // constructor.
        int date = (int) (new Date().getTime() / 1000);
        final Call call = new Call(phoneNumber, date, typeCall.getId(), typeZipt.getId());
        Log.d("ZIPT_CLIENT_DEBUG", "SETTING CALL INTO DB");
        CallsSpice.SetCallToDb setCall = new CallsSpice.SetCallToDb(call);
        getSpiceOfflineManager().execute(setCall, new CustomSpiceListener<Call>(this) {

            @Override
            public void onRequestSuccess(final Call callBack) {
                super.onRequestSuccess(callBack);
            }

        });
    }

    @Override
    public void onBluetoothStatusChanged(BluetoothStatus bluetoothStatus) {
    }

    /**
     * Parsing with an empty default region only succeeds for numbers in international form with a
     * leading "+"; on NumberParseException the raw number is kept in selectedPhonenumberCountry
     * and later reported as the country.
     */
    private void trackCallEvent() {
        if (!isAnswered) {
            endReason = "Not answered";
        }

        String selectedPhonenumberCountry = selectedPhoneNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber pn = phoneUtil.parse(selectedPhoneNumber, "");
            selectedPhonenumberCountry = phoneUtil.getRegionCodeForNumber(pn);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // The user's own region is cached in shared preferences and is derived from
        // "my_phone_number" only when missing; it is written back only when non-empty, so a failed
        // parse is retried on the next call.
        String myCountryRegionCode = ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode");
        if (TextUtils.isEmpty(myCountryRegionCode)) {
            try {
                Phonenumber.PhoneNumber pn = phoneUtil.parse(ZiptApp.getSharedPreferences().getCustomString("my_phone_number"), "");
                myCountryRegionCode = phoneUtil.getRegionCodeForNumber(pn);
                if (!TextUtils.isEmpty(myCountryRegionCode)) {
                    ZiptApp.getSharedPreferences().setCustomString("MyCountryRegionCode", myCountryRegionCode);
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }

        String location;
        // The two regions must match exactly, for example both "GB", to count as National; a null
        // number region or any mismatch counts as International.
        if (selectedPhonenumberCountry != null && selectedPhonenumberCountry.equals(myCountryRegionCode)) {
            location = "National";
        } else {
            location = "International";
        }

        // If either balance string is not a number, the cost stays 0.
        Double cost = 0d;
        try {
            cost = Double.parseDouble(balanceBefore) - Double.parseDouble(balanceAfter);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        Map<String, Object> value = new HashMap<>();
        value.put("Location", location);

        // Incoming events are chosen from originalCallMode, while outgoing ones check
        // currentCallMode, which for an outgoing call never changes from its launch value. From
        // and To are swapped between the two directions, and only outgoing voice calls to a user
        // whose isZipt() is false include the balance before and the cost.
        if (originalCallMode == CallMode.INCOMING_CALL_VOICE) {
            if (isMissed) {
                value.put("Balance after", balanceAfter);
                value.put("To", myCountryRegionCode);
                value.put("From", selectedPhonenumberCountry);
                value.put("Type", "Incoming Missed");
                Tools.trackEvent(this, "Call", value);

            } else {
                value.put("Duration", parseDuration(duration));
                value.put("Duration raw", String.valueOf(duration));
                value.put("Balance after", balanceAfter);
                value.put("End reason", endReason);
                value.put("To", myCountryRegionCode);
                value.put("From", selectedPhonenumberCountry);
                value.put("Type", "Incoming Voice");
                Tools.trackEvent(this, "Call", value);
            }
        } else if (originalCallMode == CallMode.INCOMING_CALL_VIDEO) {
            if (isMissed) {
                value.put("Balance after", balanceAfter);
                value.put("To", myCountryRegionCode);
                value.put("From", selectedPhonenumberCountry);
                value.put("Type", "Incoming Missed");
                Tools.trackEvent(this, "Call", value);
            } else {
                value.put("Duration", parseDuration(duration));
                value.put("Duration raw", String.valueOf(duration));
                value.put("Balance after", balanceAfter);
                value.put("End reason", endReason);
                value.put("To", myCountryRegionCode);
                value.put("From", selectedPhonenumberCountry);
                value.put("Type", "Incoming Video");
                Tools.trackEvent(this, "Call", value);
            }
        } else if (currentCallMode == CallMode.IN_CALL_VOICE) {
            if (currentUser.isZipt()) {
                value.put("Duration", parseDuration(duration));
                value.put("Duration raw", String.valueOf(duration));
                value.put("Balance after", balanceAfter);
                value.put("End reason", endReason);
                value.put("To", selectedPhonenumberCountry);
                value.put("From", myCountryRegionCode);
                value.put("Type", "Outgoing Voice Free");
                Tools.trackEvent(this, "Call", value);
            } else {
                value.put("Duration", parseDuration(duration));
                value.put("Duration raw", String.valueOf(duration));
                value.put("Balance before", balanceBefore);
                value.put("Balance after", balanceAfter);
                value.put("Cost", String.valueOf(cost));
                value.put("End reason", endReason);
                value.put("To", selectedPhonenumberCountry);
                value.put("From", myCountryRegionCode);
                value.put("Type", "Outgoing Zipt Out");
                Tools.trackEvent(this, "Call", value);
            }
        } else if (currentCallMode == CallMode.IN_CALL_VIDEO) {
            value.put("Duration", parseDuration(duration));
            value.put("Duration raw", String.valueOf(duration));
            value.put("Balance after", balanceAfter);
            value.put("End reason", endReason);
            value.put("To", selectedPhonenumberCountry);
            value.put("From", myCountryRegionCode);
            value.put("Type", "Outgoing Video Free");
            Tools.trackEvent(this, "Call", value);
        }
    }

    /**
     * Buckets take the lower bound inclusive and the upper bound exclusive: 9 gives "0-10", 10
     * gives "10-20", 45 gives "30-60", 10000 gives ">10000", and a negative value also falls in
     * "0-10".
     */
    private String parseDuration(int duration) {
        return duration < 10 ? "0-10" :
                duration < 20 ? "10-20" :
                        duration < 30 ? "20-30" :
                                duration < 60 ? "30-60" :
                                        duration < 90 ? "60-90" :
                                                duration < 120 ? "90-120" :
                                                        duration < 150 ? "120-150" :
                                                                duration < 180 ? "150-180" :
                                                                        duration < 210 ? "180-210" :
                                                                                duration < 240 ? "210-240" :
                                                                                        duration < 270 ? "240-270" :
                                                                                                duration < 300 ? "270-300" :
                                                                                                        duration < 1000 ? "300-1000" :
                                                                                                                duration < 10000 ? "1000-10000" : ">10000";
    }
}
