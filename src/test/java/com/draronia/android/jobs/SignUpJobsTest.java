/*
 * Drives the sign-up flow end to end under Robolectric against a Backend obtained from AppHost,
 * clicking through real screens and asserting on the activities started, dialogs shown, stored
 * preferences and backend state. Most tests share confirmNumber, which walks from the intro to the
 * code screen and stores the number screen in a static field. The wrong-code test reads that field
 * again once the code screen has closed. codeSent waits until the backend holds a code for the
 * number and the resend button is visible, so a test types or broadcasts the code only once the
 * screen is ready for it.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.AppHost;
import com.draronia.android.CreateAccountActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.InsertPasswordActivity;
import com.draronia.android.IntroductionActivity;
import com.draronia.android.R;
import com.draronia.android.SignUp3Activity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Users;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.InvalidNumberFormatDialog;
import com.draronia.backend.Backend;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Intro tour, number and SMS code with the CRM login, account and first contact sync, reminder. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    @After
    public void endApp() throws Exception {
        // Runs after every test, whether it passed or failed, so each test starts from its own
        // AppHost state.
        AppHost.close();
    }

    /**
     * Set by confirmNumber to the account-creation screen and read only by the wrong-code test
     * after its code screen finishes; being static, it keeps the last value across tests, so a
     * test must call confirmNumber before reading it.
     */
    private static Activity numberScreen;

    @Test
    public void introTourSwallowsBackAndLeadsToSignUp() throws Exception {
        // The backend must exist before the app launches, even though this test never uses it.
        AppHost.backend();
        Activity intro = AppHost.launch();
        assertTrue(intro instanceof IntroductionActivity);
        ViewPager pager = intro.findViewById(R.id.parallax_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Exactly one active dot is visible, and it follows the pager page: page 0 gives true,
        // false, false.
        assertEquals(List.of(true, false, false), dots(intro));
        pager.setCurrentItem(1);
        assertEquals(List.of(false, true, false), dots(intro));
        pager.setCurrentItem(2);
        assertEquals(List.of(false, false, true), dots(intro));
        // Back on the intro is swallowed: the activity must not start finishing.
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        intro.findViewById(R.id.btn_sign_up).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(AppHost.followStartedActivity() instanceof CreateAccountActivity);
    }

    @Test
    public void newNumberVerifiedByTheSmsItReceivesLogsIntoCrm() throws Exception {
        Backend b = AppHost.backend();
        // The E.164 form is the key the backend files the code under, while the screen is fed the
        // national form typed after choosing Croatia.
        String number = "+385912220001";
        Activity password = confirmNumber("Croatia", "91 222 0001", "+385 91 222 0001");
        String code = codeSent(b, number, password);

        // Delivers the code as an incoming SMS rather than typing it, so the app itself must read
        // the message and fill the field.
        AppHost.app().sendBroadcast(sms("Your code is " + code));
        // Runs the receiver work queued on the main thread before the field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((EditText) password.findViewById(R.id.et_type_password)).getText().toString());
        assertEquals(View.VISIBLE, password.findViewById(R.id.btn_continue).getVisibility());
        password.findViewById(R.id.btn_continue).performClick();

        // The login goes through the network, so the test polls up to ten seconds for the code
        // screen to finish.
        assertTrue(AppHost.waitFor(10_000, password::isFinishing));
        assertTrue(ZiptApp.getSharedPreferences().getCustomBoolean("is_registered"));
        // The stored CRM token is replayed against the backend; a 200 from /api/me proves the
        // login produced a token the backend accepts.
        HttpURLConnection me = (HttpURLConnection) new URL("http://" + b.hostPort() + "/api/me").openConnection();
        me.setRequestProperty("Authorization", "Bearer " + ZiptApp.getSharedPreferences().getCustomString("crm_access_token"));
        assertEquals(200, me.getResponseCode());
        Activity welcome = AppHost.followStartedActivity();
        assertTrue(welcome instanceof CreateAccountActivity);
        // The welcome title uses the number as the confirm dialog formatted it, with spaces, not
        // the E.164 form.
        assertEquals("Welcome +385 91 222 0001!", text(dialog(welcome, "LoadingDialogTag").getView(), R.id.title_txt));
    }

    @Test
    public void firstSyncMarksPhoneBookFriendsWhoUseTheApp() throws Exception {
        Backend b = AppHost.backend();
        // Only Marko has an account on the backend; both people are in the phone book, Marko in
        // international spaced form and Iva in national form with a leading 0.
        b.registerUser("+385913330002", "Marko");
        DeviceContacts.install();
        DeviceContacts.add("Marko", "+385 91 333 0002");
        DeviceContacts.add("Iva", "091 333 0003");

        AppHost.signUp("+385913330001", "Ana");

        Map<String, Integer> marked = new HashMap<>();
        // Collects name to type from the local Users table; a name stored twice would keep only
        // its last row.
        for (Users user : new Select().from(Users.class).queryList()) marked.put(user.getName(), user.getZiptType());
        // A friend who uses the app gets type 1 and one who does not gets 0, whatever form the
        // number was saved in.
        assertEquals(Map.of("Marko", 1, "Iva", 0), marked);
        assertEquals("Croatia", b.profile("+385913330001").get("nationality"));
        assertTrue(ZiptApp.getSharedPreferences().getCustomBoolean("IsUserCreateDone"));
    }

    @Test
    public void reminderWhenScreenGoesOffBeforeTheCodeLeadsBackToIt() throws Exception {
        Backend b = AppHost.backend();
        String number = "+385914440001";
        b.registerUser(number, "Ema");
        Activity password = confirmNumber("Croatia", "91 444 0001", "+385 91 444 0001");
        Context app = AppHost.app();
        // Turning the screen off while the code screen waits is what this test expects to schedule
        // the reminder alarm.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm must fire between 40 and 46 seconds out; for example, a trigger at now plus
        // 45000 ms passes, and the upper bound allows for time spent since scheduling.
        assertTrue(delay > 40_000 && delay <= 46_000);
        // The code is read before the reminder fires so it can still be entered after the round
        // trip through the notification.
        String first = codeSent(b, number, password);
        // Fires the alarm's PendingIntent at once instead of advancing the clock.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The reminder is found by its tag and id pair, LocalSignUpPush and 999.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("LocalSignUpPush", 999);
        assertEquals(app.getString(R.string.app_registration_time_out), shadowOf(notification).getContentText());
        // Tapping the notification goes through SignUp3Activity, which in turn opens the code
        // screen again for the same number.
        notification.contentIntent.send();
        Activity signUp3 = AppHost.followStartedActivity();
        assertTrue(signUp3 instanceof SignUp3Activity);
        Activity back = AppHost.followStartedActivity();
        assertTrue(back instanceof InsertPasswordActivity);
        assertEquals(number, back.getIntent().getStringExtra("phone_number"));
        // The first code still completes the sign-up, and the flow ends on HomeActivity.
        assertEquals(HomeActivity.class, AppHost.enterCode(b, number, first, back).getClass());
    }

    @Test
    public void wrongCodeInvalidNumberAndRefusedLoginStopTheSignUp() throws Exception {
        Backend b = AppHost.backend();
        String number = "+385915550001";
        b.registerUser(number, "Luka");
        Activity password = confirmNumber("Croatia", "91 555 0001", "+385 91 555 0001");
        String code = codeSent(b, number, password);
        // Picks a code that surely differs from the real one: 222222 if the sent code is 111111,
        // else 111111.
        type(password, code.equals("111111") ? "222222" : "111111");
        password.findViewById(R.id.btn_continue).performClick();
        // The wrong code must produce the check-your-last-code message and leave the screen open.
        assertTrue(AppHost.waitFor(10_000, () -> AppHost.texts(password).contains(password.getString(R.string.check_your_last_code))));
        assertFalse(password.isFinishing());

        // With the account locked, even the right code is refused at the CRM login.
        b.setLocked(number, true);
        type(password, code);
        password.findViewById(R.id.btn_continue).performClick();
        // The refusal shows an ErrorDialog titled with e_login, marks nothing as registered and
        // starts no activity.
        assertTrue(AppHost.waitFor(10_000, () -> errorDialog(password) != null));
        assertEquals(password.getString(R.string.e_login), text(errorDialog(password), R.id.title_txt));
        assertFalse(ZiptApp.getSharedPreferences().getCustomBoolean("is_registered"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // The dialog's right button closes the code screen, returning to numberScreen.
        errorDialog(password).findViewById(R.id.button_right).performClick();
        assertTrue(password.isFinishing());

        // Back on the number screen below, a number too short for its country is refused.
        ((EditText) numberScreen.findViewById(R.id.et_phone_number)).setText("91 55");
        // Idling lets the validation post its dialog, and no activity may be started for a number
        // that fails it.
        numberScreen.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager dialogs = ((FragmentActivity) numberScreen).getSupportFragmentManager();
        assertNotNull(dialogs.findFragmentByTag(InvalidNumberFormatDialog.TAG));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /** Intro, Sign up, the country picked from the list, the number typed and confirmed: the code screen. */
    private static Activity confirmNumber(String country, String typed, String shown) throws Exception {
        // Granting contacts and SMS access up front keeps permission prompts out of the flow.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS);
        AppHost.launch().findViewById(R.id.btn_sign_up).performClick();
        // The chained assignment keeps the number screen for the wrong-code test.
        Activity create = numberScreen = AppHost.followStartedActivity();
        create.findViewById(R.id.ll_country).performClick();
        // The country picker is a dialog fragment added through a transaction, so the looper must
        // idle before it can be found.
        shadowOf(Looper.getMainLooper()).idle();
        // Filtering to the country name leaves it first in the list, so the click at position 0
        // picks it.
        View countries = dialog(create, ChooseCountryDialog.TAG).getView();
        ((EditText) countries.findViewById(R.id.et_country_search)).setText(country);
        ((StickyListHeadersListView) countries.findViewById(R.id.lv_countries)).getWrappedList().performItemClick(null, 0, 0);
        // Applies the chosen country before the number is typed, so the number is read against
        // that country.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) create.findViewById(R.id.et_phone_number)).setText(typed);
        create.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View check = dialog(create, "CheckYourNumberDialog").getView();
        // The confirm dialog must show the number in international spaced form before Yes is
        // tapped.
        assertEquals(shown, text(check, R.id.txt_phone_number));
        check.findViewById(R.id.txt_btn_yes).performClick();
        // Yes starts the code screen, which the caller then drives.
        return AppHost.followStartedActivity();
    }

    /** The code the backend sent by SMS, once the code screen is ready for it. */
    private static String codeSent(Backend b, String number, Activity password) {
        // Both conditions are needed: the backend must have sent a code, and the screen must show
        // its resend button, so an early code is never entered before the screen is ready.
        assertTrue(AppHost.waitFor(10_000, () -> b.lastSmsCode(number) != null
                && password.findViewById(R.id.btn_resend_pass).getVisibility() == View.VISIBLE));
        // Read again after the wait; the same number yields the same last code.
        return b.lastSmsCode(number);
    }

    /** Types the code, then takes a second before the next tap, as a person would. */
    private static void type(Activity password, String code) {
        ((EditText) password.findViewById(R.id.et_type_password)).setText(code);
        // Advances the main looper clock by one second, so tasks delayed up to that long run
        // before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion message, so a missing dialog names itself.
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static View errorDialog(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Returns the first ErrorDialog that has a view; null while none is shown, which lets
            // waitFor use it as a condition.
            if (f instanceof ErrorDialog && f.getView() != null) return f.getView();
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<Boolean> dots(Activity intro) {
        // One flag per intro page, true where that page's active dot is visible.
        return List.of(intro.findViewById(R.id.img_dot_active1).getVisibility() == View.VISIBLE,
                intro.findViewById(R.id.img_dot_active2).getVisibility() == View.VISIBLE,
                intro.findViewById(R.id.img_dot_active3).getVisibility() == View.VISIBLE);
    }

    /** The SMS_RECEIVED broadcast of one text message (an SMS-DELIVER PDU, UCS-2). */
    private static Intent sms(String text) {
        // UTF-16BE gives two bytes per character; "Your code is 123456" has 19 characters and so
        // 38 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The header's last byte carries the body length, so the body must fit in one byte (at
        // most 255 bytes).
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00,
                (byte) body.length});
        pdu.writeBytes(body);
        // The message goes in a one-element pdus array with format 3gpp, the extras Android's
        // Telephony SMS intent parsing reads.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
