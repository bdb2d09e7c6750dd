/*
 * Static helpers that report the device API level and choose the audio stream for calls. They
 * return the music stream on one specific brand and device, stream 6 when Bluetooth is requested,
 * and otherwise the voice-call stream.
 */
package com.draronia.android.rtc.compatibility;

import android.media.AudioManager;
import android.os.Build;

public final class Compatibility {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isCompatible(int apiLevel) {
        // For example, isCompatible(14) is true on API level 14 and above.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static int getInCallStream(boolean requestBluetooth){
        // Workaround for the Archos G7A
        if (Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a")) {
            return AudioManager.STREAM_MUSIC;
        }

        if(requestBluetooth){
            // Bluetooth SCO stream
            return 6;
        }
        return AudioManager.STREAM_VOICE_CALL;
    }
}
