/*
 * Drives the home screen's call tabs end to end under Robolectric. Setup fills the fake phone book
 * with three people, starts the backend, registers Marko as an app user, grants audio and camera
 * permissions and signs up as ME. Each test taps views like a person would, waits, and then checks
 * texts, open dialogs and the activities Home started. The private helpers open tabs and cards,
 * type on the dialpad, hang up calls, and find fragments, dialogs and started intents. Waiting
 * moves the main looper's clock forward, so timed work in the app runs.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronia.android.AppHost;
import com.draronia.android.CallActivity;
import com.draronia.android.ChatActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.dialogs.CallFilterDialog;
import com.draronia.android.dialogs.CallLogDialog;
import com.draronia.android.dialogs.ChatMsgOptDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.InvalidNumberFormatDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.fragments.typeHome.CallFragment;
import com.draronia.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Contacts and the profile card, call history and feedback, the dialpad with its rates. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensJobsTest {

    /**
     * The caller's own number, used to check that the dialpad refuses self-calls.
     */
    private static final String ME = "+385924440001";
    /**
     * Marko's phone-book number without spaces, so the two are the same person to the app.
     */
    private static final String MARKO = "+385924440003";
    private static final String IVANA = "+33698765432";
    /**
     * In no contact, so it shows as an unknown caller.
     */
    private static final String STRANGER = "+385924440004";
    /**
     * Indexed by digit value: `type` looks up `KEYS[c - '0']`, so '5' presses the 5 key.
     */
    private static final int[] KEYS = {R.id.no_0_btn, R.id.no_1_btn, R.id.no_2_btn, R.id.no_3_btn, R.id.no_4_btn,
            R.id.no_5_btn, R.id.no_6_btn, R.id.no_7_btn, R.id.no_8_btn, R.id.no_9_btn};

    private Backend backend;
    private HomeActivity home;

    @Before
    public void signedUpWithContacts() throws Exception {
        // Empties the phone book first, so the three people added get contact ids 1 to 3 in each
        // test.
        DeviceContacts.install();
        DeviceContacts.add("Marko Horvat", "+385 92 444 0003");
        DeviceContacts.add("Ivana Petit", "+33 6 98 76 54 32");
        DeviceContacts.add("Sam Lee", "+1 212 555 0100");
        backend = AppHost.backend();
        // Only Marko is registered, which is why his contact row alone shows the app icon.
        backend.registerUser(MARKO, "Marko");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // `home` is the screen every helper below taps on and inspects.
        home = AppHost.signUp(ME, "Ana");
    }

    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void contactsMarkAppUsersAndTheCardShowsTheRateAndFavours() {
        RecyclerView contacts = openCallPage(0).findViewById(R.id.recycler_view_contacts);
        // Visible for the registered Marko and gone for Ivana, who is not registered.
        assertEquals(View.VISIBLE, AppHost.row(contacts, "Marko Horvat").findViewById(R.id.img_contact_zipt).getVisibility());
        assertEquals(View.GONE, AppHost.row(contacts, "Ivana Petit").findViewById(R.id.img_contact_zipt).getVisibility());

        UserProfileDialog card = openCard(contacts, "Ivana Petit");
        // The rate reaches the card asynchronously, so the check is polled while the looper clock
        // advances.
        assertTrue(waitFor(() -> AppHost.texts(card.getView()).contains("France Mobile, +336, 4.00 cents/min")));
        card.getView().findViewById(R.id.favorite_button).performClick();
        card.getView().findViewById(R.id.exit_profile_button).performClick();

        View favourites = openCallPage(1);
        // The favourites grid shows just the first name, "Ivana".
        assertTrue(waitFor(() -> AppHost.texts(favourites.findViewById(R.id.recycler_view_favorites)).contains("Ivana")));
    }

    @Test
    public void callHistoryCallsAnUnknownNumberBackAndAsksForFeedback() {
        // Turns on the feedback screen, so a `CallLogDialog` appears after the call is hung up.
        ZiptApp.getSharedPreferences().setCustomBoolean("showCallFeedbackScreenSettingsKey", true);
        // The `Call` arguments start with a number and a time in seconds: Marko 60 s ago, the
        // stranger 30 s ago.
        RecyclerView calls = showCalls(new Call(MARKO, now() - 60, 2, 1), new Call(STRANGER, now() - 30, 3, 0));
        // "MH" is the initials shown in place of a photo.
        assertTrue(AppHost.texts(AppHost.row(calls, "Marko Horvat")).containsAll(List.of("MH", "Marko Horvat", "Zipt call")));
        assertTrue(AppHost.texts(AppHost.row(calls, STRANGER)).contains("ZiptOUT missed call"));

        // Tapping a number not in the phone book opens a dialog offering to add it or call it; the
        // right button calls.
        AppHost.row(calls, STRANGER).findViewById(R.id.btn_item_button).performClick();
        errorDialog(R.string.keyAddtocontactsorcalluser).getView().findViewById(R.id.button_right).performClick();
        // 999 is the request code the call screen is started with.
        IntentForResult call = startedForResult(999);
        assertEquals(STRANGER, call.intent.getStringExtra("SelectedPhoneNumber"));

        hangUp(call);
        CallLogDialog feedback = dialog(CallLogDialog.class);
        assertTrue(AppHost.texts(feedback.getView()).containsAll(List.of(STRANGER, "Outgoing call")));
        // Rating with a star sends the feedback, and the dialog then closes.
        feedback.getView().findViewById(R.id.star4).performClick();
        assertTrue(waitFor(() -> dialog(CallLogDialog.class) == null));
    }

    @Test
    public void messagingAnAppUserFromTheFeedbackOpensTheirChatAfterTheCardCloses() {
        ZiptApp.getSharedPreferences().setCustomBoolean("showCallFeedbackScreenSettingsKey", true);
        String luka = "+385924440002";
        // Luka is registered after sign-up, so he is known only to the server.
        backend.registerUser(luka, "Luka");
        View dialpad = openCallPage(2);
        type(dialpad, luka);
        dialpad.findViewById(R.id.btn_dial).performClick();
        // For an app user, the dial asks which kind of call to make; the right button places it.
        errorDialog(R.string.keyChoose).getView().findViewById(R.id.button_right).performClick();
        hangUp(startedForResult(999));

        View message = dialog(CallLogDialog.class).getView().findViewById(R.id.start_messaging);
        // Both the click and 600 ms of main-looper time happen inside this block, so the server's
        // reply can only come after both.
        synchronized (backend) { // the server answers only once the card has closed
            message.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Type 3 is the SMS chat, as the card test below shows, so the opened chat is a server
        // chat.
        assertTrue(startedChat().getType() != 3);
    }

    @Test
    public void dialpadShowsTheRateOfTheDialledCountryAndDials() {
        View dialpad = openCallPage(2);
        type(dialpad, IVANA);
        TextView rate = dialpad.findViewById(R.id.rates_before_call);
        // The rate line follows the dialled digits' prefix, here +336.
        assertTrue(waitFor(() -> rate.getText().toString().equals("France, +336, 4.00 cents/min")));

        dialpad.findViewById(R.id.btn_dial).performClick();
        IntentForResult call = startedForResult(999);
        assertEquals(IVANA, call.intent.getStringExtra("SelectedPhoneNumber"));
        // Ivana is not registered, so the call goes out with a non-app user.
        assertFalse(((Users) call.intent.getParcelableExtra("ArgUser")).isZipt());
    }

    @Test
    public void cardRatesSurviveAnExpiredLoginAndNumbersWithoutARateShowNone() {
        RecyclerView contacts = openCallPage(0).findViewById(R.id.recycler_view_contacts);
        // Logins expire before the card opens, so the rate has to load again after
        // re-authentication.
        backend.expireTokens();
        UserProfileDialog ivana = openCard(contacts, "Ivana Petit");
        assertTrue(waitFor(() -> AppHost.texts(ivana.getView()).contains("France Mobile, +336, 4.00 cents/min")));
        // Closed first, so the next card found is Sam's.
        ivana.dismiss();

        UserProfileDialog sam = openCard(contacts, "Sam Lee");
        // A 1500 ms pause, since the condition is never true. The empty rate text after it shows
        // that no rate arrived for this +1 number.
        AppHost.waitFor(1500, () -> false);
        TextView rate = sam.getView().findViewById(R.id.contact_description_not_free_rate);
        assertEquals("", rate.getText().toString());
        assertTrue(AppHost.texts(sam.getView()).contains("Sam Lee is offline"));
    }

    @Test
    public void messagingFromTheCardOpensAServerChatForAppUsersAndAnSmsChatOtherwise() {
        RecyclerView contacts = openCallPage(0).findViewById(R.id.recycler_view_contacts);
        openCard(contacts, "Marko Horvat").getView().findViewById(R.id.start_messaging).performClick();
        Chat chat = startedChat();
        // The new server chat has no messages yet.
        assertTrue(backend.messages(chat.getRoomId()).isEmpty());

        openCard(contacts, "Ivana Petit").getView().findViewById(R.id.start_messaging_sms).performClick();
        // Ivana is not an app user, so the SMS button opens a type 3 chat.
        assertEquals(3, startedChat().getType());
    }

    @Test
    public void dialpadRedialsAndRefusesOwnAndMalformedNumbersAndOffersAppUsersAFreeCall() {
        // Stores a call, so dialling with an empty field recalls its number, shown in the phone
        // book's spaced form.
        made(new Call(IVANA, now() - 10, 2, 0));
        View dialpad = openCallPage(2);
        dialpad.findViewById(R.id.btn_dial).performClick();
        TextView rate = dialpad.findViewById(R.id.rates_before_call);
        assertTrue(waitFor(() -> rate.getText().toString().equals("France, +336, 4.00 cents/min")));
        assertEquals("+33 6 98 76 54 32", ((TextView) dialpad.findViewById(R.id.tv_number_field)).getText().toString());

        // A long press on delete clears the whole field.
        dialpad.findViewById(R.id.btn_numpad_delete).performLongClick();
        type(dialpad, ME);
        dialpad.findViewById(R.id.btn_dial).performClick();
        errorDialog(R.string.you_cant_call_yourself).dismiss();

        dialpad.findViewById(R.id.btn_numpad_delete).performLongClick();
        // Too short to be a valid number, so the invalid-format dialog appears instead of a call.
        type(dialpad, "+3851");
        dialpad.findViewById(R.id.btn_dial).performClick();
        assertNotNull(dialog(InvalidNumberFormatDialog.class));
        dialog(InvalidNumberFormatDialog.class).dismiss();

        String luka = "+385924440002";
        backend.registerUser(luka, "Luka");
        dialpad.findViewById(R.id.btn_numpad_delete).performLongClick();
        type(dialpad, luka);
        dialpad.findViewById(R.id.btn_dial).performClick();
        errorDialog(R.string.keyChoose).getView().findViewById(R.id.button_right).performClick();
        IntentForResult call = startedForResult(999);
        assertEquals(luka, call.intent.getStringExtra("SelectedPhoneNumber"));
        // Luka is registered, so the call carries an app user.
        assertTrue(((Users) call.intent.getParcelableExtra("ArgUser")).isZipt());
    }

    @Test
    public void anUnknownCallerAddedToContactsIsNamedAndACallCanBeCleared() {
        RecyclerView calls = showCalls(new Call(STRANGER, now() - 30, 3, 0), new Call(IVANA, now() - 20, 2, 0));
        AppHost.row(calls, STRANGER).findViewById(R.id.btn_item_button).performClick();
        // The left button asks to add the number to contacts, which starts the contacts app with
        // request code 1313.
        errorDialog(R.string.keyAddtocontactsorcalluser).getView().findViewById(R.id.button_left).performClick();
        IntentForResult add = startedForResult(1313);
        // Plays the contacts app's answer: the number is saved under a new name, and that
        // contact's URI comes back as the result data.
        shadowOf(home).receiveResult(add.intent, Activity.RESULT_OK, new Intent().setData(DeviceContacts.add("Petra Kos", STRANGER)));
        // With no arguments, `showCalls` only reloads the list, which now names the stranger Petra
        // Kos.
        calls = showCalls();
        assertNotNull(AppHost.row(calls, "Petra Kos"));

        AppHost.row(calls, "Ivana Petit").findViewById(R.id.btn_item_button).performLongClick();
        View options = dialog(ChatMsgOptDialog.class).getView().findViewById(R.id.buttons_main_layout);
        AppHost.row(options, home.getString(R.string.keyClear)).findViewById(R.id.button_option).performClick();
        // Each poll reloads the list until Ivana's row is gone.
        assertTrue(waitFor(() -> AppHost.row(showCalls(), "Ivana Petit") == null));
    }

    @Test
    public void aFavouriteAddedFromTheListIsRemovedWithItsCard() {
        View favourites = openCallPage(1);
        RecyclerView grid = favourites.findViewById(R.id.recycler_view_favorites);
        // The last cell of the grid holds the add-favourite button.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.img_add_favorite).performClick();
        AppHost.waitFor(300, () -> false);
        AppHost.row(favourites.findViewById(R.id.recycler_view_contacts), "Sam Lee").findViewById(R.id.rl_favorite_not_added).performClick();
        // The pauses let the chooser open and the selection register before Done is tapped.
        AppHost.waitFor(1000, () -> false);
        favourites.findViewById(R.id.txt_add_done).performClick();
        assertTrue(waitFor(() -> AppHost.texts(grid).contains("Sam")));

        AppHost.row(grid, "Sam").findViewById(R.id.favoriteLayout).performClick();
        // Tapping the favourite button on a favourite's card removes it from the grid.
        dialog(UserProfileDialog.class).getView().findViewById(R.id.favorite_button).performClick();
        assertTrue(waitFor(() -> !AppHost.texts(grid).contains("Sam")));
    }

    // ---- a person's moves on the home screen

    private View openCallPage(int tab) {
        ((ViewGroup) home.findViewById(R.id.pager_call_tab_strip)).getChildAt(tab).performClick();
        // A 300 ms pause lets the pager switch pages before the view is taken.
        AppHost.waitFor(300, () -> false);
        // Takes the page's root view from the pager adapter's item for the tapped tab.
        return ((FragmentStatePagerAdapter) ((ViewPager) home.findViewById(R.id.call_view_pager)).getAdapter()).getItem(tab).getView();
    }

    private UserProfileDialog openCard(RecyclerView contacts, String name) {
        // The card is the newest `UserProfileDialog` after the row is tapped.
        AppHost.row(contacts, name).findViewById(R.id.btn_item_button).performClick();
        return dialog(UserProfileDialog.class);
    }

    /** Calls made (written as the call screen writes them), then the call tab's list, reloaded by its filter. */
    private RecyclerView showCalls(Call... made) {
        // The calls are written first. Opening and closing the filter then makes the tab reload
        // its list from the database.
        made(made);
        View callTab = fragment(CallFragment.class).getView();
        callTab.findViewById(R.id.btn_open_filter).performClick();
        AppHost.waitFor(300, () -> false);
        dialog(CallFilterDialog.class).getView().findViewById(R.id.btn_close).performClick();
        AppHost.waitFor(300, () -> false);
        return callTab.findViewById(R.id.recycler_view);
    }

    private void made(Call... calls) {
        // Runs the same spice request the call screen writes calls with, through Home's offline
        // manager. The 500 ms pause gives it time to store the rows.
        for (Call call : calls) home.getSpiceOfflineManager().execute(new CallsSpice.SetCallToDb(call), null);
        AppHost.waitFor(500, () -> false);
    }

    /** The call screen opens, the call is ended, and its result comes back to Home. */
    private void hangUp(IntentForResult call) {
        // Starts the call screen with the intent Home asked to start, as the system would.
        Activity inCall = AppHost.start(CallActivity.class, call.intent);
        inCall.findViewById(R.id.end_call_button).performClick();
        assertTrue(waitFor(inCall::isFinishing));
        // Gives Home the call screen's result code and intent, as its activity result.
        shadowOf(home).receiveResult(call.intent, shadowOf(inCall).getResultCode(), shadowOf(inCall).getResultIntent());
    }

    private void type(View dialpad, String number) {
        for (char c : number.toCharArray()) {
            // '+' is a long press on 0. Any other character must be a digit from 0 to 9, because
            // it is used as an index into `KEYS`; spaces cannot be typed.
            if (c == '+') dialpad.findViewById(R.id.no_0_btn).performLongClick();
            else dialpad.findViewById(KEYS[c - '0']).performClick();
            // Idles after each key so each tap's handlers run before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ---- what the screen shows

    private IntentForResult startedForResult(int requestCode) {
        // A one-element array, so the lambda can store what it finds.
        IntentForResult[] found = new IntentForResult[1];
        waitFor(() -> {
            IntentForResult next;
            // Drains every intent started for a result on each poll and keeps the last one with
            // the wanted request code; the others are dropped.
            while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
                if (next.requestCode == requestCode) found[0] = next;
            }
            return found[0] != null;
        });
        assertNotNull("nothing started for " + requestCode, found[0]);
        return found[0];
    }

    private Chat startedChat() {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains every intent started; the last one aimed at `ChatActivity` wins.
            while ((next = shadowOf(home).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ChatActivity.class.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        assertNotNull("no chat opened", found[0]);
        // The opened chat travels as the parcelable "chat" extra.
        return found[0].getParcelableExtra("chat");
    }

    private <T extends Fragment> List<T> fragments(Class<T> cls) {
        List<T> found = new ArrayList<>();
        // A breadth-first walk through Home's fragment manager and every nested child manager.
        Deque<FragmentManager> managers = new ArrayDeque<>(List.of(home.getSupportFragmentManager()));
        while (!managers.isEmpty()) {
            for (Fragment f : managers.pop().getFragments()) {
                // A support fragment manager's list can hold null slots, so they are skipped.
                if (f == null) continue;
                // Only fragments that are added and not being removed count, so dismissed dialogs
                // are left out.
                if (cls.isInstance(f) && f.isAdded() && !f.isRemoving()) found.add(cls.cast(f));
                managers.add(f.getChildFragmentManager());
            }
        }
        return found;
    }

    private <T extends Fragment> T fragment(Class<T> cls) {
        List<T> found = fragments(cls);
        // Null when none is showing, otherwise the last one the walk found.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The message dialog that shows the text (others, such as a low-balance alert, may be up too). */
    private ErrorDialog errorDialog(int textId) {
        String text = home.getString(textId);
        ErrorDialog[] found = new ErrorDialog[1];
        waitFor(() -> {
            // Dialogs that do not show the text are ignored; if more than one does, the last one
            // wins.
            for (ErrorDialog each : fragments(ErrorDialog.class)) if (AppHost.texts(each.getView()).contains(text)) found[0] = each;
            return found[0] != null;
        });
        assertNotNull("no dialog saying " + text, found[0]);
        return found[0];
    }

    private <T extends DialogFragment> T dialog(Class<T> cls) {
        // A 300 ms pause lets the dialog attach. The result can be null, which the feedback test
        // relies on to see the dialog closed.
        AppHost.waitFor(300, () -> false);
        return fragment(cls);
    }

    /** Waits as time passes for a person: the main looper's clock moves on too. */
    private static boolean waitFor(java.util.function.BooleanSupplier done) {
        // Polls for up to 8000 ms. Each poll first moves the main looper clock on by 250 ms, so
        // timers and posted work in the app run.
        return AppHost.waitFor(8000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    private static int now() {
        // Seconds since the epoch as an int, the unit of the call times above: `now() - 60` is a
        // minute ago.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
