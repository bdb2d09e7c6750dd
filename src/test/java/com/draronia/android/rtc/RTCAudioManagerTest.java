/*
 * Drives RTCAudioManager against Robolectric's shadow AudioManager. It checks that init enters
 * MODE_IN_COMMUNICATION, that the chosen device sets speakerphone, that a wired headset plug keeps
 * the speaker off, and that close returns to MODE_NORMAL. A counter in the change callback records
 * how many device changes were reported.
 */
package com.draronia.android.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speaker button of the call screens and the audio state after the call. */
@RunWith(RobolectricTestRunner.class)
public class RTCAudioManagerTest {

    @Test
    public void speakerFollowsTheChoiceAHeadsetKeepsTheEarpieceOffAndCloseRestores() {
        Application app = RuntimeEnvironment.getApplication();
        // The device is made to report telephony before the manager is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // An array cell, because the lambda can only capture an effectively final variable.
        int[] changes = {0};
        RTCAudioManager manager = RTCAudioManager.create(app, () -> changes[0]++);

        manager.init();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        manager.setAudioDevice(RTCAudioManager.AudioDevice.SPEAKER_PHONE);
        assertTrue(audio.isSpeakerphoneOn());
        manager.setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
        assertFalse(audio.isSpeakerphoneOn());

        // A headset plug broadcast with state 1, the plugged-in value of this intent's extra.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered on the main looper, so it must be drained before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        // Four callbacks: one at init, two from the explicit choices and one from the headset.
        assertEquals("earpiece, speaker, earpiece, wired headset", 4, changes[0]);

        manager.close();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
