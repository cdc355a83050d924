/*
 * Stand-in for the app's web API, which can't be had: one incoming call, with its parameters
 * (query string first, then a form body; the first of duplicate keys wins), the path variables of
 * the matched route, the raw body and the calling user found by apiKey.
 */
package org.weltebex.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

public final class Request {

    public final String method;
    /** Path with repeated slashes collapsed and no trailing slash, e.g. "/api/user". */
    public final String path;
    public final byte[] body;
    public final State state;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, String> vars = new LinkedHashMap<>();
    private final HttpExchange exchange;

    Request(HttpExchange exchange, String path, String rawQuery, byte[] body, State state) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        this.body = body;
        this.state = state;
        parseForm(rawQuery);
        String type = header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parseForm(String text) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(key, value);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    /** A parameter, trimmed; answers 400 when it is missing or blank. */
    public String need(String name) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) throw Reply.bad("Missing " + name);
        return v.trim();
    }

    /** A path variable of the matched route, e.g. "id" for "/api/resource/{id}". */
    public String var(String name) {
        return vars.get(name);
    }

    /** "http://host:port" as the caller addressed this server. */
    public String baseUrl() {
        String host = header("Host");
        if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    /** The user whose api_key is the apiKey parameter, or null. */
    public JsonObject user() {
        String key = params.get("apiKey");
        return key == null || key.isEmpty() ? null : state.userByApiKey(key);
    }

    /** As user(), but answers 401 when there is none. */
    public JsonObject requireUser() {
        JsonObject u = user();
        if (u == null) throw new Reply.Fail(401, "Your session has expired. Please sign in again.");
        return u;
    }

    /**
     * The bytes of the first multipart part that carries a filename (else the first part), or
     * null. Only what the app sends is handled: a boundary in Content-Type, CRLF line ends.
     */
    public byte[] filePart() {
        String type = header("Content-Type");
        if (type == null) return null;
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = null;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headStart = at + delim.length;
            if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            int end = next < 0 ? body.length : next;
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (head.toLowerCase().contains("filename=")) return content;
            if (first == null) first = content;
            at = next < 0 ? -1 : next + 2;
        }
        return first;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
