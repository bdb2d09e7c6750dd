// Local replacement backend: stands in for the CRM REST server (oauth/token, api/me, contacts, bundles, rates,
// top-ups, vouchers, billing checkouts, profile images) and for the SMS gateway (POST /sms). Payments: every
// checkout answers as a provider that has not been paid, so nothing is credited; only vouchers credit.
package com.draronia.backend;

import com.draronia.backend.Backend.Account;
import com.draronia.backend.Backend.Subscription;
import com.draronia.backend.Http.Part;
import com.draronia.backend.Http.Req;
import com.draronia.backend.Http.Res;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.draronia.backend.Backend.map;
import static com.draronia.backend.Backend.money;

/**
 * Requests are sorted by path and method: the token, SMS, image and app-version paths need no
 * bearer token, while every other path first resolves the Authorization header to an account and
 * then runs while holding the lock on the shared Backend, so balances and bundle lists change one
 * request at a time. Balance falls only through bundle purchase and SMS sending, and a path that
 * matches nothing returns null, which the caller answers as not found. The profile map built by
 * me() is also what edit, subscribe and voucher send back.
 */
final class Crm {
    private static final String CLIENT = "YOUR_CRM_CLIENT_ID:YOUR_CRM_CLIENT_SECRET";
    private final Backend b;

    Crm(Backend b) {
        this.b = b;
    }

    Res handle(Req r) throws Exception {
        String p = r.path;
        String m = r.method;
        if (p.equals("/oauth/token") && m.equals("POST")) {
            return token(r);
        }
        if (p.equals("/sms") && m.equals("POST")) {
            return sms(r);
        }
        if (p.startsWith("/images/")) {
            return Res.file(b.file(r.tail("/images/")));
        }
        if (p.equals("/api/mobileversion/android")) {
            synchronized (b) {
                return ok(map("upgradeButton", "Upgrade", "continueButton", "Later", "updateTitle", "New version",
                        "updateText", "Version " + b.latestVersion + " is available.", "version", b.latestVersion,
                        "buildVersion", String.valueOf(b.latestBuild), "forced", b.forcedUpdate ? 1 : 0));
            }
        }
        Account a = b.bearer(r.header("Authorization"));
        if (a == null) {
            return fail(401, "Invalid or expired access token");
        }
        synchronized (b) {
            if (p.equals("/api/me")) {
                if (m.equals("PUT")) {
                    edit(a, r.form());
                }
                return ok(me(a));
            }
            if (p.equals("/api/me/contacts")) {
                return contacts(r.form().get("contacts"));
            }
            if (p.equals("/me/upload-image")) {
                Part file = r.parts().get("file");
                if (file == null) {
                    return fail(400, "No file");
                }
                String id = b.storeFile(file.type, file.bytes);
                a.imageUrl = b.url("/images/" + id);
                return ok(List.of(map("id", id, "images", map("original", a.imageUrl))));
            }
            if (p.equals("/api/bonus/branchBonus")) {
                return Res.json(200, map("success", true, "code", 200, "error", List.of(), "data", Data.TOP_UPS));
            }
            if (p.equals("/api/bundles/popular")) {
                return ok(bundles(null, null, true));
            }
            if (p.equals("/api/bundles")) {
                return ok(bundles(r.query.get("country"), r.query.get("countryISO"), false));
            }
            if (p.startsWith("/api/rates/number/")) {
                Map<String, Object> rate = rate(r.tail("/api/rates/number/"), "2".equals(r.query.get("category")) ? 2 : 1);
                return rate == null ? fail(404, "No rate for this number") : ok(rate);
            }
            if (p.equals("/api/rates")) {
                String country = Backend.digits(r.query.get("country"));
                List<Map<String, Object>> rates = new ArrayList<>();
                for (Map<String, Object> rate : Data.RATES) {
                    String code = (String) rate.get("code");
                    if (!country.isEmpty() && (code.startsWith(country) || country.startsWith(code))) {
                        rates.add(rate);
                    }
                }
                return ok(rates);
            }
            if (p.startsWith("/api/billings/") || p.startsWith("/api/vouchers/") || p.startsWith("/api/me/subscribe/")) {
                if (a.locked) {
                    return fail(423, "Account locked");
                }
                if (p.startsWith("/api/me/subscribe/v2/bundle/") && m.equals("PUT")) {
                    return subscribe(a, r.tail("/api/me/subscribe/v2/bundle/"));
                }
                if (p.startsWith("/api/vouchers/use/") && m.equals("PUT")) {
                    return voucher(a, r.tail("/api/vouchers/use/"));
                }
                if (p.equals("/api/billings/client_token/")) {
                    return ok(map("clientToken", Base64.getEncoder().encodeToString(Backend.randomToken().getBytes(StandardCharsets.UTF_8))));
                }
                if (m.equals("POST")) {
                    // No store or provider confirms a payment here, so nothing is credited; the
                    // request is kept so tests can see what the app sent.
                    Map<String, String> form = r.form();
                    form.put("checkout", r.tail("/api/billings/"));
                    a.checkouts.add(form);
                    return fail(402, "The payment could not be verified");
                }
            }
        }
        return null;
    }

