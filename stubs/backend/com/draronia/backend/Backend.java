// Local replacement backend: stands in for the servers the app talks to (CRM, chat REST + socket.io, call
// switch, SMS gateway) and for the outside services it calls (Digits, Nexmo, Giphy). It keeps its state in
// memory and binds 127.0.0.1: HTTP on PORT, socket.io on PORT+1, the switch on PORT+2; point the app at it with
// -Ddraronia.backend=hostPort(). Pushes it would send through GCM are kept per number (pushes()).
package com.draronia.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Backend {
    public static final String PROPERTY = "draronia.backend";
    static final String HOST = "127.0.0.1";
    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final long TOKEN_SECONDS = 3600;

    int port;
    boolean verbose;
    long billingTickMillis = 10_000;
    String latestVersion = "1.0";
    int latestBuild = 1;
    boolean forcedUpdate;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String[]> tokens = new HashMap<>();
    final Map<String, BigDecimal> vouchers = new HashMap<>();
    final Map<String, String> usedVouchers = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Map<String, List<String>> switchReceived = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    private long sequence;

    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("backend-timer"));
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemon("backend-http"));
    private HttpServer http;
    Switch callSwitch;
    Chat chat;
    final Crm crm = new Crm(this);
    final Outside outside = new Outside(this);

    static final class Account {
        final String digits;
        final String id;
        final long createdOn = System.currentTimeMillis();
        final String chatToken = randomToken();
        final List<Subscription> bundles = new ArrayList<>();
        final List<Map<String, String>> checkouts = new ArrayList<>();
        final Map<String, List<Object>> branchBonus = new LinkedHashMap<>();
        String password = "1234";
        String name = "", email = "", nationality = "", dateOfBirth = "", imageUrl = "";
        String pushToken = "", voipPushToken = "", isAutoTop = "0", myAutoTopValue = "0";
        BigDecimal balance = BigDecimal.ZERO;
        boolean locked;
        boolean boughtBundle;

        Account(String digits, String id) {
            this.digits = digits;
            this.id = id;
        }
    }

    static final class Subscription {
        final String id;
        final Map<String, Object> bundle;
        final long activated = System.currentTimeMillis();
        final long expires;
        BigDecimal minutesLeft;

        Subscription(String id, Map<String, Object> bundle) {
            this.id = id;
            this.bundle = bundle;
            this.minutesLeft = new BigDecimal((String) bundle.get("minutes"));
            this.expires = activated + Long.parseLong((String) bundle.get("period")) * 86_400_000L;
        }

        boolean active() {
            return System.currentTimeMillis() < expires && minutesLeft.signum() > 0;
        }
    }

    static final class StoredFile {
        final String mime;
        final byte[] bytes;

        StoredFile(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    public static Backend start() throws IOException {
        return start(0);
    }

    /** port 0 picks a free PORT whose PORT+1 and PORT+2 are free too. */
    public static Backend start(int port) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            Backend b = new Backend();
            try {
                b.open(port > 0 ? port : freePort());
                return b;
            } catch (IOException e) {
                b.stop();
                last = e;
                if (port > 0) {
                    break;
                }
            }
        }
        throw last;
    }

    private void open(int port) throws IOException {
        this.port = port;
        http = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        http.createContext("/", new Http(this));
        http.setExecutor(httpThreads);
        callSwitch = new Switch(this, port + 2);
        chat = new Chat(this, port + 1);
        http.start();
    }

    private static int freePort() throws IOException {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                if (socket.getLocalPort() < 65000) {
                    return socket.getLocalPort();
                }
            }
        }
    }

    public String hostPort() {
        return HOST + ":" + port;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (callSwitch != null) {
            callSwitch.close();
        }
        if (chat != null) {
            chat.stop();
        }
        httpThreads.shutdownNow();
        timer.shutdownNow();
    }

    // ---- seeding and playing the other party

    /** A registered user with a Digits account, a CRM account (balance 0) and a chat user. */
    public synchronized void registerUser(String number, String name) {
        Account a = account(number, true);
        a.name = name;
        outside.digitsUser(a.digits);
    }

    public synchronized void setBalance(String number, String amount) {
        account(number, true).balance = new BigDecimal(amount);
    }

    public synchronized String balance(String number) {
        return money(account(number, true).balance);
    }

    /** A voucher code that credits amount once. */
    public synchronized void addVoucher(String code, String amount) {
        vouchers.put(code, new BigDecimal(amount));
    }

    public synchronized void setEmail(String number, String email) {
        account(number, true).email = email;
    }

    /** The profile the CRM keeps for number, as GET api/me answers it. */
    public synchronized Map<String, Object> profile(String number) {
        return crm.me(account(number, true));
    }

    /** A bonus for a Branch action (custom_register, login_loyalty, top_up_1 ...) credited to number. */
    public synchronized void addBranchBonus(String number, String action, String amount) {
        account(number, true).branchBonus.computeIfAbsent(action, k -> new ArrayList<>())
                .add(map("event", action, "amount", new BigDecimal(amount), "created", System.currentTimeMillis()));
    }

    /** The bundle of the catalogue with that id, held by number as if bought, without charging. */
    public synchronized void giveBundle(String number, String bundleId) {
        for (Map<String, Object> bundle : Data.BUNDLES) {
            if (bundle.get("id").equals(bundleId)) {
                account(number, true).bundles.add(new Subscription(nextId(), bundle));
            }
        }
    }

    /** The billing checkouts number posted (form fields plus "checkout", e.g. googleCheckout), oldest first. */
    public synchronized List<Map<String, String>> checkouts(String number) {
        return new ArrayList<>(account(number, true).checkouts);
    }

    public synchronized void setLocked(String number, boolean locked) {
        account(number, true).locked = locked;
    }

    /** Every CRM access token issued so far gets 401 from now on. */
    public synchronized void expireTokens() {
        for (String[] token : tokens.values()) {
            token[1] = "0";
        }
    }

    /** A CRM access token for a registered number, as oauth/token would issue. */
    public synchronized String accessToken(String number) {
        return issueToken(account(number, true));
    }

    /** The VoIP push token the app last gave the CRM profile (the switch learns only pushToken). */
    public synchronized String voipPushToken(String number) {
        return account(number, true).voipPushToken;
    }

    public synchronized String chatToken(String number) {
        return account(number, true).chatToken;
    }

    /** The last code sent by SMS (Digits or Nexmo) to the number, or null. */
    public synchronized String lastSmsCode(String number) {
        return smsCodes.get(digits(number));
    }

    /** The "msg" of each message the switch got from the number so far, oldest first. */
    public synchronized List<String> switchReceived(String number) {
        return new ArrayList<>(switchReceived.getOrDefault(digits(number), List.of()));
    }

    /** GCM data pushes sent to the number so far, oldest first. */
    public synchronized List<Map<String, String>> pushes(String number) {
        return new ArrayList<>(pushes.getOrDefault(digits(number), List.of()));
    }

    /** Credits a bonus (type 1..7) to the balance and pushes it to the number, as the CRM does. */
    public synchronized void bonus(String number, String amount, int type) throws IOException {
        Account a = account(number, true);
        a.balance = a.balance.add(new BigDecimal(amount));
        push(a.digits, Map.of("pushType", "101", "message", JSON.writeValueAsString(map("bonusValue", amount, "bonusType", type))));
    }

    /** Pushes a plain notice to the number. */
    public synchronized void notice(String number, String text) throws IOException {
        push(digits(number), Map.of("pushType", "100", "message", JSON.writeValueAsString(map("text", text))));
    }

    public synchronized void setLatestVersion(String version, int build, boolean forced) {
        latestVersion = version;
        latestBuild = build;
        forcedUpdate = forced;
    }

    /** How often a paid call is charged and a balance message sent (default 10 s). */
    public synchronized void setBillingTick(long millis) {
        billingTickMillis = millis;
    }

    /** A conversation created by owner with the others (registered numbers); returns its room id. */
    public String createConversation(String name, String owner, String... others) {
        return chat.createRoom(name, owner, others);
    }

    /** Sends a text message as from to the room, as its socket would; returns the stored message. */
    public Map<String, Object> sendChatMessage(String roomId, String from, String text) {
        return sendChatMessage(roomId, from, Map.of("type", 1, "message", text));
    }

    /** Sends a message as from to the room, as its socket would; fields as the app sends them (type, message, file, data ...). */
    public Map<String, Object> sendChatMessage(String roomId, String from, Map<String, Object> fields) {
        Map<String, Object> data = new HashMap<>(fields);
        data.put("roomID", roomId);
        data.put("localID", randomToken());
        return chat.send(digits(from), data);
    }

    /** Stores a file as the chat server's upload does; returns its {"file":{"id",...},"thumb":{...}}. */
    public Map<String, Object> upload(String name, String mime, byte[] bytes) throws IOException {
        return chat.store(new Http.Part(name, mime, bytes));
    }

    /** The conversation as the chat server lists it (name, owner, avatar, users), or null once nobody is left. */
    public Map<String, Object> conversation(String roomId) {
        return chat.conversation(roomId);
    }

    public List<Map<String, Object>> messages(String roomId) {
        return chat.messages(roomId);
    }

    public void removeMember(String roomId, String number) {
        chat.remove(roomId, digits(number));
    }

    /** Whether number's chat socket is logged in to the room. */
    public boolean inRoom(String roomId, String number) {
        return chat.online(digits(number), roomId);
    }

    /** Sends typing (true) or stopped typing as from to the room, as its socket would. */
    public void sendTyping(String roomId, String from, boolean typing) {
        chat.typing(digits(from), roomId, typing ? 1 : 0);
    }

    /** Marks every message of others in the room as opened by number, as its socket's openMessage would. */
    public void openMessages(String roomId, String number) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> message : messages(roomId)) {
            ids.add(message.get("_id"));
        }
        chat.open(digits(number), ids);
    }

    /** A switch client registered as number, to play the other party of a call. */
    public Switch.Peer switchPeer(String number) throws IOException {
        return new Switch.Peer(port + 2, "+" + digits(number));
    }

    // ---- shared helpers

    synchronized Account account(String number, boolean create) {
        String digits = digits(number);
        Account a = accounts.get(digits);
        if (a == null && create) {
            a = new Account(digits, nextId());
            accounts.put(digits, a);
        }
        return a;
    }

    synchronized String issueToken(Account a) {
        String token = randomToken();
        tokens.put(token, new String[]{a.digits, String.valueOf(System.currentTimeMillis() + TOKEN_SECONDS * 1000)});
        return token;
    }

    /** The account of a valid "Bearer" authorization, or null. */
    synchronized Account bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] token = tokens.get(authorization.substring(7).trim());
        if (token == null || Long.parseLong(token[1]) < System.currentTimeMillis()) {
            return null;
        }
        return accounts.get(token[0]);
    }

    synchronized void push(String digits, Map<String, String> data) {
        pushes.computeIfAbsent(digits, k -> new ArrayList<>()).add(data);
    }

    synchronized void smsCode(String digits, String code) {
        smsCodes.put(digits, code);
        if (verbose) {
            System.out.println("SMS code for +" + digits + ": " + code);
        }
    }

    synchronized String storeFile(String mime, byte[] bytes) {
        String id = nextId();
        files.put(id, new StoredFile(mime, bytes));
        return id;
    }

    synchronized StoredFile file(String id) {
        return files.get(id);
    }

    synchronized String nextId() {
        return String.format("%024x", ++sequence);
    }

    String url(String path) {
        return "http://" + hostPort() + path;
    }

    static String digits(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.startsWith("00") ? digits.substring(2) : digits;
    }

    static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    /** At least 2 and at most 4 decimals, e.g. "12.50", "12.4967". */
    static String money(BigDecimal value) {
        int scale = Math.max(2, Math.min(4, value.stripTrailingZeros().scale()));
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** A JSON object of key/value pairs; pairs with a null value are left out. */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs the backend alone until killed. Arguments: port=N, user=NUMBER[:NAME[:BALANCE]],
     * voucher=CODE:AMOUNT. Codes sent by SMS are printed.
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        for (String arg : args) {
            if (arg.startsWith("port=")) {
                port = Integer.parseInt(arg.substring(5));
            }
        }
        Backend b = start(port);
        b.verbose = true;
        for (String arg : args) {
            String[] parts = arg.substring(arg.indexOf('=') + 1).split(":");
            if (arg.startsWith("user=")) {
                b.registerUser(parts[0], parts.length > 1 ? parts[1] : "");
                b.setBalance(parts[0], parts.length > 2 ? parts[2] : "0");
            } else if (arg.startsWith("voucher=")) {
                b.addVoucher(parts[0], parts[1]);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("-D" + PROPERTY + "=" + b.hostPort());
        Thread.currentThread().join();
    }
}
