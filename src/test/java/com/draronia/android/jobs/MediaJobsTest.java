/*
 * Runs end-to-end checks of chat media and related jobs. Each test seeds users, conversations and
 * messages on the Backend, signs up through AppHost, and drives ChatActivity and its screens with
 * clicks, touches and returned picker results. The outcome is checked on the backend: the stored
 * messages, downloaded files, members and balances. The fields b, room and delivered carry the
 * backend, the current conversation and the push count between helpers within one test. until
 * moves the main looper's clock forward by the real time that passes while it polls. Nearly every
 * wait in the tests goes through it.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.AppHost;
import com.draronia.android.CameraCropActivity;
import com.draronia.android.ChatActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.gcm.ZiptGcmListenerService;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Sending media, opening what others sent, SMS to people without the app, group
 * settings, pushes: a signed-up user in a chat on the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @After
    public void endApp() throws Exception {
        // Runs after every test, whether it passed or failed.
        AppHost.close();
    }

    /**
     * Set before each test; helpers reach the backend through it.
     */
    private Backend b;
    /**
     * Conversation id that sent and members read; set by openChat or by a test.
     */
    private String room;
    /**
     * Number of this number's pushes already handed to the service. JUnit makes a new instance per
     * test, so it starts at 0.
     */
    private int delivered;

    @Before
    public void microphone() throws Exception {
        b = AppHost.backend();
        // A microphone delivers its samples in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Waits as long as size bytes would take at 2 bytes per sample. For example,
                    // 3200 bytes at 16000 Hz is 3200 * 1000 / 32000 = 100 ms. The 1000L keeps the
                    // product in long arithmetic.
                    Thread.sleep(size * 1000L / (2 * record.getSampleRate()));
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes read.
                    return 0;
                }
                // Otherwise the whole request is reported as read.
                return size;
            }
        });
    }

    @Test
    public void sendsPickedPhotoVideoAndFile() throws Exception {
        // Two fresh numbers: openChat registers both and creates the room that the other number
        // starts.
        ChatActivity chat = openChat(AppHost.newNumber(), AppHost.newNumber());
        byte[] jpeg = jpeg();

        chat.findViewById(R.id.btn_photos).performClick();
        idle();
        chat.findViewById(R.id.ib_open_gallery).performClick();
        // pick answers the gallery intent the app just started, with a file written to the cache.
        pick(chat, file(chat, "beach.jpg", jpeg));
        // sent waits for the first message of type 2 on the server; its uploaded file must match
        // the picked bytes exactly.
        Map<String, Object> photo = sent(2);
        assertTrue(Arrays.equals(jpeg, download(fileId(photo))));
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // row scrolls to the first message; the poll waits for its sent mark to show.
        assertTrue("sent mark", until(5_000, () -> row(list, 0).findViewById(R.id.img_my_message_sent).isShown()));

        chat.findViewById(R.id.btn_videos).performClick();
        idle();
        chat.findViewById(R.id.ib_open_gallery).performClick();
        // Only the name is checked below, so the bytes just need to look like an MP4 header.
        pick(chat, file(chat, "clip.mp4", "....ftypmp42".getBytes()));
        // The name sits at file.file.name in the server's message.
        assertEquals("clip.mp4", ((Map<?, ?>) ((Map<?, ?>) sent(3).get("file")).get("file")).get("name"));

        chat.findViewById(R.id.btn_files).performClick();
        idle();
        chat.findViewById(R.id.btn_file).performClick();
        pick(chat, file(chat, "notes.pdf", "%PDF-1.4 notes".getBytes()));
        // A type 6 message carries a download link in its text; the part after the last slash is
        // the file id.
        String link = (String) sent(6).get("message");
        assertEquals("%PDF-1.4 notes", new String(download(link.substring(link.lastIndexOf('/') + 1))));
    }

    @Test
    public void sendsVoiceNoteLocationAndGif() throws Exception {
        ChatActivity chat = openChat(AppHost.newNumber(), AppHost.newNumber());
        chat.findViewById(R.id.btn_record).performClick();
        idle();
        View record = chat.findViewById(R.id.img_hold_and_record);
        TextView timer = ((View) record.getParent()).findViewById(R.id.tv_timer);
        // The down event starts recording; no up event follows until the timer reaches 00:04.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The label may run a second ahead of the recording.
        assertTrue(until(10_000, () -> timer.getText().toString().compareTo("00:04") >= 0));
        // The label is read just before release; it must equal the text of the sent voice message.
        String length = timer.getText().toString();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Map<String, Object> voice = sent(5);
        assertEquals(length, voice.get("message"));
        byte[] wav = download(fileId(voice));
        // The first four bytes of a WAV file spell RIFF.
        assertEquals("RIFF", new String(wav, 0, 4));
        // More than a 44-byte header plus 32000 bytes of samples.
        assertTrue(wav.length > 44 + 2 * 16000);

        chat.findViewById(R.id.btn_location).performClick();
        idle();
        // The map view is the first child of the map frame.
        View map = ((ViewGroup) chat.findViewById(R.id.fl_map)).getChildAt(0);
        // A tap 10 ms long at one point picks the location that is then sent.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 60, 40, 0));
        idle();
        chat.findViewById(R.id.tv_send_location).performClick();
        Map<?, ?> where = (Map<?, ?>) sent(7).get("location");
        // Both coordinates must be non-zero.
        assertTrue(((Number) where.get("lat")).doubleValue() != 0 && ((Number) where.get("lng")).doubleValue() != 0);

        chat.findViewById(R.id.btn_gif).performClick();
        RecyclerView gifs = chat.findViewById(R.id.recycler_view_gifs);
        // Waits for the GIF list to load at least one item.
        assertTrue(until(5_000, () -> gifs.getChildCount() > 0));
        gifs.getChildAt(0).findViewById(R.id.img_giphy).performClick();
        // Voice note, location and GIF make three messages; the GIF is the third.
        assertTrue(until(5_000, () -> b.messages(room).size() == 3));
        Map<String, Object> gif = b.messages(room).get(2);
        assertEquals("GIF", gif.get("message"));
        // The GIF's extra data must include its originalImage entry.
        assertTrue(gif.get("data").toString().contains("\"originalImage\""));
    }

    @Test
    public void opensWhatOthersSent() throws Exception {
        String me = AppHost.newNumber(), bo = AppHost.newNumber();
        b.registerUser(bo, "Bo");
        b.registerUser(me, "Ana");
        // A conversation with an empty name, started by Bo, already exists when the app signs in,
        // so openChat is called with null.
        room = b.createConversation("", bo, me);
        String media = "http://" + b.hostPort() + "/media/";
        b.sendChatMessage(room, bo, Map.of("type", 1, "message", "See you at 8"));
        b.sendChatMessage(room, bo, Map.of("type", 2, "message", "", "file", b.upload("beach.jpg", "image/jpeg", jpeg())));
        b.sendChatMessage(room, bo, Map.of("type", 5, "message", "00:01", "file", b.upload("hi.wav", "audio/wav", "RIFF....WAVE".getBytes())));
        // The document message's text is the backend's download URL for the uploaded file; fileId
        // reads the id from a map shaped like a message.
        String doc = "http://" + b.hostPort() + "/spika/v1/file/download/" + fileId(Map.of("file", b.upload("a.pdf", "application/pdf", "%PDF".getBytes())));
        b.sendChatMessage(room, bo, Map.of("type", 6, "message", doc));
        // The GIF's data is JSON with a small fixed-height image and an original image, both
        // served from the backend's media path.
        b.sendChatMessage(room, bo, Map.of("type", 1, "message", "GIF", "data", "{\"fixedHeightImage\":{\"url\":\"" + media
                + "g1_100.gif\",\"width\":133,\"height\":100},\"originalImage\":{\"url\":\"" + media + "g1_240.gif\"}}"));
        ChatActivity chat = openChat(me, null);
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // Waits until all five seeded messages are in the list.
        assertTrue(until(10_000, () -> list.getAdapter().getItemCount() == 5));

        // A long click opens the message options; this test presses the first option to copy the
        // text.
        row(list, 0).findViewById(R.id.layout_other_message).performLongClick();
        idle();
        dialog(chat, "ChatMsgOptDialogTag").getView().findViewById(R.id.button_option).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Dismissed so that the next dialog lookup does not find this one.
        dialog(chat, "ChatMsgOptDialogTag").dismiss();

        row(list, 1).findViewById(R.id.layout_other_message).performClick();
        idle();
        View image = dialog(chat, "ImageDialog").getView();
        // The tapped image is downloaded into the hidden .Image folder first.
        File hidden = new File(LocalFilesManagement.getLocalFolder() + "/.Image/beach.jpg");
        assertTrue("downloaded", until(10_000, hidden::exists));
        // The library button must copy it into the Zipt Image folder.
        image.findViewById(R.id.ib_library).performClick();
        assertTrue(new File(LocalFilesManagement.getLocalFolder() + "/Zipt Image/beach.jpg").exists());
        dialog(chat, "ImageDialog").dismiss();

        View voice = row(list, 2);
        voice.findViewById(R.id.ib_play_you).performClick();
        // Fetches row 2 again on every poll, because the list may rebind its views.
        assertTrue("playing", until(10_000, () -> row(list, 2).findViewById(R.id.ib_pause_you).getVisibility() == View.VISIBLE));

        row(list, 3).findViewById(R.id.tv_document_filename_you).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The VIEW intent's data must be a URL the backend serves with the document's bytes.
        assertEquals("%PDF", new String(new URL(open.getDataString()).openStream().readAllBytes()));

        row(list, 4).findViewById(R.id.iv_you_giphy).performClick();
        idle();
        ImageView gif = dialog(chat, "ImageDialog").getView().findViewById(R.id.iv_image);
        // Waits for the original GIF to load into the dialog's image view.
        assertTrue("gif shown", until(10_000, () -> gif.getDrawable() != null));
    }

    @Test
    public void smsToContactWithoutTheAppIsPaidFromTheBalance() throws Exception {
        String me = AppHost.newNumber();
        b.registerUser(me, "Ana");
        b.setBalance(me, "1.00");
        // The other number is only in the phone book, so this chat goes by SMS.
        ChatActivity chat = openSmsChat(me, AppHost.newNumber());
        ((TextView) chat.findViewById(R.id.et_message_text)).setText("Running late");
        chat.findViewById(R.id.btn_send).performClick();
        // One message takes 1.00 down to 0.94, a debit of 0.06 on the server.
        assertTrue("debited", until(10_000, () -> b.balance(me).equals("0.94")));
        // The app's own copy of the balance must follow the server's.
        assertTrue(until(5_000, () -> GlobalMe.getMe().getBalance().equals("0.94")));
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // The SMS label on the bubble must be visible.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_sms).getVisibility());
    }

    @Test
    public void groupRenamedWithPictureMembersAddedAndRemovedThenLeft() throws Exception {
        String me = AppHost.newNumber(), bo = AppHost.newNumber(), cy = AppHost.newNumber(), dan = AppHost.newNumber();
        b.registerUser(me, "Ana");
        b.registerUser(bo, "Bo");
        b.registerUser(cy, "Cy");
        b.registerUser(dan, "Dan");
        // Dan is left out of the group and added later from the device contacts.
        room = b.createConversation("Trip", me, bo, cy);
        DeviceContacts.install();
        DeviceContacts.add("Dan", dan);
        ChatActivity chat = openChat(me, null);

        Activity edit = openSettings(chat);
        edit.findViewById(R.id.library_image).performClick();
        // Tapping the library image starts the crop activity for result. The test starts it with
        // that same intent and later returns its result.
        Intent cropping = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity crop = AppHost.start(CameraCropActivity.class, cropping);
        pick(crop, file(crop, "face.jpg", jpeg()));
        idle();
        crop.findViewById(R.id.btn_done).performClick();
        assertTrue(crop.isFinishing());
        // Passes the crop's result code and intent back to the edit screen.
        shadowOf(edit).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ((TextView) edit.findViewById(R.id.groupName)).setText("Trip 2017");
        // Saving must finish the edit screen once the server has the new name and avatar.
        edit.findViewById(R.id.tvEdit).performClick();
        assertTrue("saved", until(10_000, edit::isFinishing));
        assertEquals("Trip 2017", b.conversation(room).get("name"));
        String avatar = (String) ((Map<?, ?>) b.conversation(room).get("avatar")).get("file");
        // Bytes 6 to 9 of a JFIF JPEG spell JFIF, so the avatar is a real JPEG.
        assertEquals("JFIF", new String(download(avatar), 6, 4));
        // The chat's title changes only after the settings result reaches it.
        closeSettings(chat, edit);
        assertEquals("Trip 2017", ((TextView) chat.findViewById(R.id.tv_chat_name)).getText().toString());

        Activity settings = openSettings(chat);
        settings.findViewById(R.id.rl_add_new_member).performClick();
        RecyclerView contacts = settings.findViewById(R.id.recycler_view_contacts);
        // Only Dan is in the device contacts, so the picker shows exactly one row.
        assertTrue(until(5_000, () -> contacts.getChildCount() == 1));
        contacts.getChildAt(0).findViewById(R.id.btn_item_button).performClick();
        idle();
        settings.findViewById(R.id.txt_add).performClick();
        assertTrue("added", until(10_000, () -> members().contains("Dan")));
        RecyclerView people = settings.findViewById(R.id.recyclerView);
        assertTrue(until(5_000, () -> rowWith(people, "Dan") != null));

        // The action on a member's row removes that member from the group.
        rowWith(people, "Bo").findViewById(R.id.txt_contact_action).performClick();
        assertTrue("removed", until(10_000, () -> !members().contains("Bo")));
        assertTrue(until(5_000, () -> rowWith(people, "Bo") == null));

        // The same action on my own row, labelled with the keyMe string, leaves the group.
        rowWith(people, settings.getString(R.string.keyMe)).findViewById(R.id.txt_contact_action).performClick();
        // Leaving must also close settings; once the result is back, the chat closes too.
        assertTrue("left", until(10_000, () -> !members().contains("Ana") && settings.isFinishing()));
        closeSettings(chat, settings);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void addingPeopleToATwoPersonChatStartsANewGroup() throws Exception {
        String me = AppHost.newNumber(), dan = AppHost.newNumber();
        b.registerUser(dan, "Dan");
        DeviceContacts.install();
        DeviceContacts.add("Dan", dan);
        ChatActivity chat = openChat(me, AppHost.newNumber());
        chat.findViewById(R.id.btn_add_contact).performClick();
        RecyclerView contacts = chat.findViewById(R.id.recycler_view_contacts);
        assertTrue(until(5_000, () -> contacts.getChildCount() == 1));
        contacts.getChildAt(0).findViewById(R.id.btn_item_button).performClick();
        idle();
        chat.findViewById(R.id.txt_add).performClick();
        // Adding to a two-person chat closes it and opens a new group in its place.
        assertTrue("group opened", until(10_000, chat::isFinishing));
        ChatActivity group = (ChatActivity) AppHost.followStartedActivity();
        String name = chat.getString(R.string.keyNewgroup);
        assertEquals(name, ((TextView) group.findViewById(R.id.tv_chat_name)).getText().toString());
        room = group.getChatRoomId();
        assertEquals(name, b.conversation(room).get("name"));
        // The server's members, sorted, must be the two original people plus Dan.
        assertEquals(List.of("Ana", "Bo", "Dan"), members().stream().sorted().toList());
    }

    @Test
    public void chatBonusAndNoticePushesReachTheUser() throws Exception {
        String me = AppHost.newNumber(), bo = AppHost.newNumber();
        b.registerUser(bo, "Bo");
        HomeActivity home = AppHost.signUp(me, "Ana");
        room = b.createConversation("", bo, me);
        b.sendChatMessage(room, bo, Map.of("type", 1, "message", "Dinner?"));
        // Hands the backend's new pushes for this number to the listener service.
        deliverPushes(me);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Chat pushes are posted with the room id as the tag and id 999.
        assertTrue(until(5_000, () -> shadowOf(notifications).getNotification(room, 999) != null));
        Notification chatPush = shadowOf(notifications).getNotification(room, 999);
        // The push text is the sender's number, a colon, then the message.
        assertEquals(bo + ": Dinner?", chatPush.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        RecyclerView chats = home.findViewById(R.id.recycler_view_chats);
        assertTrue("chat list refreshed", until(10_000, () -> chats.getAdapter().getItemCount() == 1));
        // Tapping the notification must open the chat, which is followed into being.
        chatPush.contentIntent.send();
        ChatActivity chat = (ChatActivity) AppHost.followStartedActivity();
        assertTrue(until(10_000, () -> AppHost.texts(chat).contains("Dinner?")));
        chat.finish();

        b.bonus(me, "1.50", 7);
        // A bonus and a notice arrive in one batch of pushes.
        b.notice(me, "New rates from Monday");
        deliverPushes(me);
        assertTrue("bonus shown", until(5_000, () -> home.getSupportFragmentManager().findFragmentByTag("GetBonusDialog") != null));
        assertEquals("1.50", GlobalMe.getMe().getBalance());
        // The notice is posted with id 100 and no tag.
        assertTrue(until(5_000, () -> shadowOf(notifications).getNotification(100) != null));
        assertEquals("New rates from Monday", shadowOf(notifications).getNotification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // ---- rules and error paths the jobs rest on

    @Test
    public void chatPushWithTheScreenOffOpensTheChatThroughHome() throws Exception {
        String me = AppHost.newNumber(), bo = AppHost.newNumber();
        b.registerUser(bo, "Bo");
        HomeActivity home = AppHost.signUp(me, "Ana");
        room = b.createConversation("", bo, me);
        // The screen is turned off before the push arrives.
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        b.sendChatMessage(room, bo, Map.of("type", 2, "message", "", "file", b.upload("cat.jpg", "image/jpeg", jpeg())));
        deliverPushes(me);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(until(5_000, () -> shadowOf(notifications).getNotification(room, 999) != null));
        Notification push = shadowOf(notifications).getNotification(room, 999);
        // A photo message is shown with the push_photo string, not its empty text.
        assertEquals(bo + ": " + home.getString(R.string.push_photo), push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Waits until the room is stored locally before tapping.
        assertTrue("room fetched", until(10_000, () -> ChatSpice.getChatByRoomId(room) != null));
        push.contentIntent.send();
        // The tap opens home first, and home then starts the chat; the first started activity is
        // followed and dropped.
        AppHost.followStartedActivity();
        ChatActivity chat = (ChatActivity) AppHost.followStartedActivity();
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        assertTrue(until(10_000, () -> list.getAdapter().getItemCount() == 1));
        assertTrue(row(list, 0).findViewById(R.id.img_other_message_photo).isShown());
    }

    @Test
    public void failedUploadSendsNothing() throws Exception {
        ChatActivity chat = openChat(AppHost.newNumber(), AppHost.newNumber());
        chat.findViewById(R.id.btn_photos).performClick();
        idle();
        chat.findViewById(R.id.ib_open_gallery).performClick();
        File gone = file(chat, "gone.jpg", jpeg());
        pick(chat, gone);
        // The file is deleted after picking, so the upload has nothing to read.
        gone.delete();
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // The bubble still appears locally for the failed photo.
        assertTrue(until(5_000, () -> list.getAdapter().getItemCount() == 1));
        View bubble = row(list, 0);
        assertTrue("upload ended", until(5_000, () -> bubble.findViewById(R.id.pb_my_image).getVisibility() == View.GONE));
        // Lets one more second of time pass for any late send before checking the server.
        until(1_000, () -> false);
        // The server must have no message in the room.
        assertEquals(List.of(), b.messages(room));
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.v_upload_overlay).getVisibility());
    }

    @Test
    public void smsShortOfBalanceOffersTopUpAndCostsNothing() throws Exception {
        String me = AppHost.newNumber();
        b.registerUser(me, "Ana");
        // 0.02 is less than the 0.06 one SMS cost in the test above.
        b.setBalance(me, "0.02");
        ChatActivity chat = openSmsChat(me, AppHost.newNumber());
        ((TextView) chat.findViewById(R.id.et_message_text)).setText("Call me");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits until the SMS send has shown the error dialog titled Not enough credit.
        assertTrue("offer shown", until(10_000, () -> AppHost.errorDialog(chat, "Not enough credit") != null));
        View offer = AppHost.errorDialog(chat, "Not enough credit");
        // The left button is the invite option; the right button leads to top-up.
        assertEquals(chat.getString(R.string.keyInvite), ((TextView) offer.findViewById(R.id.button_left)).getText().toString());
        offer.findViewById(R.id.button_right).performClick();
        assertEquals(TopUpActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The failed send must leave the balance unchanged on the server.
        assertEquals("0.02", b.balance(me));
    }

    // ---- helpers

    /**
     * Signs me up with a chat the other started (or one already made), then opens it from the
     * chat tab as a person would.
     */
    private ChatActivity openChat(String me, String other) throws Exception {
        // A null other means the caller already made the room and registered me.
        if (other != null) {
            b.registerUser(me, "Ana");
            b.registerUser(other, "Bo");
            room = b.createConversation("", other, me);
        }
        // Permissions are granted before sign-up, so the camera, microphone and location features
        // do not ask at run time.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = AppHost.signUp(me, "Ana");
        ((ViewGroup) home.findViewById(R.id.pager_main_tab_strip)).getChildAt(1).performClick();
        RecyclerView chats = home.findViewById(R.id.recycler_view_chats);
        assertTrue("chat listed", until(10_000, () -> chats.getChildCount() > 0));
        chats.getChildAt(0).findViewById(R.id.btn_item_button).performClick();
        ChatActivity chat = (ChatActivity) AppHost.followStartedActivity();
        View input = chat.findViewById(R.id.ll_message_actions);
        // The message actions show only once the chat has joined the room.
        assertTrue("logged in to the room", until(10_000, input::isShown));
        return chat;
    }

    /** Signs me up with the other in the phone book, not on the app, and opens an SMS chat from the contact's card. */
    private ChatActivity openSmsChat(String me, String other) throws Exception {
        DeviceContacts.install();
        // Iva has the other number but is never registered on the backend.
        DeviceContacts.add("Iva", other);
        HomeActivity home = AppHost.signUp(me, "Ana");
        ((ViewGroup) home.findViewById(R.id.pager_call_tab_strip)).getChildAt(0).performClick();
        assertTrue(until(5_000, () -> AppHost.texts(home).contains("Iva")));
        // rowWith searches only the visible page of the call pager for Iva's row.
        rowWith(home.findViewById(R.id.call_view_pager), "Iva").findViewById(R.id.btn_item_button).performClick();
        idle();
        // The contact's profile dialog offers the SMS chat.
        dialog(home, "UserProfileDialogTag").getView().findViewById(R.id.start_messaging_sms).performClick();
        return (ChatActivity) AppHost.followStartedActivity();
    }

    private Activity openSettings(ChatActivity chat) {
        chat.findViewById(R.id.btn_chat_settings).performClick();
        // The settings activity was started by the chat; this creates it, then drains posted work.
        Activity settings = AppHost.followStartedActivity();
        idle();
        return settings;
    }

    /** Hands the settings screen's result back to the chat, as Android does when it closes. */
    private static void closeSettings(ChatActivity chat, Activity settings) {
        // Pairs the chat's pending for-result request with the settings screen's result code and
        // intent.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    private List<String> members() {
        // Reads the room from the server each time; an empty list means the backend returned no
        // conversation.
        Map<String, Object> conversation = b.conversation(room);
        List<String> names = new ArrayList<>();
        if (conversation != null) {
            for (Object user : (List<?>) conversation.get("users")) names.add((String) ((Map<?, ?>) user).get("displayName"));
        }
        return names;
    }

    /** GCM delivers the number's new pushes to the app's listener service. */
    private void deliverPushes(String number) {
        Context app = AppHost.app();
        List<Map<String, String>> pushes = b.pushes(number);
        // Sends only the pushes after the ones already delivered. For example, with 3 pushes and
        // delivered 1, it sends 2 and sets delivered to 3.
        for (Map<String, String> push : pushes.subList(delivered, pushes.size())) {
            Intent intent = new Intent(app, ZiptGcmListenerService.class).putExtra("from", "gcm");
            // Each key and value of the push becomes a string extra, next to from=gcm.
            push.forEach(intent::putExtra);
            app.startService(intent);
        }
        delivered = pushes.size();
        // The startService calls only queue intents until the services are run here.
        AppHost.runStartedServices();
    }

    /** The row of a list (or of a list on the visible page under it) that shows the text, scrolled into view. */
    private static View rowWith(View root, String text) {
        // A list is searched item by item, with each row scrolled in and bound. Other view groups
        // are searched only through children on screen, so hidden pager pages are skipped. Returns
        // the first match, or null.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i);
                if (shows(row, text)) return row;
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                View found = child.isShown() ? rowWith(child, text) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // Matches a TextView whose whole text equals the text, at any depth.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Lets the app's clock run (never slower than the real one) while waiting, as on a device. */
    private static boolean until(long ms, BooleanSupplier done) {
        // Held in a one-element array so the polling lambda can update it.
        long[] last = {System.nanoTime()};
        return AppHost.waitFor(ms, () -> {
            long now = System.nanoTime();
            // Advances the looper by the real time since the last poll, but at least 50 ms. Polls
            // 10 ms apart move it 50 ms each; a 200 ms gap moves it 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(now - last[0], 50_000_000)));
            last[0] = now;
            return done.getAsBoolean();
        });
    }

    private static void idle() {
        // Polls for 300 ms with a check that never succeeds, so queued work and timers keep
        // running while time passes.
        until(300, () -> false);
    }

    /** The one message of that type the server got from me. */
    private Map<String, Object> sent(int type) {
        // The expected type is a boxed Integer and is compared with equals against each message's
        // type. findFirst takes the earliest message of that type.
        assertTrue("sent type " + type, until(10_000, () -> b.messages(room).stream().anyMatch(m -> m.get("type").equals(type))));
        return b.messages(room).stream().filter(m -> m.get("type").equals(type)).findFirst().get();
    }

    /** The picker the app opened returns the file. */
    private static void pick(Activity activity, File file) {
        // Consumes the next for-result intent and answers it with RESULT_OK and the file's URI, as
        // a picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(Activity activity, String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Overwrites any earlier file of that name in the cache folder.
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64×48 bitmap compressed as JPEG at quality 90.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String fileId(Map<String, Object> message) {
        // The id sits at file.file.id in a message map.
        return (String) ((Map<?, ?>) ((Map<?, ?>) message.get("file")).get("file")).get("id");
    }

    private byte[] download(String id) throws Exception {
        // Downloads from the backend's file endpoint; try-with-resources closes the stream.
        try (InputStream in = new URL("http://" + b.hostPort() + "/spika/v1/file/download/" + id).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The row at position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Waits up to 5 s for the position to be laid out and bound after the scroll.
        assertTrue(until(5_000, () -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A dialog shown by the activity or by one of its fragments. */
    private static DialogFragment dialog(Activity activity, String tag) {
        // The assertion fails with the tag as its message when no such dialog exists.
        DialogFragment dialog = find(((FragmentActivity) activity).getSupportFragmentManager(), tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static DialogFragment find(FragmentManager manager, String tag) {
        // Checks the manager's own fragments first, then the child managers of fragments that are
        // added, depth first.
        if (manager.findFragmentByTag(tag) != null) return (DialogFragment) manager.findFragmentByTag(tag);
        for (Fragment fragment : manager.getFragments()) {
            DialogFragment found = fragment.isAdded() ? find(fragment.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        return null;
    }
}
