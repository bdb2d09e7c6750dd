// Local replacement backend: plain stand-ins for the outside services the app calls: Digits phone sign-in
// (app and guest tokens, a code sent by SMS and checked, OAuth tokens whose echo signature the CRM checks),
// Nexmo Verify (a code sent and checked) and Giphy (trending and search over the small list in Data, with
// pictures drawn here). Nothing is really sent; the codes are kept for lastSmsCode().
package com.draronia.backend;

import com.draronia.backend.Http.Req;
import com.draronia.backend.Http.Res;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static com.draronia.backend.Backend.map;

/**
 * One lock on the shared Backend covers each request, so the token sets, the code map and the
 * request map change one request at a time. Digits calls must come in order: an app token from
 * /oauth2/token, then a guest token, then login or device registration to send a code, then the
 * matching sdk account or login call, whose OAuth pair verifyEcho later checks for the CRM. Codes
 * are stored per number, so sending a new code replaces the last one, and Nexmo checks use the
 * same code store.
 */
final class Outside {
    private static final String DIGITS_KEY = "YOUR_DIGITS_CONSUMER_KEY", DIGITS_SECRET = "YOUR_DIGITS_CONSUMER_SECRET";
    private static final String ECHO_URL = "https://api.digits.com/1.1/sdk/account.json";
    private static final String NEXMO_KEY = "YOUR_NEXMO_API_KEY", NEXMO_SECRET = "YOUR_NEXMO_API_SECRET";
    private static final String GIPHY_KEY = "YOUR_GIPHY_API_KEY";
    private static final long CODE_MILLIS = 10 * 60_000;

    private final Backend b;
    private final Set<String> appTokens = new HashSet<>(), guestTokens = new HashSet<>();
    /** Digits user id by number digits. */
    private final Map<String, String> digitsUsers = new HashMap<>();
    /** number digits -> {code, expiry} */
    private final Map<String, String[]> codes = new HashMap<>();
    /** login request id / Nexmo request id -> number digits */
    private final Map<String, String> requests = new HashMap<>();
    /** OAuth token -> {number digits, secret} */
    private final Map<String, String[]> oauthTokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    Outside(Backend b) {
        this.b = b;
    }

    void digitsUser(String digits) {
        digitsUsers.putIfAbsent(digits, String.valueOf(Math.abs(Backend.RANDOM.nextLong() % 1_000_000_000_000L)));
    }

