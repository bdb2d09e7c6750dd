package com.draronia.android.rtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.draronia.android.rtc.compatibility.Compatibility;

/**
 * Call audio through AudioManager: communication mode while the call screen lives, the output
 * device, audio focus, microphone mute, and the proximity sensor turning the screen off while the
 * earpiece is at the ear.
 * <p>
 * Device choice: Bluetooth while the Bluetooth route is on (focus(true)); else the speaker when
 * chosen; else a plugged wired headset; else the earpiece, or the speaker on devices without
 * telephony (no earpiece). The state runnable runs when the device in use changes.
 */
public class RTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    private static final String TAG = "RTCAudioManager";

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChange;

    private boolean initialized;
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean savedMicrophoneMute;

    private AudioDevice chosenDevice = AudioDevice.EARPIECE;
    private AudioDevice selectedDevice;
    private boolean wiredHeadset;
    private boolean bluetooth;
    private boolean screenDetection;
    private PowerManager.WakeLock proximityLock;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "Audio focus change: " + focusChange);
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wiredHeadset = intent.getIntExtra("state", 0) == 1;
            updateDevice();
        }
    };

    private RTCAudioManager(Context context, Runnable onStateChange) {
        this.context = context;
        this.onStateChange = onStateChange;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context, Runnable onStateChange) {
        return new RTCAudioManager(context, onStateChange);
    }

    /**
     * Saves the audio state that close restores and switches to communication mode.
     */
    public void init() {
        if (initialized) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        wiredHeadset = audioManager.isWiredHeadsetOn();
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        initialized = true;
        updateDevice();
    }

    public void setAudioDevice(AudioDevice device) {
        if (device == AudioDevice.BLUETOOTH) {
            bluetooth = true;
        } else {
            chosenDevice = device;
            bluetooth = false;
        }
        updateDevice();
    }

    /**
     * Takes audio focus on the in-call stream, the Bluetooth one when requested, and lets the
     * volume keys of the call screen control that stream.
     */
    public void focus(boolean requestBluetooth) {
        bluetooth = requestBluetooth;
        int stream = Compatibility.getInCallStream(requestBluetooth);
        audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(stream);
        }
        updateDevice();
    }

    /**
     * Gives the audio focus back and turns the proximity screen-off off, e.g. at hang-up.
     */
    public void unFocus() {
        audioManager.abandonAudioFocus(focusListener);
        screenDetection = false;
        updateProximity();
    }

    /**
     * With detection on, the proximity sensor turns the screen off while the earpiece is in use.
     */
    public void detectScreen(boolean detect) {
        screenDetection = detect;
        updateProximity();
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Restores the audio state saved by init.
     */
    public void close() {
        if (!initialized) {
            return;
        }
        initialized = false;
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Headset receiver was not registered", e);
        }
        unFocus();
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
    }

    private void updateDevice() {
        AudioDevice device;
        if (bluetooth) {
            device = AudioDevice.BLUETOOTH;
        } else if (chosenDevice == AudioDevice.SPEAKER_PHONE) {
            device = AudioDevice.SPEAKER_PHONE;
        } else if (wiredHeadset) {
            device = AudioDevice.WIRED_HEADSET;
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            device = AudioDevice.SPEAKER_PHONE;
        } else {
            device = AudioDevice.EARPIECE;
        }
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        boolean changed = device != selectedDevice;
        selectedDevice = device;
        updateProximity();
        if (changed && onStateChange != null) {
            onStateChange.run();
        }
    }

    private void updateProximity() {
        boolean wanted = screenDetection && selectedDevice == AudioDevice.EARPIECE;
        if (wanted && proximityLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return;
            }
            try {
                proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
                proximityLock.acquire();
            } catch (SecurityException e) {
                Log.w(TAG, "No wake lock permission", e);
                proximityLock = null;
            }
        } else if (!wanted && proximityLock != null) {
            proximityLock.release();
            proximityLock = null;
        }
    }
}
