// Local replacement backend: stands in for the call-signalling switch (raw TCP on PORT+2; JSON objects back to
// back with no delimiter). It registers numbers, relays calls between registered numbers (call, answer, SDP,
// ICE, dtmf, hold, hangup with its reason; a GCM push wakes a callee that is not connected), and answers paid
// calls to other numbers as a gateway would: SDP answer, then base64-wrapped balance messages while it charges
// the CRM balance (or bundle minutes) per billing tick. What it sends is flat, ASCII and has no brace inside a value.
package com.draronia.backend;

import com.draronia.backend.Backend.Account;
import com.draronia.backend.Backend.Subscription;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.draronia.backend.Backend.map;

public final class Switch implements Closeable {
    static final long RING_MILLIS = 60_000;
    static final ObjectMapper WIRE = new ObjectMapper();

    static {
        WIRE.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
        WIRE.getFactory().setCharacterEscapes(new CharacterEscapes() {
            private final int[] escapes = standardAsciiEscapesForJSON();

            {
                escapes['{'] = ESCAPE_STANDARD;
                escapes['}'] = ESCAPE_STANDARD;
            }

            @Override
            public int[] getEscapeCodesForAscii() {
                return escapes;
            }

            @Override
            public SerializableString getEscapeSequence(int ch) {
                return null;
            }
        });
    }

    private final Backend b;
    private final ServerSocket server;
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, Conn> registered = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();

    private static final class Call {
        final String caller, callee;
        final boolean video, free;
        boolean answered;
        long charged;
        BigDecimal rate;
        Subscription bundle;
        ScheduledFuture<?> timer;

        Call(String caller, String callee, boolean video, boolean free) {
            this.caller = caller;
            this.callee = callee;
            this.video = video;
            this.free = free;
        }

        String other(String party) {
            return party.equals(caller) ? callee : caller;
        }
    }

    Switch(Backend b, int port) throws IOException {
        this.b = b;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(Backend.HOST, port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn conn = new Conn(server.accept());
                    synchronized (b) {
                        conns.add(conn);
                    }
                    Thread reader = new Thread(conn::run, "backend-switch-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "backend-switch");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (b) {
            for (Conn conn : new ArrayList<>(conns)) {
                conn.close();
            }
        }
    }

    private final class Conn {
        final Socket socket;
        String number;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (MappingIterator<Map<String, Object>> messages = read(socket.getInputStream())) {
                while (messages.hasNextValue()) {
                    Map<String, Object> message = messages.nextValue();
                    synchronized (b) {
                        handle(this, message);
                    }
                }
            } catch (Exception e) {
                // dropped
            } finally {
                synchronized (b) {
                    conns.remove(this);
                    registered.remove(number, this);
                }
                close();
            }
        }

        void send(Object... keyValues) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(WIRE.writeValueAsBytes(map(keyValues)));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Conn conn, Map<String, Object> m) {
        String type = text(m, "msg");
        String origin = Backend.digits(text(m, "origin"));
        b.switchReceived.computeIfAbsent(origin, k -> new ArrayList<>()).add(type);
        if (type.equals("ping")) {
            conn.send("msg", "pong");
            return;
        }
        if (type.equals("register") || type.equals("token")) {
            Account account = b.account(origin, false);
            if (account != null && !text(m, "token").isEmpty()) {
                account.pushToken = text(m, "token");
            }
            if (type.equals("register")) {
                registered.remove(conn.number, conn);
                conn.number = origin;
                registered.put(origin, conn);
                conn.send("msg", "result", "result", "ok", "for", "register");
            }
            return;
        }
        if (conn.number == null || !conn.number.equals(origin)) {
            conn.send("msg", "error", "for", type, "error", "Not registered");
            return;
        }
        Call call = callOf(origin);
        switch (type) {
            case "unregister":
                registered.remove(origin, conn);
                conn.number = null;
                conn.send("msg", "result", "result", "ok", "for", "unregister");
                break;
            case "call":
                call(conn, origin, Backend.digits(text(m, "destination")), "true".equals(text(m, "video")), !"false".equals(text(m, "ziptCall")));
                break;
            case "answer":
                if (call == null || call.answered || !call.callee.equals(origin)) {
                    conn.send("msg", "error", "for", "answer", "error", "There is no call to answer");
                    break;
                }
                call.answered = true;
                call.timer.cancel(false);
                conn.send("msg", "result", "result", "ok", "for", "answer");
                to(call.caller, "msg", "answer");
                break;
            case "hangup":
                if (call != null) {
                    end(call, origin, m.containsKey("code") ? text(m, "code") : null, null);
                }
                conn.send("msg", "result", "result", "ok", "for", "hangup");
                break;
            case "dtmf":
                if (call != null && call.free) {
                    to(call.other(origin), "msg", "dtmf", "key", text(m, "key"));
                }
                conn.send("msg", "result", "result", "ok", "for", "dtmf");
                break;
            case "hold":
                if (call != null && call.free) {
                    to(call.other(origin), "msg", "hold", "hold", text(m, "hold"));
                }
                break;
            case "sdp_offer":
            case "sdp_answer":
                if (call != null && call.free) {
                    to(call.other(origin), "msg", type, "sdp", text(m, "sdp"));
                } else if (call != null && type.equals("sdp_offer") && !call.answered) {
                    gatewayAnswer(call, text(m, "sdp"));
                }
                break;
            case "ice":
                if (call != null && call.free) {
                    to(call.other(origin), "msg", "ice", "id", text(m, "id"), "label", text(m, "label"), "candidate", text(m, "candidate"));
                }
                break;
            default:
                break;
        }
    }

