/*
 * Runs TcpClient on its own thread against a loopback ServerSocket that plays the switch. It
 * writes JSON objects split across packets and checks that each one reaches didReceiveData whole.
 * It also checks that client.write reaches the peer, and that closing the peer is reported through
 * didDisconnect.
 */
package com.draronia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The switch speaks flat JSON objects with no delimiter: TcpClient splits them at each '}'. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    @Test
    public void splitsMessagesAtEachBraceAndWritesBack() throws Exception {
        // Port 0 with a backlog of 1 on loopback; only the one client connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            CountDownLatch disconnected = new CountDownLatch(1);
            TcpClient client = new TcpClient("127.0.0.1", new int[]{server.getLocalPort()}, new TcpConnectionHandler() {
                public void didConnect() {}
                public void didDisconnect(Exception exception) { disconnected.countDown(); }
                public void didReceiveData(String data) { received.add(data); }
            });
            // run blocks while it connects and reads, so it gets its own thread; accept below
            // waits for it.
            Thread runner = new Thread(client::run);
            runner.start();
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // One complete object followed by the start of a second; only the first may be
                // delivered, and the partial one must be held back.
                out.write("{\"type\":\"ping\"}{\"type\":\"bal".getBytes("UTF-8"));
                out.flush();
                assertEquals("{\"type\":\"ping\"}", received.poll(5, TimeUnit.SECONDS));
                // Completes the held object; the delivered string joins both writes.
                out.write("ance\",\"balance\":2}".getBytes("UTF-8"));
                out.flush();
                assertEquals("{\"type\":\"balance\",\"balance\":2}", received.poll(5, TimeUnit.SECONDS));

                assertTrue(client.write("{\"type\":\"register\"}"));
                InputStream in = peer.getInputStream();
                // Nineteen bytes, the exact length of {"type":"register"}.
                byte[] buf = new byte[19];
                int n = 0;
                while (n < buf.length) n += in.read(buf, n, buf.length - n);
                assertEquals("{\"type\":\"register\"}", new String(buf, "UTF-8"));
            }
            // Leaving the try closes the peer socket, which must end the client's read with a
            // disconnect report.
            assertTrue("a dropped connection is reported", disconnected.await(5, TimeUnit.SECONDS));
            client.disconnect();
            // The join is bounded at 5 s, so a client that never stops cannot hang the test.
            runner.join(5000);
        }
    }
}