    private Res token(Req r) throws Exception {
        String basic = r.header("Authorization");
        if (basic == null || !basic.equals("Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8)))) {
            return fail(401, "Invalid client");
        }
        Map<String, String> form = r.form();
        String digits = Backend.digits(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || digits.isEmpty()) {
            return fail(400, "Unsupported grant");
        }
        synchronized (b) {
            Account a = b.account(digits, false);
            if (a != null && a.locked) {
                return fail(403, "Account locked");
            }
            if ("digits".equals(form.get("service_name"))) {
                if (!b.outside.verifyEcho(form.get("X-Verify-Credentials-Authorization"), digits)) {
                    return fail(401, "Phone number not verified");
                }
                if (a == null) {
                    a = b.account(digits, true);
                    a.password = form.get("password");
                }
            } else if (a == null || !a.password.equals(form.get("password"))) {
                return fail(401, "Invalid username or password");
            }
            return ok(map("access_token", b.issueToken(a), "refresh_token", Backend.randomToken(), "token_type", "bearer",
                    "expires_in", Backend.TOKEN_SECONDS));
        }
    }

    private void edit(Account a, Map<String, String> form) {
        a.name = form.getOrDefault("name", a.name);
        a.email = form.getOrDefault("email", a.email);
        a.nationality = form.getOrDefault("nationality", a.nationality);
        a.dateOfBirth = form.getOrDefault("dateOfBirth", a.dateOfBirth);
        a.pushToken = form.getOrDefault("push_token", a.pushToken);
        a.voipPushToken = form.getOrDefault("voip_push_token", a.voipPushToken);
        a.isAutoTop = form.getOrDefault("isAutoTop", a.isAutoTop);
        a.myAutoTopValue = form.getOrDefault("myAutoTopValue", a.myAutoTopValue);
    }

    Map<String, Object> me(Account a) {
        List<Object> active = new ArrayList<>();
        Subscription latest = null;
        for (Subscription s : a.bundles) {
            if (s.active()) {
                active.add(subscription(s));
                latest = s;
            }
        }
        Map<String, Object> branch = new HashMap<>(a.branchBonus);
        if (a.boughtBundle) {
            branch.put("first_bundle", List.of());
        }
        return map("id", a.id, "username", "+" + a.digits, "name", a.name, "email", a.email, "phoneNumber", "+" + a.digits,
                "balance", money(a.balance), "type", "user", "createdOn", String.valueOf(a.createdOn),
                "myAutoTopValue", a.myAutoTopValue, "isAutoTop", a.isAutoTop, "pushToken", a.pushToken,
                "dateOfBirth", a.dateOfBirth, "nationality", a.nationality, "ambassadorsNotifications", "0",
                "chatToken", a.chatToken, "ambassadors", List.of(), "images", map("original", a.imageUrl),
                "bundles", latest == null ? null : subscription(latest), "bundlesArray", active.isEmpty() ? null : active,
                "bonus", map("createdOn", a.createdOn, "type", "", "phoneNumber", "+" + a.digits, "branch", branch,
                        "supersonic", map("events", List.of())));
    }

    private Res contacts(String json) throws Exception {
        List<Object> found = new ArrayList<>();
        for (Object number : Backend.JSON.readValue(json == null ? "[]" : json, List.class)) {
            Account a = b.accounts.get(Backend.digits(String.valueOf(number)));
            if (a != null) {
                found.add(map("phoneNumber", number, "images", map("original", a.imageUrl)));
            }
        }
        return ok(found);
    }

    private List<Object> bundles(String country, String iso, boolean popular) {
        String code = Backend.digits(country);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> bundle : Data.BUNDLES) {
            boolean matches = popular ? (Boolean) bundle.get("popular")
                    : (code.isEmpty() && iso == null) || ((List<?>) bundle.get("codes")).contains(code)
                    || ((List<?>) bundle.get("isos")).contains(iso);
            if (matches) {
                list.add(catalogue(bundle, bundle.get("id"), bundle.get("minutes"), "", ""));
            }
        }
        return list;
    }