    private void call(Conn conn, String caller, String callee, boolean video, boolean free) {
        if (callOf(caller) != null) {
            conn.send("msg", "error", "for", "call", "error", "Already in a call...");
            return;
        }
        Account account = b.account(caller, false);
        Call call = new Call(caller, callee, video && free, free);
        if (free) {
            if (b.account(callee, false) == null || callee.equals(caller)) {
                conn.send("msg", "error", "for", "call", "error", "This number does not use the app");
                return;
            }
            if (callOf(callee) != null) {
                conn.send("msg", "error", "for", "call", "code", "USER_BUSY");
                return;
            }
        } else {
            Map<String, Object> rate = Crm.rate(callee, 1);
            if (rate == null || callee.length() < 6) {
                conn.send("msg", "error", "for", "call", "code", "INVALID_NUMBER_FORMAT");
                return;
            }
            call.rate = new BigDecimal((String) rate.get("rpi"));
            call.bundle = account == null ? null : Crm.bundleFor(account, callee);
            if (account == null || (call.bundle == null && account.balance.compareTo(call.rate) < 0)) {
                conn.send("msg", "error", "for", "call", "error", "Not enough balance to start this call");
                return;
            }
        }
        calls.add(call);
        conn.send("msg", "result", "result", "ok", "for", "call");
        if (free) {
            String callVideoText = String.valueOf(call.video);
            if (!to(callee, "msg", "call", "origin", "+" + caller, "video", callVideoText)) {
                try {
                    b.push(callee, Map.of("data", Backend.JSON.writeValueAsString(map("msg", "call", "origin", "+" + caller, "video", callVideoText))));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            call.timer = b.timer.schedule(() -> {
                synchronized (b) {
                    if (calls.contains(call) && !call.answered) {
                        end(call, callee, null, "NO_ANSWER");
                    }
                }
            }, RING_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** The far end picks up at once: early media, then the answer; charging starts. */
    private void gatewayAnswer(Call call, String offer) {
        String answer = answerSdp(offer);
        to(call.caller, "msg", "sdp_progress", "sdp", answer);
        to(call.caller, "msg", "sdp_answer", "sdp", answer);
        call.answered = true;
        call.charged = System.currentTimeMillis();
        balance(call);
        long tick = b.billingTickMillis;
        call.timer = b.timer.scheduleAtFixedRate(() -> {
            synchronized (b) {
                if (calls.contains(call) && !charge(call)) {
                    end(call, call.callee, null, null);
                    to(call.caller, "msg", "hangup", "text", "Insufficient funds.");
                }
            }
        }, tick, tick, TimeUnit.MILLISECONDS);
    }

    /**
     * Charges the time since the last charge from the bundle, else from the balance, and sends the
     * balance; false when the balance ran out.
     */
    private boolean charge(Call call) {
        long now = System.currentTimeMillis();
        BigDecimal minutes = BigDecimal.valueOf(now - call.charged).divide(BigDecimal.valueOf(60_000), 6, RoundingMode.HALF_UP);
        call.charged = now;
        Account account = b.account(call.caller, true);
        boolean enough = true;
        if (call.bundle != null && call.bundle.minutesLeft.compareTo(minutes) >= 0) {
            call.bundle.minutesLeft = call.bundle.minutesLeft.subtract(minutes);
        } else {
            BigDecimal cost = call.rate.multiply(minutes).setScale(4, RoundingMode.UP);
            enough = account.balance.compareTo(cost) > 0;
            account.balance = enough ? account.balance.subtract(cost) : BigDecimal.ZERO;
        }
        balance(call);
        return enough;
    }

    private void balance(Call call) {
        Account account = b.account(call.caller, true);
        Map<String, Object> value = map("balance", Backend.money(account.balance), "bundles", call.bundle == null ? null
                : map("balance", call.bundle.minutesLeft.setScale(0, RoundingMode.DOWN).toPlainString()));
        try {
            to(call.caller, "msg", "balance", "data", Base64.getEncoder().encodeToString(Backend.JSON.writeValueAsBytes(value)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the call that by left (or that timed out): the other party is told, with code or reason. */
    private void end(Call call, String by, String code, String callerReason) {
        calls.remove(call);
        if (call.timer != null) {
            call.timer.cancel(false);
        }
        if (!call.free) {
            if (call.answered) {
                charge(call);
            }
            return;
        }
        if (callerReason != null) {
            to(call.caller, "msg", "hangup", "code", callerReason);
            to(call.callee, "msg", "hangup");
        } else {
            to(call.other(by), "msg", "hangup", "code", code);
        }
    }

    private boolean to(String number, Object... keyValues) {
        Conn conn = registered.get(number);
        if (conn != null) {
            conn.send(keyValues);
        }
        return conn != null;
    }

    private Call callOf(String number) {
        for (Call call : calls) {
            if (call.caller.equals(number) || call.callee.equals(number)) {
                return call;
            }
        }
        return null;
    }

    private static String text(Map<String, Object> m, String key) {
        return m.get(key) == null ? "" : String.valueOf(m.get(key));
    }

    private static MappingIterator<Map<String, Object>> read(InputStream in) throws IOException {
        return Backend.JSON.readerFor(Map.class).readValues(in);
    }

    /** A gateway's answer to an SDP offer: the first codec of the audio section; other media refused. */
    static String answerSdp(String offer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(Backend.RANDOM.nextInt()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String ufrag = Backend.randomToken().substring(0, 8), pwd = Backend.randomToken();
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", Backend.RANDOM.nextInt(256)));
        }
        String[] sections = offer.split("\r?\nm=");
        for (String line : sections[0].split("\r?\n")) {
            if (line.startsWith("a=group:")) {
                sdp.append(line).append("\r\n");
            }
        }
        for (int i = 1; i < sections.length; i++) {
            String[] lines = ("m=" + sections[i]).split("\r?\n");
            String[] media = lines[0].substring(2).split(" ");
            boolean audio = media[0].equals("audio") && media.length > 3;
            sdp.append("m=").append(media[0]).append(audio ? " " + (40000 + 2 * i) : " 0").append(' ').append(media.length > 2 ? media[2] : "RTP/AVP")
                    .append(' ').append(media.length > 3 ? media[3] : "0").append("\r\nc=IN IP4 127.0.0.1\r\n");
            for (String line : lines) {
                if (line.startsWith("a=mid:") || (audio && (line.startsWith("a=rtpmap:" + media[3] + " ")
                        || line.startsWith("a=fmtp:" + media[3] + " ") || line.equals("a=rtcp-mux")))) {
                    sdp.append(line).append("\r\n");
                }
            }
            if (audio) {
                sdp.append("a=sendrecv\r\n");
                if (offer.contains("a=ice-ufrag:")) {
                    sdp.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
                }
                if (offer.contains("a=fingerprint:")) {
                    sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:active\r\n");
                }
            }
        }
        return sdp.toString();
    }

    /** A test's switch client for a number: registers on connect; reads what the switch sends. */
    public static final class Peer implements Closeable {
        private final Socket socket;
        private final String number;
        private final BlockingQueue<Map<String, Object>> inbox = new LinkedBlockingQueue<>();

        Peer(int port, String number) throws IOException {
            this.number = number;
            socket = new Socket(Backend.HOST, port);
            Thread reader = new Thread(() -> {
                try (MappingIterator<Map<String, Object>> messages = read(socket.getInputStream())) {
                    while (messages.hasNextValue()) {
                        inbox.add(messages.nextValue());
                    }
                } catch (Exception e) {
                    // closed
                }
            }, "backend-switch-peer");
            reader.setDaemon(true);
            reader.start();
            send("msg", "register", "token", "", "type", "android");
        }

        /** Sends {"origin": number, ...keyValues} as the app writes it. */
        public void send(String... keyValues) throws IOException {
            Map<String, Object> message = map("origin", number);
            message.putAll(map((Object[]) keyValues));
            socket.getOutputStream().write(Backend.JSON.writeValueAsBytes(message));
        }

        /** The next message with this "msg" (earlier others are skipped), or null after timeoutMillis. */
        public Map<String, Object> next(String msg, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
                Map<String, Object> message = inbox.poll(left, TimeUnit.MILLISECONDS);
                if (message != null && msg.equals(message.get("msg"))) {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
