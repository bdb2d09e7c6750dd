/*
 * Places and receives calls by driving a signed-up app through its screens while a backend peer on
 * the switch plays the other party, trading signalling messages such as call, answer, sdp_offer,
 * sdp_answer, hangup, dtmf and hold. signedUp returns only once ZiptService broadcasts
 * "registered", and peer returns only once the peer's own "result" arrives, so every test starts
 * from two parties known to the switch. The next helper polls the peer inside AppHost.waitFor so
 * the app keeps running between polls. dial and incoming follow the CallActivity the app starts,
 * and finished advances the main looper until that screen finishes.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draronia.android.AppHost;
import com.draronia.android.CallActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.service.ZiptService;
import com.draronia.backend.Backend;
import com.draronia.backend.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calls from a signed-up user through the call screen, ZiptService and ZiptClient to the
 * replacement switch, where the backend plays the other party. The service package runs on a fast
 * clock, so its fixed heartbeat and background waits pass in test time.
 */
@RunWith(FastClock.class)
@Config(instrumentedPackages = "com.draronia.android.service")
public class CallsJobsTest {

    /**
     * Minimal audio-only SDP with a single opus payload, in CRLF-separated lines; the peer sends
     * it back as its sdp_answer.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\n";
    /**
     * Adds a video media section to SDP, so the peer's answer accepts video as well as audio.
     */
    private static final String VIDEO_SDP = SDP + "m=video 9 RTP/AVP 100\r\na=rtpmap:100 VP8/90000\r\n";

    /**
     * Runs after every test, so no test sees app or backend state from another.
     */
    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void freeCallToAppUserIsAnsweredAndHungUp() throws Exception {
        // Returns only after the app is registered on the switch, so the call can reach the peer.
        HomeActivity home = signedUp("+385915550001");
        // try-with-resources closes the peer even when an assertion inside fails.
        try (Switch.Peer ben = peer("+385916660001")) {
            CallActivity call = dial(home, "+385916660001", true);
            // The first call message the peer receives names this app's number as origin, so the
            // call left from the signed-up user.
            assertEquals("+385915550001", next(ben, "call").get("origin"));
            answer(ben, "+385915550001", SDP);
            // The running timer and an enabled mute button are the screen's signs that the call is
            // connected.
            assertTrue(AppHost.waitFor(5000, () -> call.findViewById(R.id.main_timer).getVisibility() == View.VISIBLE
                    && call.findViewById(R.id.btn_mute).isEnabled()));

            call.findViewById(R.id.end_call_button).performClick();
            // The hangup must reach the peer before the screen is expected to finish.
            next(ben, "hangup");
            assertTrue(finished(call));
            // The result intent carries the OUTGOING id under type_call; 0 is read when the extra
            // is missing.
            assertEquals(CallActivity.TypeCall.OUTGOING.getId(), shadowOf(call).getResultIntent().getIntExtra("type_call", 0));
        }
    }

    @Test
    public void callGoesToTheDialledNumberOfAContactWithTwo() throws Exception {
        // Only the second of the contact's two numbers is registered, and that is the one dialled,
        // so the peer can only see the call if the dialled number is used.
        AppHost.backend().registerUser("+385916660012", "Ben");
        DeviceContacts.install();
        DeviceContacts.add("Ben", "+385916660011", "+385916660012");
        HomeActivity home = signedUp("+385915550011");
        try (Switch.Peer ben = peer("+385916660012")) {
            CallActivity call = dial(home, "+385916660012", true);
            assertEquals("+385915550011", next(ben, "call").get("origin"));
            call.findViewById(R.id.end_call_button).performClick();
            assertTrue(finished(call));
        }
    }

    @Test
    public void paidCallTicksTheBalanceDown() throws Exception {
        Backend b = AppHost.backend();
        b.setBalance("+385915550002", "5.00");
        // A billing tick of 100 keeps the balance moving within the test's 5 s waits.
        b.setBillingTick(100);
        HomeActivity home = signedUp("+385915550002");
        // false leaves any free-call choice untaken; this number is not registered with the
        // backend, so the call is a paid one.
        CallActivity call = dial(home, "+33612345678", false);
        TextView shown = home.findViewById(R.id.home_toolbar_value);
        // Starting at 5.00, a toolbar reading that begins with $4.99 shows at least one charge
        // reached the app while the call is connected.
        assertTrue(AppHost.waitFor(5000, () -> call.findViewById(R.id.btn_mute).isEnabled()
                && shown.getText().toString().startsWith("$4.99")));
        call.findViewById(R.id.end_call_button).performClick();
        assertTrue(finished(call));
        // The backend's own balance must also have fallen below the starting 5.0.
        assertTrue(Double.parseDouble(b.balance("+385915550002")) < 5.0);
    }