    Res handle(Req r) throws Exception {
        synchronized (b) {
            String p = r.path;
            if (p.startsWith("/verify/")) {
                return nexmo(r);
            }
            if (p.startsWith("/v1/gifs/")) {
                return giphy(r, p.substring(9));
            }
            if (p.startsWith("/media/")) {
                return picture(p.substring(7));
            }
            if (!r.method.equals("POST")) {
                return null;
            }
            if (p.equals("/oauth2/token")) {
                String basic = "Basic " + Base64.getEncoder().encodeToString((DIGITS_KEY + ":" + DIGITS_SECRET).getBytes(StandardCharsets.UTF_8));
                if (!basic.equals(r.header("Authorization")) || !"client_credentials".equals(r.form().get("grant_type"))) {
                    return digitsError(403, 99, "Unable to verify your credentials");
                }
                String token = Backend.randomToken();
                appTokens.add(token);
                return Res.json(200, map("token_type", "bearer", "access_token", token));
            }
            String bearer = String.valueOf(r.header("Authorization"));
            if (!bearer.startsWith("Bearer ") || !appTokens.contains(bearer.substring(7))) {
                return digitsError(401, 89, "Invalid or expired token");
            }
            if (p.equals("/1.1/guest/activate.json")) {
                String guest = Backend.randomToken();
                guestTokens.add(guest);
                return Res.json(200, map("guest_token", guest));
            }
            if (!guestTokens.contains(r.header("x-guest-token"))) {
                return digitsError(401, 239, "Bad guest token");
            }
            Map<String, String> form = r.form();
            String digits = Backend.digits(form.getOrDefault("phone_number", form.get("raw_phone_number")));
            switch (p) {
                case "/1.1/sdk/login.json": {
                    if (!digitsUsers.containsKey(digits)) {
                        return digitsError(404, 32, "Could not authenticate you");
                    }
                    String request = sendCode(digits);
                    return Res.json(200, map("login_verification_request_id", request,
                            "login_verification_user_id", digitsUsers.get(digits), "login_verification_request_type", "sms",
                            "login_verification_request_cause", "login", "phone_number", "+" + digits));
                }
                case "/1.1/device/register.json":
                    if (digits.length() < 6) {
                        return digitsError(400, 44, "Invalid phone number");
                    }
                    String request = sendCode(digits);
                    return Res.json(200, map("device_id", Math.abs(Backend.RANDOM.nextLong()), "phone_number", "+" + digits,
                            "state", "pending", "opt_in_method_used", "sms", "registration_id", request));
                case "/auth/1.1/sdk/account.json": {
                    if (!checkCode(digits, form.get("numeric_pin"))) {
                        return digitsError(401, 236, "The code you entered is wrong");
                    }
                    digitsUser(digits);
                    String[] oauth = oauth(digits);
                    return Res.json(200, map("id", digitsUsers.get(digits), "id_str", digitsUsers.get(digits),
                            "created_at", String.valueOf(System.currentTimeMillis()), "twitterNewAccountOauthAccessToken", oauth[0],
                            "twitterNewAccountOauthSecret", oauth[1], "needs_phone_verification", false, "suspended", false));
                }
                case "/auth/1.1/sdk/login.json": {
                    String number = requests.get(form.get("login_verification_request_id"));
                    if (number == null || !digitsUsers.get(number).equals(form.get("login_verification_user_id"))
                            || !checkCode(number, form.get("pin"))) {
                        return digitsError(401, 236, "The code you entered is wrong");
                    }
                    requests.remove(form.get("login_verification_request_id"));
                    String[] oauth = oauth(number);
                    return Res.json(200, map("oauth_token", oauth[0], "oauth_token_secret", oauth[1],
                            "user_id", digitsUsers.get(number), "screen_name", "", "x_auth_expires", "0"));
                }
                default:
                    return null;
            }
        }
    }

