// Local replacement backend: the one HTTP server on PORT that stands in for every HTTP host of the app (CRM,
// chat REST and files, SMS gateway, Digits, Nexmo, Giphy); it parses requests and hands them to the part that
// serves the path.
package com.draronia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each exchange is read fully into a Req and routed by path prefix to the chat, outside-service or
 * CRM handler, and the Res it returns is written back. A thrown exception becomes a 400 JSON error
 * carrying its message, a null result becomes a 404, and any 401 gains a WWW-Authenticate header.
 * An empty body is sent with length -1, so no body bytes follow the headers.
 */
final class Http implements HttpHandler {
    private final Backend b;

    Http(Backend b) {
        this.b = b;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange);
            String p = req.path;
            if (p.startsWith("/api/v1/") || p.startsWith("/spika/v1/")) {
                res = b.chat.rest(req);
            } else if (p.startsWith("/oauth2/") || p.startsWith("/1.1/") || p.startsWith("/auth/1.1/")
                    || p.startsWith("/verify/") || p.startsWith("/v1/gifs/") || p.startsWith("/media/")) {
                res = b.outside.handle(req);
            } else {
                res = b.crm.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(400, Backend.map("success", false, "code", 400, "error", List.of(Backend.map("message", String.valueOf(e.getMessage())))));
        }
        if (res == null) {
            res = Res.json(404, Backend.map("success", false, "code", 404, "error", List.of(Backend.map("message", "Not found"))));
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        if (res.status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"backend\"");
        }
        exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    static final class Req {
        final String method, path, contentType;
        final Map<String, String> query;
        final byte[] body;
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = decodeForm(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The last path segment after prefix, URL-decoded. */
        String tail(String prefix) {
            return URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8);
        }

        Map<String, String> form() {
            return decodeForm(new String(body, StandardCharsets.UTF_8));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws IOException {
            return body.length == 0 ? new HashMap<>() : Backend.JSON.readValue(body, Map.class);
        }

        /** multipart/form-data parts by name. */
        Map<String, Part> parts() {
            Map<String, Part> parts = new HashMap<>();
            int at = contentType.indexOf("boundary=");
            if (at < 0) {
                return parts;
            }
            String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                start += 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                int next = indexOf(body, delimiter, headersEnd + 4);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Part part = new Part(param(headers, "filename"), headerValue(headers, "content-type"),
                        Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                parts.put(param(headers, "name"), part);
                pos = next;
            }
            return parts;
        }
    }

    static final class Part {
        final String filename, type;
        final byte[] bytes;

        Part(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, Object value) {
            try {
                return new Res(status, "application/json; charset=utf-8", Backend.JSON.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Res file(Backend.StoredFile file) {
            return file == null ? null : new Res(200, file.mime, file.bytes);
        }
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String param(String headers, String name) {
        String lower = headers.toLowerCase();
        int at = lower.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String headerValue(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "application/octet-stream";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