    @Test
    public void videoCallShowsTheOtherPartyOnTheSpeaker() throws Exception {
        Backend b = AppHost.backend();
        b.registerUser("+385916660003", "Ben");
        DeviceContacts.install();
        DeviceContacts.add("Ben", "+385916660003");
        HomeActivity home = signedUp("+385915550003");
        try (Switch.Peer ben = peer("+385916660003")) {
            ((ViewGroup) home.findViewById(R.id.pager_call_tab_strip)).getChildAt(0).performClick();
            // The first tab of the strip brings up the contacts list looked up here.
            RecyclerView contacts = home.findViewById(R.id.recycler_view_contacts);
            // A one-element array lets the lambda hand the found row back, because lambdas can
            // only capture effectively final locals.
            View[] row = new View[1];
            assertTrue("Ben listed", AppHost.waitFor(5000, () -> (row[0] = rowOf(contacts, "Ben")) != null));
            row[0].findViewById(R.id.btn_item_button).performClick();
            Dialog[] profile = new Dialog[1];
            // Waits for the profile dialog that holds the video-call button.
            assertTrue(AppHost.waitFor(5000, () -> (profile[0] = dialogWith(R.id.start_video_call)) != null));
            profile[0].findViewById(R.id.start_video_call).performClick();
            // The profile dialog, not home, starts the call screen; followStartedActivity picks it
            // up.
            CallActivity call = (CallActivity) AppHost.followStartedActivity();

            // Switch messages carry flags as strings, so video is "true" rather than a boolean.
            assertEquals("true", next(ben, "call").get("video"));
            String offer = answer(ben, "+385915550003", VIDEO_SDP);
            // The offer the app sent the peer must include a video section.
            assertTrue(offer.contains("m=video"));
            View remote = call.findViewById(R.id.remote_video_view);
            AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
            assertTrue(AppHost.waitFor(5000, () -> {
                // Each poll advances the main looper 500 ms so delayed UI work, such as showing
                // the remote view, gets to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return remote.getVisibility() == View.VISIBLE && audio.isSpeakerphoneOn();
            }));
        }
    }

    @Test
    public void incomingCallWhileConnectedIsAnswered() throws Exception {
        signedUp("+385915550004");
        try (Switch.Peer ben = peer("+385916660004")) {
            // The peer calls the app's number; the app only learns of it over its live switch
            // connection.
            ben.send("msg", "call", "destination", "+385915550004", "video", "false", "ziptCall", "true");
            CallActivity call = incoming();
            call.findViewById(R.id.btn_answer).performClick();
            // Tapping answer sends "answer"; here the peer makes the SDP offer and the app must
            // reply with an answer that starts with v=0.
            next(ben, "answer");
            ben.send("msg", "sdp_offer", "destination", "+385915550004", "sdp", SDP);
            assertTrue(((String) next(ben, "sdp_answer").get("sdp")).startsWith("v=0"));
            assertTrue(AppHost.waitFor(5000, () -> call.findViewById(R.id.btn_mute).isEnabled()));

            // A hangup from the peer alone must close the call screen.
            ben.send("msg", "hangup", "destination", "+385915550004");
            assertTrue(finished(call));
            assertEquals(CallActivity.TypeCall.INCOMING.getId(), shadowOf(call).getResultIntent().getIntExtra("type_call", 0));
        }
    }

    @Test
    public void incomingCallByPushIsDeclined() throws Exception {
        signedUp("+385915550005");
        Backend b = AppHost.backend();
        // Stopping the services makes the app unregister; waiting for that ensures the switch can
        // reach the app only by push.
        AppHost.stopServices();
        assertTrue(AppHost.waitFor(5000, () -> b.switchReceived("+385915550005").contains("unregister")));
        try (Switch.Peer ben = peer("+385916660005")) {
            ben.send("msg", "call", "destination", "+385915550005", "video", "false", "ziptCall", "true");
            // The caller still gets a result from the switch while the app is offline.
            next(ben, "result");
            List<Map<String, String>> pushes = b.pushes("+385915550005");
            // The newest push the backend recorded for this user is replayed to the app, which
            // must open the call screen from it.
            push(pushes.get(pushes.size() - 1));
            CallActivity call = incoming();

            call.findViewById(R.id.btn_decline).performClick();
            // Declining sends a hangup coded CALL_REJECTED.
            assertEquals("CALL_REJECTED", next(ben, "hangup").get("code"));
            assertTrue(finished(call));
        }
    }

