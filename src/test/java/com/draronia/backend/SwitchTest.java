/*
 * Drives the backend's call switch in two ways: a raw socket that sends unframed JSON and reads
 * replies the way the app's client does, and Switch.Peer clients that play the other party. The
 * first test sends register, call, answer, SDP and hangup, including writes merged or split across
 * packets. The second sets a short billing tick and checks that a paid call is refused at zero
 * balance, then charged once the user has 1.00.
 */
package com.draronia.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The switch as ZiptClient/TcpClient see it: unframed JSON in, flat ASCII objects split at '}' out. */
public class SwitchTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        backend.registerUser("+385911111111", "Ana");
        backend.registerUser("+385922222222", "Bo");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void relaysAFreeCallWithFramingTheClientReads() throws Exception {
        // Ana's raw socket connects to the switch at PORT+2; Bo is a Peer that registers itself.
        try (Socket a = new Socket("127.0.0.1", port() + 2); Switch.Peer bo = backend.switchPeer("+385922222222")) {
            // Bo's own register result must be taken first so it does not answer the later waits.
            assertNotNull(bo.next("result", 5000));
            OutputStream out = a.getOutputStream();
            // Register and call arrive in one write with no separator, so the switch must split
            // them itself.
            out.write(("{\"msg\":\"register\",\"origin\":\"+385911111111\",\"token\":\"\",\"type\":\"android\"}"
                    + "{\"msg\":\"call\",\"origin\":\"+385911111111\",\"destination\":\"+385922222222\",\"video\":\"false\",\"ziptCall\":\"true\"}")
                    .getBytes(StandardCharsets.UTF_8));
            InputStream in = a.getInputStream();
            // Each request is acknowledged by a result object whose for field names it.
            assertEquals("register", next(in).get("for"));
            assertEquals("call", next(in).get("for"));
            assertEquals("+385911111111", bo.next("call", 5000).get("origin"));

            bo.send("msg", "answer", "destination", "+385911111111");
            assertEquals("answer", next(in).get("msg"));
            // Braces, quotes, CRLF and a non-ASCII letter: since next stops at the first '}' and
            // accepts only ASCII, this value comes back whole only if the switch escapes all of
            // them.
            String sdp = "v=0\r\na=x:{\"é\"}\r\n";
            bo.send("msg", "sdp_answer", "destination", "+385911111111", "sdp", sdp);
            assertEquals(sdp, next(in).get("sdp"));

            String hangup = "{\"msg\":\"hangup\",\"origin\":\"+385911111111\",\"destination\":\"+385922222222\"}";
            // One whole hangup and the first 20 characters of a second one.
            out.write((hangup + hangup.substring(0, 20)).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause makes the switch read the partial hangup before its end arrives.
            Thread.sleep(100);
            out.write(hangup.substring(20).getBytes(StandardCharsets.UTF_8));
            assertEquals("hangup", next(in).get("for"));
            // Two hangup results, one for each hangup, the second made from two writes.
            assertEquals("hangup", next(in).get("for"));
            assertNotNull(bo.next("hangup", 5000));
        }
    }

    @Test
    public void chargesAPaidCallAndRefusesOneItCannotPay() throws Exception {
        // Charges and balance messages come every 100 ms instead of the 10 s default.
        backend.setBillingTick(100);
        try (Switch.Peer ana = backend.switchPeer("+385911111111")) {
            // The balance starts at zero, so the paid call is refused with an error message.
            ana.send("msg", "call", "destination", "+4915112345678", "video", "false", "ziptCall", "false");
            assertEquals("Not enough balance to start this call", ana.next("error", 5000).get("error"));

            backend.setBalance("+385911111111", "1.00");
            ana.send("msg", "call", "destination", "+4915112345678", "video", "false", "ziptCall", "false");
            assertEquals("call", ana.next("result", 5000).get("for"));
            // The destination is written here without the plus.
            ana.send("msg", "sdp_offer", "destination", "4915112345678", "sdp", "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
            assertTrue(((String) ana.next("sdp_answer", 5000).get("sdp")).contains("a=rtpmap:0 PCMU/8000"));
            // The first balance message still shows 1.00; the next one, after a tick has charged,
            // starts with 0.99.
            assertEquals("{\"balance\":\"1.00\"}", balance(ana));
            assertTrue(balance(ana).startsWith("{\"balance\":\"0.99"));
            ana.send("msg", "hangup", "destination", "4915112345678");
            assertEquals("hangup", ana.next("result", 5000).get("for"));
            // After hangup the backend's stored balance must show the charge.
            assertTrue(Double.parseDouble(backend.balance("+385911111111")) < 1.0);
        }
    }

    private static String balance(Switch.Peer peer) throws Exception {
        // The balance message carries its JSON Base64-encoded in data.
        return new String(Base64.getDecoder().decode((String) peer.next("balance", 5000).get("data")), StandardCharsets.UTF_8);
    }

    private int port() {
        // The HTTP port comes from "host:port"; the switch listens two above it.
        return Integer.parseInt(backend.hostPort().split(":")[1]);
    }

    /** Reads as TcpClient does: byte by byte, each byte ASCII, the message ending at the first '}'. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> next(InputStream in) throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int c;
        do {
            c = in.read();
            // An end of stream reads as -1, which fails this check too instead of looping.
            assertTrue("ASCII only", c >= 0 && c < 128);
            message.write(c);
        } while (c != '}');
        // The collected bytes run up to and including the first '}' and are parsed as one object.
        return Backend.JSON.readValue(message.toByteArray(), Map.class);
    }
}
