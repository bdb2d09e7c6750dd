/*
 * Tests the app's request classes against a JDK HttpServer that listens on a free loopback port
 * and answers as the backend would. Tools.BACKEND_PROPERTY points the app at that server. Each
 * test puts canned JSON under a path in answers, then runs a request through load, which gives it
 * a RestTemplate from SpringService and calls loadDataFromNetwork on the test thread. The test
 * then checks the line logged in calls, the bound model and, where the job stores data, the local
 * database. setUp seeds a CRM token and a GlobalMe with a phone number and chat token, and these
 * show up in the Authorization and Access-Token columns of calls. The upload test instead runs an
 * asynchronous uploader and polls the main looper until its callback fires.
 */
package com.draronia.android.networking.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.RatesSpice;
import com.draronia.android.models.GiphyInfo;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.models.chat.AvatarModel;
import com.draronia.android.models.chat.GetNewMessagesModel;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.networking.api.chat.MessagesApi;
import com.draronia.android.networking.api.chat.UploadFileManagement;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.utils.Tools;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The request classes against a local server answering as the backend does: what each job reads
 * from the answer must arrive bound and, where the job needs it, stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponsesTest {

    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server and
     * port.
     */
    private HttpServer server;
    /** Answer body by path. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** "METHOD path?query | Authorization | Access-Token | body" of every call. */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the backend
        // property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context on / catches every path, so any request the app makes is logged.
        server.createContext("/", exchange -> {
            // The body is read before answering so it can be logged.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing header is logged as the word null, since getFirst returns null and string
            // concatenation prints it.
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " | "
                    + exchange.getRequestHeaders().getFirst("Access-Token") + " | " + body);
            // Looked up by path alone, so the query string does not affect which answer is chosen.
            String answer = answers.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty JSON object with status 404.
            byte[] bytes = (answer != null ? answer : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Uses the port the system picked, read back from the running server.
        System.setProperty(Tools.BACKEND_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());

        // Shows up in calls as Bearer T1 on requests that send the CRM token.
        ZiptApp.getSharedPreferences().setCustomString("crm_access_token", "T1");
        Me me = new Me();
        me.setMyPhoneNumber("+385911234567");
        me.setChatToken("CHAT1");
        // The chat token CHAT1 is sent as Access-Token by the chat requests; the phone number is
        // the user's own.
        GlobalMe.setMe(me);
    }

    @After
    public void tearDown() {
        // Zero means stop at once, without waiting for open exchanges.
        server.stop(0);
        System.clearProperty(Tools.BACKEND_PROPERTY);
    }

    private static <T> T load(CustomSpiceRequest<T> request) throws Exception {
        // Each request gets a fresh RestTemplate, so no state carries over between tests.
        request.setRestTemplate(new SpringService().createRestTemplate());
        return request.loadDataFromNetwork();
    }

    @Test
    public void countryRatesAreSplitForTheDialpadAndKeptForOffline() throws Exception {
        answers.put("/api/rates", "{\"success\":true,\"code\":200,\"error\":[],\"data\":["
                + "{\"id\":\"r1\",\"code\":\"38591\",\"destination\":\"Croatia Mobile\",\"rpi\":\"0.12\",\"isCountryCodeAndItMatches\":false,\"category\":1},"
                + "{\"id\":\"r2\",\"code\":\"385\",\"destination\":\"Croatia\",\"rpi\":\"0.02\",\"isCountryCodeAndItMatches\":true,\"category\":1},"
                + "{\"id\":\"r3\",\"code\":\"385S\",\"destination\":\"Croatia SMS\",\"rpi\":\"0.05\",\"isCountryCodeAndItMatches\":false,\"category\":2}]}");

        RatesHelper rates = load(new RatesApi.GetRates("+385", true));

        // The leading plus is dropped from the country code, the CRM token goes in Authorization,
        // and there is no Access-Token or body.
        assertEquals("GET /api/rates?country=385 | Bearer T1 | null | ", calls.get(0));
        // The three rows are split by the assertions: r1 to mobile lines, r2 (country code match)
        // to land lines, and r3 (category 2) to SMS lines.
        assertEquals("38591", rates.getMobileLines().get(0).getCode());
        assertEquals("0.02", rates.getLandLines().get(0).getRpi());
        assertEquals("Croatia SMS", rates.getSmsLines().get(0).getDestination());
        // The same split is kept in the local store under the bare country code, for use when
        // offline.
        RatesHelper stored = RatesSpice.getRates("385");
        assertEquals("38591", stored.getMobileLines().get(0).getCode());
        assertEquals("385", stored.getLandLines().get(0).getCode());
        assertEquals("385S", stored.getSmsLines().get(0).getCode());
    }

    @Test
    public void newMessagesOfAChatNotOnScreenAreStoredAndCountAsUnread() throws Exception {
        // The chat row must exist first, since the job counts unread messages on the stored chat.
        Chat chat = ChatSpice.setChatToDb(new ChatHelper("ROOM1", "Friends", new AvatarModel()));
        answers.put("/api/v1/message/new/ROOM1", "{\"success\":1,\"data\":{\"ok\":true,\"lastDeletedMessageId\":null,\"messages\":["
                + "{\"_id\":\"M1\",\"userID\":\"385922222222\",\"roomID\":\"ROOM1\",\"user\":{\"userID\":\"385922222222\",\"name\":\"Bo\"},"
                + "\"type\":1,\"message\":\"hi\",\"created\":1500000000000,\"localID\":\"L1\"},"
                + "{\"_id\":\"M2\",\"userID\":\"385911234567\",\"roomID\":\"ROOM1\",\"type\":2,\"message\":\"\",\"created\":1500000001000,"
                + "\"localID\":\"L2\",\"file\":{\"file\":{\"id\":\"F1\",\"name\":\"a.jpg\"},\"thumb\":{\"id\":\"T1\"}},"
                + "\"seenBy\":[{\"at\":1500000000500,\"user\":{\"userID\":\"385922222222\",\"name\":\"Bo\"}}]}]}}");

        GetNewMessagesModel model = load(new MessagesApi.GetNewMessages("M0", chat, false));

        // Chat calls send the chat token as Access-Token and no Authorization, with the last known
        // message id as the query.
        assertEquals("GET /api/v1/message/new/ROOM1?lastMessageId=M0 | null | CHAT1 | ", calls.get(0));
        // The raw model keeps the seenBy list as it arrived.
        assertEquals(1, model.data.messages.get(1).seenBy.size());
        List<Message> messages = model.getMessages();
        assertEquals("M1", messages.get(0).getMessageId());
        assertEquals("hi", messages.get(0).getMessage());
        // The nested file and thumb ids are flattened onto the message.
        assertEquals("F1", messages.get(1).getFileId());
        assertEquals("T1", messages.get(1).getThumbId());
        // Two messages arrive but the count is 1; M2's sender is the number set in setUp without
        // its plus.
        assertEquals(1, ChatSpice.getChatByRoomId("ROOM1").getUnreadCount());
    }

    @Test
    public void gifPageGivesTheGridItsSizesAndTheChatItsMessageData() throws Exception {
        answers.put("/v1/gifs/trending", "{\"data\":[{\"type\":\"gif\",\"id\":\"g1\",\"images\":{"
                + "\"fixed_height_downsampled\":{\"url\":\"http://gifs/g1-200.gif\",\"width\":\"150\",\"height\":\"200\",\"size\":\"9\"},"
                + "\"original\":{\"url\":\"http://gifs/g1.gif\",\"width\":\"300\",\"height\":\"400\"}}}],"
                + "\"pagination\":{\"count\":1,\"offset\":20},\"meta\":{\"status\":200}}");

        // Ten gifs starting at offset 20, both passed through as query parameters.
        GiphyInfo page = load(new GiphyApi.getGifsTrending(10, 20));

        // Only the method and URL are checked, so the header columns after them are left open.
        assertTrue(calls.get(0).startsWith("GET /v1/gifs/trending?api_key=YOUR_GIPHY_API_KEY&limit=10&offset=20 "));
        GiphyInfo.GifImage shown = page.gifList.get(0).gifImages.imageFixedHeightDownsampled;
        assertEquals("http://gifs/g1-200.gif", shown.getUrl());
        // Width and height arrive as JSON strings, "150" and "200", and are bound as ints.
        assertEquals(150, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // getGiphyJSON builds the message data a chat sends, nesting the downsampled image as
        // fixedHeightImage and the original as originalImage.
        JSONObject data = page.gifList.get(0).getGiphyJSON();
        assertEquals(200, data.getJSONObject("fixedHeightImage").getInt("height"));
        assertEquals("http://gifs/g1.gif", data.getJSONObject("originalImage").getString("url"));
    }

    @Test
    public void uploadedAttachmentReportsProgressAndAnswersWithFileAndThumbIds() throws Exception {
        answers.put("/spika/v1/file/upload", "{\"success\":1,\"result\":{\"file\":{\"id\":\"F9\",\"name\":\"clip.jpg\",\"size\":5},\"thumb\":{\"id\":\"T9\"}}}");
        // A five-byte temp file, so both the max and the final progress should equal 5.
        File file = File.createTempFile("clip", ".jpg");
        Files.write(file.toPath(), "JPEG!".getBytes(StandardCharsets.UTF_8));
        AtomicInteger max = new AtomicInteger();
        AtomicInteger progress = new AtomicInteger();
        AtomicReference<String> response = new AtomicReference<>();

        new UploadFileManagement.BackgroundUploader("https://chat.example/spika/v1/file/upload", file, "image/jpeg",
                new UploadFileManagement.OnUploadResponse() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSetMax(int value) {
                        max.set(value);
                    }

                    @Override
                    public void onProgress(int value) {
                        progress.set(value);
                    }

                    @Override
                    public void onFinishUpload() {
                    }

                    @Override
                    public void onResponse(boolean isSuccess, String result) {
                        response.set(isSuccess + " " + result);
                    }
                }).execute();
        // Polls up to 200 times 20 ms, about four seconds, idling the main looper each round so
        // the callback posted there can run.
        for (int i = 0; i < 200 && response.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull(response.get());
        // The uploader's request reaches the local server, with the chat token as Access-Token and
        // no Authorization.
        assertTrue(calls.get(0).startsWith("POST /spika/v1/file/upload | null | CHAT1 | "));
        // The file goes as a multipart part named file, carrying the temp file's name, the given
        // content type and the raw bytes.
        assertTrue(calls.get(0).contains("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG!\r\n"));
        // The max and the last progress value both equal the file's length in bytes.
        assertEquals(5, max.get());
        assertEquals(5, progress.get());
        assertTrue(response.get().startsWith("true "));
        // substring(5) skips the "true " prefix built in onResponse, leaving the raw JSON for the
        // file and thumb ids.
        UploadFileResult result = new ObjectMapper().readValue(response.get().substring(5), UploadFileResult.class);
        assertEquals("F9", result.result.file.id);
        assertEquals("T9", result.result.thumb.id);
    }
}
