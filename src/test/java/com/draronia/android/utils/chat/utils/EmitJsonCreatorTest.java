/*
 * Checks the JSON objects that EmitJsonCreator builds for the chat socket, key by key. One test
 * fills a MessageHelper with nested file and location models. The other sets the global Me before
 * building the login, typing and open payloads, which read the user from it.
 */
package com.draronia.android.utils.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.models.chat.FileModel;
import com.draronia.android.models.chat.FileModelDetails;
import com.draronia.android.models.chat.LocationModel;
import com.draronia.android.models.chat.MessageHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The chat socket payloads: the replacement chat server reads exactly these keys. */
@RunWith(RobolectricTestRunner.class)
public class EmitJsonCreatorTest {

    @Test
    public void sendMessageCarriesMessageFileAndLocation() throws Exception {
        MessageHelper m = new MessageHelper();
        m.userID = "385911234567";
        m.roomID = "ROOM1";
        m.localID = "L1";
        m.type = 7;
        m.message = "here";
        m.created = 1500000000000L;
        m.file = new FileModel();
        m.file.file = new FileModelDetails();
        m.file.file.id = "F1";
        m.file.file.name = "map.jpg";
        m.location = new LocationModel();
        m.location.lat = 45.8;
        m.location.lng = 15.97;

        // Built straight from the fields of the helper.
        JSONObject json = EmitJsonCreator.createEmitSendMessage(m);

        assertEquals("385911234567", json.getString("userID"));
        assertEquals("ROOM1", json.getString("roomID"));
        assertEquals("L1", json.getString("localID"));
        assertEquals(7, json.getInt("type"));
        assertEquals("here", json.getString("message"));
        assertEquals(1500000000000L, json.getLong("created"));
        // The file details sit two levels deep, under file and then file again.
        assertEquals("F1", json.getJSONObject("file").getJSONObject("file").getString("id"));
        assertEquals("map.jpg", json.getJSONObject("file").getJSONObject("file").getString("name"));
        // No thumbnail was set, so the key must be absent rather than null.
        assertFalse(json.getJSONObject("file").has("thumb"));
        // A delta of 0 works because the double goes into and out of JSON without change.
        assertEquals(45.8, json.getJSONObject("location").getDouble("lat"), 0);
        assertEquals(15.97, json.getJSONObject("location").getDouble("lng"), 0);
    }

    @Test
    public void loginTypingAndOpenNameTheOwnNumberInDigits() throws Exception {
        Me me = new Me();
        // The number is given with a plus and spaces; the expected userID below is its digits
        // only.
        me.setMyPhoneNumber("+385 91 1234567");
        me.setName("Ana");
        me.setChatToken("TOKEN1");
        // Must come before the creators run, since they take userID, name and token from the
        // global Me.
        GlobalMe.setMe(me);

        JSONObject login = EmitJsonCreator.createEmitLoginMessage("ROOM1");
        assertEquals("385911234567", login.getString("userID"));
        assertEquals("Ana", login.getString("name"));
        assertEquals("TOKEN1", login.getString("token"));
        assertEquals("ROOM1", login.getString("roomID"));

        JSONObject typing = EmitJsonCreator.createEmitSendTypingMessage(1, "ROOM1");
        assertEquals("385911234567", typing.getString("userID"));
        assertEquals("ROOM1", typing.getString("roomID"));
        assertEquals(1, typing.getInt("type"));
        assertEquals("385911234567", typing.getJSONObject("user").getString("userID"));
        assertEquals("Ana", typing.getJSONObject("user").getString("name"));

        // The list order is kept, so M2 is found at index 1.
        JSONObject open = EmitJsonCreator.createEmitOpenMessage(Arrays.asList("M1", "M2"));
        assertEquals("385911234567", open.getString("userID"));
        assertEquals("M2", open.getJSONArray("messageIDs").getString(1));
    }
}
