/*
 * Drives the chat features through the app's screens against the backend: the conversation list
 * and its search, the new message screen, and a chat room's sending, typing and read receipts,
 * then offline sending, removal and unknown rooms. users registers the parties, and chatTab puts
 * the chosen ones in the phone book, signs up and switches to the Chat page. openChat and
 * newMessage tap into a chat, then covering picks up the started activity and pauses home. back
 * pauses the chat and resumes home. check waits up to 20 s for each condition, and shown walks the
 * view tree for a visible view.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draronia.android.AppHost;
import com.draronia.android.ChatActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.Chat;
import com.draronia.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Conversation list and search, new message and group, chat in a room; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChatJobsTest {

    /**
     * Runs after every test, so each test starts with a fresh app and backend.
     */
    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void chatListShowsConversationsAndSearchFindsThemByMessageText() throws Exception {
        // Fresh numbers per test keep users and conversations from colliding.
        String ana = AppHost.newNumber(), bo = AppHost.newNumber(), cy = AppHost.newNumber();
        Backend b = users(ana, bo, cy);
        // An unnamed conversation with one other party is listed under that party's name, Bo.
        b.sendChatMessage(b.createConversation("", bo, ana), bo, "see you at noon");
        b.sendChatMessage(b.createConversation("Trip", cy, ana, bo), cy, "tickets booked");
        HomeActivity home = chatTab(ana);
        RecyclerView list = home.findViewById(R.id.recycler_view_chats);
        check(() -> AppHost.texts(list).containsAll(List.of("Bo", "see you at noon", "Trip", "tickets booked")));
        // The Bo row shows a 1 for its single message.
        assertTrue(AppHost.texts(AppHost.row(list, "Bo")).contains("1"));
        // Home shows the dot_chat indicator while messages are waiting.
        assertTrue(AppHost.texts(home).contains(home.getString(R.string.dot_chat)));

        // A null room means no wait for the socket to join.
        Activity chat = openChat(b, home, "Bo", null, ana);
        check(() -> AppHost.texts(chat).contains("see you at noon"));
        back(home, chat);
        ((EditText) ((View) list.getParent().getParent()).findViewById(R.id.et_search)).setText("noon");
        // Searching "noon" matches Bo's message text, so Bo stays and Trip drops out.
        check(() -> AppHost.texts(list).contains("Bo") && !AppHost.texts(list).contains("Trip"));
    }

    @Test
    public void newMessageOpensTheChatWithItsTextAndTwoRecipientsMakeANamedGroup() throws Exception {
        String ana = AppHost.newNumber(), bo = AppHost.newNumber(), cy = AppHost.newNumber();
        Backend b = users(ana, bo, cy);
        // Bo and Cy go into the phone book so the new message screen can list them.
        HomeActivity home = chatTab(ana, bo, cy);

        // An empty group name leaves the chat unnamed, so it takes Bo's name.
        Activity chat = newMessage(home, "", "are you coming?", "Bo");
        assertEquals("Bo", ((TextView) chat.findViewById(R.id.tv_chat_name)).getText().toString());
        // The backend must hold exactly the one message sent from the new message screen.
        check(() -> texts(b.messages(roomOf(chat))).equals(List.of("are you coming?")));
        back(home, chat);

        Activity group = newMessage(home, "Trip", "who drives?", "Bo", "Cy");
        assertEquals("Trip", ((TextView) group.findViewById(R.id.tv_chat_name)).getText().toString());
        check(() -> texts(b.messages(roomOf(group))).equals(List.of("who drives?")));
        // Each recipient gets a push carrying the text.
        assertTrue(b.pushes(bo).toString().contains("who drives?"));
        assertTrue(b.pushes(cy).toString().contains("who drives?"));
    }

    @Test
    public void chatSendsAndReceivesTextShowsTypingAndReadReceipts() throws Exception {
        String ana = AppHost.newNumber(), bo = AppHost.newNumber();
        Backend b = users(ana, bo);
        String room = b.createConversation("", bo, ana);
        Activity chat = openChat(b, chatTab(ana), "Bo", room, ana);

        ((EditText) chat.findViewById(R.id.et_message_text)).setText("hello Bo");
        chat.findViewById(R.id.btn_send).performClick();
        check(() -> texts(b.messages(room)).equals(List.of("hello Bo")));
        // The sent mark appears once the backend accepts the message.
        check(() -> shown(chat, R.id.img_my_message_sent));
        // The files button is tapped between the two texts, and the second send must still arrive
        // as plain text.
        chat.findViewById(R.id.btn_files).performClick();
        ((EditText) chat.findViewById(R.id.et_message_text)).setText("see the file");
        chat.findViewById(R.id.btn_send).performClick();
        check(() -> texts(b.messages(room)).equals(List.of("hello Bo", "see the file")));
        // No seen mark shows until Bo opens the messages.
        assertFalse(shown(chat, R.id.iv_seen));
        b.openMessages(room, bo);
        check(() -> shown(chat, R.id.iv_seen));

        b.sendTyping(room, bo, true);
        // The typing line is Bo's name, a space and the keyistyping string, and it must go again
        // when Bo stops.
        check(() -> AppHost.texts(chat).contains("Bo " + chat.getString(R.string.keyistyping)));
        b.sendTyping(room, bo, false);
        check(() -> !AppHost.texts(chat).contains("Bo " + chat.getString(R.string.keyistyping)));
        b.sendChatMessage(room, bo, "on my way");
        check(() -> AppHost.texts(chat).contains("on my way"));
        // The third message's seenBy names Ana by number without the leading +, so "+385..."
        // becomes userID=385...
        check(() -> b.messages(room).get(2).get("seenBy").toString().contains("userID=" + ana.substring(1)));
    }

    // ---- rules and error paths

    @Test
    public void aRoomNotStoredHereClosesTheChatScreen() throws Exception {
        AppHost.signUp(AppHost.newNumber(), "Ana");
        // An Intent naming a room the app does not have stored makes the chat screen finish during
        // create.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(AppHost.app(), ChatActivity.class).putExtra("roomId", "no-such-room")).create();
        assertTrue(chat.get().isFinishing());
        // Destroys the controller's activity so it does not outlive the test.
        chat.destroy();
    }

    @Test
    public void reconnectSendsWhatWasWrittenOfflineOnceAndFetchesWhatWasMissed() throws Exception {
        String ana = AppHost.newNumber(), bo = AppHost.newNumber();
        Backend b = users(ana, bo);
        Activity chat = newMessage(chatTab(ana, bo), "", "first", "Bo");
        String room = roomOf(chat);
        // Both the socket joining the room and the backend holding "first" are awaited before
        // going offline.
        check(() -> b.inRoom(room, ana) && texts(b.messages(room)).equals(List.of("first")));

        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A null active network plus CONNECTIVITY_ACTION makes the app drop out of the room.
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        check(() -> !b.inRoom(room, ana));
        ((EditText) chat.findViewById(R.id.et_message_text)).setText("written offline");
        chat.findViewById(R.id.btn_send).performClick();
        b.sendChatMessage(room, bo, "while you were away");
        // The offline message is shown locally although the backend does not have it yet.
        check(() -> AppHost.texts(chat).contains("written offline"));
        assertEquals(List.of("first", "while you were away"), texts(b.messages(room)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        check(() -> AppHost.texts(chat).contains("while you were away"));
        // Waiting for at least three before the exact comparison lets a second copy of "written
        // offline" fail it, proving it was sent only once.
        check(() -> texts(b.messages(room)).size() >= 3);
        assertEquals(List.of("first", "while you were away", "written offline"), texts(b.messages(room)));
    }

    @Test
    public void removedMemberLosesTheInputAndStaysOut() throws Exception {
        String ana = AppHost.newNumber(), bo = AppHost.newNumber(), cy = AppHost.newNumber();
        Backend b = users(ana, bo, cy);
        String room = b.createConversation("Trip", cy, ana, bo);
        b.sendChatMessage(room, cy, "welcome");
        HomeActivity home = chatTab(ana);
        Activity chat = openChat(b, home, "Trip", room, ana);
        // The message input shows while Ana is a member.
        assertTrue(shown(chat, R.id.ll_message_actions));

        // Removing Ana from the backend must hide the input and show the removed notice live.
        b.removeMember(room, ana);
        check(() -> shown(chat, R.id.rl_removed) && !shown(chat, R.id.ll_message_actions));
        back(home, chat);
        Activity again = openChat(b, home, "Trip", null, ana);
        // Reopening the chat keeps the removed state.
        check(() -> shown(again, R.id.rl_removed) && !shown(again, R.id.ll_message_actions));
    }

    // ---- helpers

    /** Registers me as Ana and the others as Bo and Cy. */
    private static Backend users(String me, String... others) throws Exception {
        Backend b = AppHost.backend();
        // others[i] is named names[i], Bo then Cy, so at most two others can be given.
        String[] names = {"Bo", "Cy"};
        for (int i = 0; i < others.length; i++) b.registerUser(others[i], names[i]);
        // The signed-up user is registered last, as Ana.
        b.registerUser(me, "Ana");
        return b;
    }

    /** Signs me up with the contacts (Bo, Cy) in the phone book and shows the Chat tab. */
    private static HomeActivity chatTab(String me, String... contacts) throws Exception {
        String[] names = {"Bo", "Cy"};
        DeviceContacts.install();
        // Contacts are named by position, as in users.
        for (int i = 0; i < contacts.length; i++) DeviceContacts.add(names[i], contacts[i]);
        HomeActivity home = AppHost.signUp(me, "Ana");
        ((ViewPager) home.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        return home;
    }

    /** Taps the chat named name in the list; waits until its socket is in room, if given. */
    private static Activity openChat(Backend b, HomeActivity home, String name, String room, String me) {
        RecyclerView list = home.findViewById(R.id.recycler_view_chats);
        // The row may appear only after the list loads.
        check(() -> AppHost.row(list, name) != null);
        AppHost.row(list, name).findViewById(R.id.btn_item_button).performClick();
        // With a room, the chat counts as ready only once the socket has joined it.
        return covering(home, room == null ? () -> true : () -> b.inRoom(room, me));
    }

    /** The new message screen: picks the contacts, names the group (unless empty), writes the text and sends. */
    private static Activity newMessage(HomeActivity home, String group, String text, String... to) {
        home.findViewById(R.id.toolbar_new_message).performClick();
        View screen = home.findViewById(R.id.main_frame_layout);
        // The contact list of the new message screen loads into home's frame.
        check(() -> screen.findViewById(R.id.recycler_view_contacts) != null);
        RecyclerView contacts = screen.findViewById(R.id.recycler_view_contacts);
        for (String name : to) {
            check(() -> AppHost.row(contacts, name) != null);
            AppHost.row(contacts, name).findViewById(R.id.btn_item_button).performClick();
        }
        if (!group.isEmpty()) {
            // The group name editor is opened only when a name is given.
            screen.findViewById(R.id.btn_edit_group_name).performClick();
            ((EditText) screen.findViewById(R.id.et_group_name)).setText(group);
            screen.findViewById(R.id.txt_edit_done).performClick();
        }
        ((EditText) screen.findViewById(R.id.et_message_text)).setText(text);
        // The send button shows only after text is entered.
        check(() -> shown(screen, R.id.btn_send_message));
        screen.findViewById(R.id.btn_send_message).performClick();
        return covering(home, () -> true);
    }

    /** The activity home started, once shown and ready; home is paused under it, as Android does. */
    private static Activity covering(HomeActivity home, BooleanSupplier ready) {
        Activity[] started = new Activity[1];
        // Once found, the started activity is kept, so later polls only wait on ready.
        check(() -> (started[0] != null || (started[0] = AppHost.followStartedActivity()) != null) && ready.getAsBoolean());
        // Pausing home matches what Android does when another activity covers it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        return started[0];
    }

    /** Back from the chat to home, pausing the one and resuming the other as Android does. */
    private static void back(HomeActivity home, Activity chat) {
        chat.findViewById(R.id.btn_back).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    private static String roomOf(Activity chat) {
        // The room id comes from the Chat parcel in the chat screen's Intent.
        return ((Chat) chat.getIntent().getParcelableExtra("chat")).getRoomId();
    }

    private static void check(BooleanSupplier condition) {
        // 20 s allows for the backend's round trips.
        assertTrue(AppHost.waitFor(20_000, condition));
    }

    private static List<String> texts(List<Map<String, Object>> messages) {
        List<String> out = new ArrayList<>();
        // Keeps only each message's text, in backend order.
        for (Map<String, Object> m : messages) out.add((String) m.get("message"));
        return out;
    }

    /** Whether a view with the id is on screen (it and its parents visible). */
    private static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(View view, int id) {
        // An invisible view hides its whole subtree, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view.getId() == id) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; true as soon as a visible match is found.
                if (shown(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }
}
