/*
 * Exercises the app's DBFlow models on Robolectric's SQLite. Each test saves rows with the model's
 * own `save()`, then reads them back with `Select` queries or the spice helpers and checks the
 * values. Before every test, `FlowManager` is set up with the Robolectric application. The private
 * factories at the end build model rows. `idleUntil` turns the main looper while background work
 * finishes. `MapContainer` is a map-backed container that lets a test round-trip rows through a
 * generated container adapter.
 */
package com.draronia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.ChatMember;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Rate;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.MessageSpice;
import com.draronia.android.database.spice.RatesSpice;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.models.chat.MessageHelper;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The app's tables on SQLite through the generated adapters and the DBFlow stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void openDatabase() {
        // Runs before every test, because every `save` and `Select` below needs an initialised
        // `FlowManager`. Counts such as the single row at the end of the first test rely on each
        // test starting with empty tables.
        FlowManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void usersWithNumbersSaveUpdateAndDelete() {
        Users ana = new Users();
        ana.setPhoneContactId(7);
        ana.setName("Ana");
        ana.save();
        // `save` on a new row fills in its generated id, which is positive.
        assertTrue(ana.getId() > 0);
        number(7, 1, "+385911").save();
        // This number's contact id 8 matches no saved user, so it must not show up among Ana's
        // numbers below.
        number(8, 2, "+385922").save();

        // The user is found by the contact id it was saved with; `querySingle` returns the first
        // match or null.
        Users loaded = new Select().from(Users.class).where(Condition.column("phoneContactId").eq(7L)).querySingle();
        assertEquals("Ana", loaded.getName());
        assertEquals("+385911", loaded.getNumbers().get(0).getNumber());
        // Only the number with phone contact id 7 is linked, so the list holds one entry.
        assertEquals(1, loaded.getNumbers().size());

        loaded.setName("Ana B");
        // Saving a row that has already been loaded updates it in place; the single row counted
        // next proves no second row was inserted.
        loaded.save();
        List<Users> all = new Select().from(Users.class).queryList();
        assertEquals(1, all.size());
        assertEquals("Ana B", all.get(0).getName());

        loaded.delete();
        // After `delete` the same query finds nothing and returns null.
        assertNull(new Select().from(Users.class).where(Condition.column("phoneContactId").eq(7L)).querySingle());
    }

    @Test
    public void lastMissedCallAndCallContainerRoundTrip() {
        new Call("+385911", 10, 2, 0).save();
        new Call("+385922", 20, 4, 0).save();
        new Call("+385933", 30, 1, 0).save();
        // The expected call is not the latest one (time 30), so `getLastCall` chooses by more than
        // time alone. Here it picks the call whose third argument is 4.
        assertEquals("+385922", CallsSpice.getLastCall().getNumberId());

        ModelContainerAdapter<Call> adapter = FlowManager.getContainerAdapter(Call.class);
        MapContainer<Call> container = new MapContainer<>();
        // This raw query reads back the call at time 30. `moveToFirst` must come before
        // `loadFromCursor`, and try-with-resources closes the cursor.
        try (Cursor cursor = FlowManager.getWritableDatabase().rawQuery("SELECT * FROM `Call` WHERE `time` = 30", null)) {
            cursor.moveToFirst();
            // The adapter copies each column into the container through `put`, and `toModel` then
            // builds a `Call` from those values.
            adapter.loadFromCursor(cursor, container);
        }
        Call call = adapter.toModel(container);
        assertEquals("+385933", call.getNumberId());
        // The third constructor argument, 1 for this call, comes back as `typeCall`.
        assertEquals(1, call.getTypeCall());

        // Changing the container's values and binding them to `ContentValues` writes a second row
        // without building a model. The query at time 40 finds that row.
        container.put("numberId", "+385944");
        container.put("time", 40);
        ContentValues values = new ContentValues();
        adapter.bindToInsertValues(values, container);
        FlowManager.getWritableDatabase().insert(adapter.getTableName(), null, values);
        assertEquals("+385944", new Select().from(Call.class).where(Condition.column("time").eq(40)).querySingle().getNumberId());
    }

    @Test
    public void chatMembersJoinLocalContactsIntoChatMemberUser() {
        Users ana = new Users();
        ana.setPhoneContactId(7);
        ana.setName("Ana Local");
        ana.setWebPhotoUrl("http://img.example/a.png");
        ana.save();
        number(7, 1, "+385911").save();
        // Two members are in room R1 and one is in R2. Only R1's members should be joined below.
        member("R1", "+385911", "u1", "Ana Server").save();
        member("R1", "+385922", "u2", "Bo").save();
        member("R2", "+385933", "u3", "Cy").save();

        Chat chat = new Chat();
        chat.setRoomId("R1");
        // Members are matched to local users through the Numbers rows: +385911 leads to phone
        // contact id 7, and so to the saved user "Ana Local".
        List<ChatMemberUser> members = chat.getChatMembers();

        assertEquals(2, members.size());
        // The order of the members is not part of the contract, so the two are told apart by
        // number.
        ChatMemberUser first = members.get(0).getPhoneNumberId().equals("+385911") ? members.get(0) : members.get(1);
        ChatMemberUser second = first == members.get(0) ? members.get(1) : members.get(0);
        // The local contact's name and web photo replace the server's "Ana Server", while the
        // server user id stays.
        assertEquals("Ana Local", first.getName());
        assertEquals("http://img.example/a.png", first.getAvatar());
        assertEquals("u1", first.getChatServerUserId());
        assertEquals("Bo", second.getName());
        // Bo has no local contact, so his name comes from the server and his local name stays
        // null.
        assertNull(second.getLocalName());
    }

    @Test
    public void transactionsRunInOrderAndReportOnTheMainThread() throws InterruptedException {
        chat("R1", 1, 100).save();
        chat("R2", 3, 300).save();
        chat("R3", 2, 200).save();
        chat("R4", 1, 400).save();
        member("R1", "+385911", "u1", "Ana").save();

        // Deleting R1 also removes its member row, as the final assertion checks.
        ChatSpice.deleteChatFromDb("R1");
        final List<List<Chat>> results = new ArrayList<>();
        final Thread[] deliveredOn = new Thread[1];
        ChatSpice.getOnlineChatList(chatList -> {
            results.add(chatList);
            deliveredOn[0] = Thread.currentThread();
        });
        // The callback has not run yet: the list is delivered later through the main looper, not
        // during the call.
        assertTrue(results.isEmpty());

        // Runs queued main-thread work until the callback fires, and then checks that it ran on
        // the main looper's thread.
        idleUntil(() -> !results.isEmpty());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn[0]);
        List<String> rooms = new ArrayList<>();
        for (Chat chat : results.get(0)) {
            rooms.add(chat.getRoomId());
        }
        // With R1 deleted, only R2 (type 3) is left out, and the rest are sorted by `modified`,
        // newest first: R4 (400) comes before R3 (200).
        assertEquals(Arrays.asList("R4", "R3"), rooms);
        // Deleting the chat also removed its member row.
        assertNull(new Select().from(ChatMember.class).where(Condition.column("roomId").eq("R1")).querySingle());
    }

    @Test
    public void ratesKeyedByCodeAndSplitByTheirBooleanColumn() throws Exception {
        List<Rate> rates = Arrays.asList(rate("3851", 1, true), rate("38591", 1, false), rate("385", 2, false));
        assertTrue(RatesSpice.setRates("385", rates));
        // Storing the same list again for the same country returns false. The count of 3 shows
        // that it added no rows.
        assertFalse(RatesSpice.setRates("385", rates));
        assertEquals(3, new Select().from(Rate.class).queryList().size());

        // The rows are split by flag and category. "3851" has the boolean set, so it is a land
        // line. "38591" is category 1 without the flag, so it is mobile. "385" is category 2, so
        // it is an SMS rate.
        RatesHelper split = RatesSpice.getRates("385");
        assertEquals("3851", split.getLandLines().get(0).getCode());
        assertEquals("38591", split.getMobileLines().get(0).getCode());
        assertEquals("385", split.getSmsLines().get(0).getCode());
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(split.getLandLines().size(), split.getMobileLines().size(), split.getSmsLines().size()));
    }

    @Test
    public void messagesUpsertByLocalIdAndKeepTheirDownloadedFile() throws Exception {
        MessageHelper helper = new MessageHelper();
        helper.localID = "L1";
        helper.roomID = "ROOM1";
        helper.userID = "385911";
        helper.type = 1;
        helper.message = "hi";
        helper.created = 100;
        Message sent = MessageSpice.setMessageToDb(helper, null);
        helper._id = "M1";
        // The second save carries the server id M1 but the same local id L1, so it updates the
        // first row instead of inserting; the two ids match.
        Message delivered = MessageSpice.setMessageToDb(helper, null);
        assertEquals(sent.getId(), delivered.getId());

        // Status 1 is what the later `isSeen` check expects to be true.
        MessageSpice.updateStatus("M1", 1);
        Message shown = new Message();
        shown.setMessageId("M1");
        // A bare message that carries only its server id writes the file path into the stored row
        // with that id. The row count stays 1.
        shown.updateLocalFilePathInDb("/files/a.jpg");

        List<Message> rows = new Select().from(Message.class).queryList();
        assertEquals(1, rows.size());
        assertEquals("M1", rows.get(0).getMessageId());
        assertTrue(rows.get(0).isSeen());
        assertEquals("/files/a.jpg", rows.get(0).getLocalFilePath());
    }

    /**
     * Builds a phone number row; its `phoneContactId` links it to the user with the same value.
     */
    private static Numbers number(long phoneContactId, long phoneNumberId, String number) {
        Numbers numbers = new Numbers();
        numbers.setPhoneContactId(phoneContactId);
        numbers.setPhoneNumberId(phoneNumberId);
        numbers.setNumber(number);
        return numbers;
    }

    private static ChatMember member(String roomId, String phoneNumberId, String userId, String name) {
        ChatMember member = new ChatMember();
        member.setRoomId(roomId);
        member.setPhoneNumberId(phoneNumberId);
        member.setUserId(userId);
        member.setName(name);
        return member;
    }

    private static Chat chat(String roomId, int type, long modified) {
        Chat chat = new Chat();
        chat.setRoomId(roomId);
        chat.setType(type);
        chat.setModified(modified);
        return chat;
    }

    private static Rate rate(String code, int category, boolean landLine) {
        Rate rate = new Rate();
        rate.setCode(code);
        rate.setCategory(category);
        // This boolean decides which rate list `getRates` files the row under; true puts it among
        // the land lines.
        rate.setIsCountryCodeAndItMatches(landLine);
        rate.setRpi("0.01");
        return rate;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds in all. The
        // sleep lets the background thread move forward, and `idle` runs whatever it posted to the
        // main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Holds column values in a `HashMap` for the container adapter. `getValue` returns null for a
     * column that was never put.
     */
    private static class MapContainer<M extends com.raizlabs.android.dbflow.structure.Model> implements ModelContainer<M, Map<String, Object>> {
        private final Map<String, Object> values = new HashMap<>();

        public Object getValue(String columnName) {
            return values.get(columnName);
        }

        public void put(String columnName, Object value) {
            values.put(columnName, value);
        }
    }
}