    @Test
    public void inCallMuteSpeakerKeypadAndHoldForAPhoneCall() throws Exception {
        HomeActivity home = signedUp("+385915550006");
        try (Switch.Peer ben = peer("+385916660006")) {
            CallActivity call = dial(home, "+385916660006", true);
            next(ben, "call");
            answer(ben, "+385915550006", SDP);
            assertTrue(AppHost.waitFor(5000, () -> call.findViewById(R.id.btn_mute).isEnabled()));
            AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);

            call.findViewById(R.id.btn_mute).performClick();
            call.findViewById(R.id.btn_speaker).performClick();
            // One tap each must turn on microphone mute and the speakerphone in the AudioManager.
            assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());

            call.findViewById(R.id.btn_keypad).performClick();
            // The keypad's 5 key sends a dtmf message with key "5".
            call.findViewById(R.id.no_5_btn).performClick();
            assertEquals("5", next(ben, "dtmf").get("key"));

            // A ringing phone call puts the app call on hold, and the phone going idle takes it
            // off, each shown by a hold message.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            assertEquals("true", next(ben, "hold").get("hold"));
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            assertEquals("false", next(ben, "hold").get("hold"));
        }
    }

    @Test
    public void signallingPingsUnregistersInTheBackgroundAndReconnects() throws Exception {
        HomeActivity home = signedUp("+385915550009");
        Backend b = AppHost.backend();
        // The first ping may take the service's fixed heartbeat interval, which the fast clock
        // shortens in test time.
        assertTrue("ping", AppHost.waitFor(5000, () -> b.switchReceived("+385915550009").contains("ping")));
        // Pausing home stands for the app going to the background, which must unregister it on the
        // switch.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        assertTrue("unregister", AppHost.waitFor(5000, () -> b.switchReceived("+385915550009").contains("unregister")));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue("register again", AppHost.waitFor(5000, () -> {
            List<String> got = b.switchReceived("+385915550009");
            // A register after the first unregister proves the app reconnected rather than only
            // showing its first registration.
            return got.lastIndexOf("register") > got.indexOf("unregister");
        }));
    }

    // Rules the calls rest on.

    @Test
    public void busyRejectedAndUnpaidCallsEndWithTheirReason() throws Exception {
        HomeActivity home = signedUp("+385915550007");
        try (Switch.Peer ben = peer("+385916660007"); Switch.Peer cid = peer("+385916660107")) {
            // cid calls ben first so ben is already in a call when the app dials him.
            cid.send("msg", "call", "destination", "+385916660007", "video", "false", "ziptCall", "true");
            next(ben, "call");
            CallActivity busy = dial(home, "+385916660007", true);
            // The switch's busy answer must end the screen with "User busy" in error_text.
            assertTrue(ended(busy, "User busy"));
            // cid hangs up to free ben for the rejected case.
            cid.send("msg", "hangup", "destination", "+385916660007");

            CallActivity rejected = dial(home, "+385916660007", true);
            next(ben, "call");
            // The peer rejects with CALL_REJECTED, which the screen shows as "Call rejected".
            ben.send("msg", "hangup", "destination", "+385915550007", "code", "CALL_REJECTED");
            assertTrue(ended(rejected, "Call rejected"));

            // This user has no balance set, so the paid call leads to the dialog whose left button
            // opens TopUpActivity.
            CallActivity unpaid = dial(home, "+33612345678", false);
            Dialog[] topUp = new Dialog[1];
            assertTrue(AppHost.waitFor(5000, () -> (topUp[0] = dialogWith(R.id.button_left)) != null));
            topUp[0].findViewById(R.id.button_left).performClick();
            assertEquals(TopUpActivity.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void appCallDuringAPhoneCallIsRejectedAndShownAsMissed() throws Exception {
        signedUp("+385915550008");
        try (Switch.Peer ben = peer("+385916660008")) {
            // The phone is already ringing when the app call arrives.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            ben.send("msg", "call", "destination", "+385915550008", "video", "false", "ziptCall", "true");
            // The app call is rejected at once and no call screen is started.
            assertEquals("CALL_REJECTED", next(ben, "hangup").get("code"));
            assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

            // Once the phone call ends, a notification whose text ends with the caller's number
            // reports the missed call.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(AppHost.waitFor(5000, () -> {
                for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                    if (String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("+385916660008")) {
                        return true;
                    }
                }
                return false;
            }));
        }
    }

    private static HomeActivity signedUp(String number) throws Exception {
        HomeActivity home = AppHost.signUp(number, "Ana");
        Application app = AppHost.app();
        // Granting microphone and camera up front lets call screens run without permission
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertTrue("registered on the switch", AppHost.waitFor(5000, () -> {
            // getBroadcastIntents lists every broadcast sent so far, so a registration that
            // happened before the first poll is still found.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (ZiptService.ZIPT_RESPONSE.equals(sent.getAction()) && "registered".equals(sent.getStringExtra("event"))) {
                    return true;
                }
            }
            return false;
        }));
        return home;
    }

    /** The other party: a registered user connected to the switch. */
    private static Switch.Peer peer(String number) throws Exception {
        Backend b = AppHost.backend();
        b.registerUser(number, "Ben");
        Switch.Peer peer = b.switchPeer(number);
        // Consumes the peer's first result message so later next calls begin at the call traffic.
        next(peer, "result");
        return peer;
    }

    /** The peer answers the app's call and its SDP offer; returns the offer. */
    private static String answer(Switch.Peer peer, String caller, String sdp) throws Exception {
        peer.send("msg", "answer", "destination", caller);
        // Waits for the app's offer between the answer and the peer's own SDP, the order the app
        // expects.
        String offer = (String) next(peer, "sdp_offer").get("sdp");
        peer.send("msg", "sdp_answer", "destination", caller, "sdp", sdp);
        return offer;
    }

    /** The next message of this kind the peer gets while the app runs. */
    private static Map<String, Object> next(Switch.Peer peer, String msg) {
        // Holder array so the lambda can pass the message out.
        Object[] got = new Object[1];
        assertTrue("peer got " + msg, AppHost.waitFor(5000, () -> {
            try {
                // A short bounded wait per poll, so AppHost.waitFor regains control and keeps the
                // app running between tries.
                got[0] = peer.next(msg, 20);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw checked exceptions, so an interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return got[0] != null;
        }));
        // Switch messages arrive untyped; the cast exposes their fields by name.
        @SuppressWarnings("unchecked") Map<String, Object> message = (Map<String, Object>) got[0];
        return message;
    }

    /** Types the number on the dial pad and dials it; free picks the app-to-app call when offered. */
    private static CallActivity dial(HomeActivity home, String number, boolean free) {
        ((ViewGroup) home.findViewById(R.id.pager_call_tab_strip)).getChildAt(2).performClick();
        ((TextView) home.findViewById(R.id.tv_number_field)).setText(number);
        // The third tab of the strip holds the number field and dial button used here.
        home.findViewById(R.id.btn_dial).performClick();
        assertTrue("call screen", AppHost.waitFor(5000, () -> {
            // The choice dialog is recognised by its right button; when free is set each poll taps
            // it, otherwise it is left for the caller's own test.
            Dialog choice = dialogWith(R.id.button_right);
            if (free && choice != null) {
                choice.findViewById(R.id.button_right).performClick();
            }
            // Returns true once home has started an activity, which the next line takes as the
            // call screen.
            return shadowOf(home).peekNextStartedActivity() != null;
        }));
        return (CallActivity) AppHost.followStartedActivity();
    }

    /**
     * Only the latest dialog is checked, and only if it is showing and contains the given button;
     * otherwise null.
     */
    private static Dialog dialogWith(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(button) != null ? dialog : null;
    }

    /**
     * Scans only the rows laid out as children, so a contact not yet bound to a row returns null
     * and the caller keeps waiting.
     */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The call screen the app opened for an incoming call. */
    private static CallActivity incoming() {
        // The application, not an activity, starts the call screen for an incoming call.
        assertTrue("call screen", AppHost.waitFor(5000, () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null));
        return (CallActivity) AppHost.followStartedActivity();
    }

    /** Delivers a GCM data push to the app's listener service, as Google Play services would. */
    private static void push(Map<String, String> data) {
        Application app = AppHost.app();
        // Targets the app's own package so only its listener can handle the push.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(gcm, 0);
        // An explicit component is set from the resolved service so startService reaches it
        // directly.
        gcm.setClassName(app, service.serviceInfo.name);
        // Each push field becomes a string extra, the shape a GCM data message has.
        data.forEach(gcm::putExtra);
        app.startService(gcm);
    }

    /** The phone's own call state changes, as the system broadcasts it; the app hears of it at once. */
    private static void phoneState(String state) {
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling runs the app's receivers before returning, so the app knows the new state as soon
        // as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean finished(Activity call) {
        return AppHost.waitFor(5000, () -> {
            // Each poll advances the main looper 500 ms so the screen's delayed finish can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return call.isFinishing();
        });
    }

    private static boolean ended(Activity call, String reason) {
        // The reason is compared exactly, and only after the screen finished.
        return finished(call) && ((TextView) call.findViewById(R.id.error_text)).getText().toString().equals(reason);
    }
}