    private String sendCode(String digits) {
        String code = Backend.code();
        codes.put(digits, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS)});
        b.smsCode(digits, code);
        String request = Backend.randomToken();
        requests.put(request, digits);
        return request;
    }

    /** A code is good once, within its time. */
    private boolean checkCode(String digits, String code) {
        String[] sent = codes.get(digits);
        if (sent == null || code == null || !sent[0].equals(code.trim()) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            return false;
        }
        codes.remove(digits);
        return true;
    }

    private String[] oauth(String digits) {
        String[] pair = {Backend.randomToken(), Backend.randomToken()};
        oauthTokens.put(pair[0], new String[]{digits, pair[1]});
        return pair;
    }

    /**
     * Checks an OAuth echo header (X-Verify-Credentials-Authorization) as Digits' verify-credentials call would:
     * the consumer key, an issued token of this number and the HMAC-SHA1 signature of a GET of the echo URL.
     */
    boolean verifyEcho(String header, String digits) {
        if (header == null || !header.startsWith("OAuth ")) {
            return false;
        }
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : header.substring(6).split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
            }
        }
        String signature = params.remove("oauth_signature");
        String[] token = oauthTokens.get(params.get("oauth_token"));
        if (signature == null || token == null || !token[0].equals(digits) || !DIGITS_KEY.equals(params.get("oauth_consumer_key"))) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(DIGITS_SECRET) + "&" + encode(token[1])).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(("GET&" + encode(ECHO_URL) + "&" + encode(joined.toString())).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Res digitsError(int status, int code, String message) {
        return Res.json(status, map("errors", List.of(map("code", code, "message", message))));
    }

    private Res nexmo(Req r) {
        Map<String, String> q = r.query;
        if (!NEXMO_KEY.equals(q.get("api_key")) || !NEXMO_SECRET.equals(q.get("api_secret"))) {
            return Res.json(200, map("status", "4", "error_text", "Bad Credentials"));
        }
        if (r.path.equals("/verify/json")) {
            // A missing brand is accepted here, whereas Nexmo Verify requires the brand parameter
            // and answers status 2 without it.
            String digits = Backend.digits(q.get("number"));
            if (digits.length() < 6) {
                return Res.json(200, map("status", "3", "error_text", "Invalid value for param: number"));
            }
            return Res.json(200, map("request_id", sendCode(digits), "status", "0"));
        }
        if (r.path.equals("/verify/check/json")) {
            String digits = requests.get(q.get("request_id"));
            if (digits == null) {
                return Res.json(200, map("status", "6", "error_text", "The request was not found or has been verified already"));
            }
            // A wrong code can be retried here without limit, whereas Nexmo Verify ends the
            // request after three wrong codes, with status 17.
            if (!checkCode(digits, q.get("code"))) {
                return Res.json(200, map("request_id", q.get("request_id"), "status", "16", "error_text", "The code provided does not match the expected value"));
            }
            requests.remove(q.get("request_id"));
            return Res.json(200, map("request_id", q.get("request_id"), "event_id", Backend.randomToken(), "status", "0"));
        }
        return null;
    }

    private Res giphy(Req r, String kind) {
        Map<String, String> q = r.query;
        if (!GIPHY_KEY.equals(q.get("api_key"))) {
            return Res.json(401, map("meta", map("status", 401, "msg", "Unauthorized")));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        String[] words = q.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        for (Map<String, Object> gif : Data.GIFS) {
            String text = (gif.get("title") + " " + gif.get("tags")).toLowerCase();
            boolean matches = kind.equals("trending");
            for (String word : words) {
                matches |= kind.equals("search") && !word.isEmpty() && text.contains(word);
            }
            // Matches keep the order of Data.GIFS, whereas Giphy ranks its search results by
            // relevance.
            if (matches) {
                found.add(gif);
            }
        }
        int offset = Math.min(found.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
        int end = Math.min(found.size(), offset + Integer.parseInt(q.getOrDefault("limit", "25")));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> gif : found.subList(offset, end)) {
            String id = (String) gif.get("id");
            // Only two renditions are given here, whereas Giphy's images object carries many more
            // sizes and formats.
            page.add(map("type", "gif", "id", id, "title", gif.get("title"), "images", map(
                    "fixed_height_downsampled", map("url", b.url("/media/" + id + "_100.gif"), "width", "133", "height", "100"),
                    "original", map("url", b.url("/media/" + id + "_240.gif"), "width", "320", "height", "240"))));
        }
        return Res.json(200, map("data", page, "pagination", map("total_count", found.size(), "count", page.size(), "offset", offset),
                "meta", map("status", 200, "msg", "OK")));
    }

    /** /media/ID_HEIGHT.gif: a picture in the GIF's colour, drawn once. */
    private Res picture(String name) throws IOException {
        byte[] bytes = pictures.get(name);
        for (Map<String, Object> gif : Data.GIFS) {
            if (bytes == null && name.matches(gif.get("id") + "_(100|240)\\.gif")) {
                int height = Integer.parseInt(name.substring(name.indexOf('_') + 1, name.indexOf('.')));
                BufferedImage image = new BufferedImage(height * 4 / 3, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt((String) gif.get("rgb"), 16)));
                g.fillRect(0, 0, image.getWidth(), height);
                g.setColor(Color.WHITE);
                g.fillOval(image.getWidth() / 4, height / 4, image.getWidth() / 2, height / 2);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "gif", out);
                bytes = out.toByteArray();
                pictures.put(name, bytes);
            }
        }
        return bytes == null ? null : new Res(200, "image/gif", bytes);
    }
}