    private static Map<String, Object> catalogue(Map<String, Object> bundle, Object id, Object balance, String from, String to) {
        return map("id", id, "name", bundle.get("name"), "description", bundle.get("description"), "country", bundle.get("country"),
                "flagCountryISO", bundle.get("flagCountryISO"), "minutes", bundle.get("minutes"), "price", bundle.get("price"),
                "period", bundle.get("period"), "balance", balance, "countryCount", bundle.get("countryCount"),
                "excludedRates", bundle.get("excludedRates"), "active", "1", "createdOn", from, "activationDate", from,
                "deactivationDate", to, "expirationDate", to);
    }

    private static Map<String, Object> subscription(Subscription s) {
        return catalogue(s.bundle, s.id, s.minutesLeft.setScale(0, RoundingMode.DOWN).toPlainString(),
                String.valueOf(s.activated), String.valueOf(s.expires));
    }

    private Res subscribe(Account a, String bundleId) {
        for (Map<String, Object> bundle : Data.BUNDLES) {
            if (bundle.get("id").equals(bundleId)) {
                BigDecimal price = new BigDecimal((String) bundle.get("price"));
                if (a.balance.compareTo(price) < 0) {
                    return fail(400, "Not enough balance to buy this bundle");
                }
                a.balance = a.balance.subtract(price);
                a.bundles.add(new Subscription(b.nextId(), bundle));
                a.boughtBundle = true;
                return ok(me(a));
            }
        }
        return fail(404, "No such bundle");
    }

    private Res voucher(Account a, String code) {
        BigDecimal amount = b.vouchers.get(code);
        if (amount == null) {
            return fail(b.usedVouchers.containsKey(code) ? 400 : 404,
                    b.usedVouchers.containsKey(code) ? "This voucher has already been used" : "Unknown voucher");
        }
        b.vouchers.remove(code);
        b.usedVouchers.put(code, a.digits);
        a.balance = a.balance.add(amount);
        return ok(me(a));
    }

    private Res sms(Req r) throws Exception {
        Map<String, Object> body = r.json();
        String to = Backend.digits(String.valueOf(body.get("to")));
        String text = String.valueOf(body.get("text"));
        synchronized (b) {
            Account a = b.account(String.valueOf(body.get("from")), false);
            Map<String, Object> rate = rate(to, 2);
            if (a == null || a.locked) {
                return smsError("1002", a == null ? "Unknown sender" : "Account locked");
            }
            if (rate == null || to.isEmpty()) {
                return smsError("1003", "This destination is not supported");
            }
            int parts = Math.max(1, (text.length() + 159) / 160);
            BigDecimal cost = new BigDecimal((String) rate.get("rpi")).multiply(BigDecimal.valueOf(parts));
            if (a.balance.compareTo(cost) < 0) {
                return smsError("1001", "Not enough credit");
            }
            a.balance = a.balance.subtract(cost);
            return Res.json(200, map("success", true, "data", map("balance", money(a.balance))));
        }
    }

    private static Res smsError(String code, String message) {
        return Res.json(200, map("success", false, "error", map("message", message, "code", code)));
    }

    /** The rate whose code is the longest prefix of the number, for calls (1) or SMS (2). */
    static Map<String, Object> rate(String number, int category) {
        String digits = Backend.digits(number);
        Map<String, Object> best = null;
        for (Map<String, Object> rate : Data.RATES) {
            String code = (String) rate.get("code");
            if ((Integer) rate.get("category") == category && digits.startsWith(code)
                    && (best == null || code.length() > ((String) best.get("code")).length())) {
                best = rate;
            }
        }
        return best;
    }

    /** An active bundle of the account that covers calls to the number. */
    static Subscription bundleFor(Account a, String number) {
        String digits = Backend.digits(number);
        for (Subscription s : a.bundles) {
            String excluded = (String) s.bundle.get("excludedRates");
            if (s.active() && (excluded.isEmpty() || !digits.startsWith(excluded))) {
                for (Object code : (List<?>) s.bundle.get("codes")) {
                    if (digits.startsWith((String) code)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    static Res ok(Object data) {
        return Res.json(200, map("success", true, "code", 200, "error", List.of(), "data", data));
    }

    static Res fail(int status, String message) {
        return Res.json(status, map("success", false, "code", status, "error", List.of(map("message", message))));
    }
}
