/*
 * Stand-in for the app's web API, which can't be had: one HTTP answer (status, content type,
 * bytes) and the Fail exception a handler throws to answer {"error": "..."}.
 */
package org.weltebex.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Reply {

    /** serializeNulls: some callers test for a key whose value is JSON null. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * Several screens treat any object whose raw text contains "error" as a failure. In success
     * bodies the word is written with its first letter escaped, which every JSON parser reads
     * back as the same text. The look-behind skips an "e" that ends a \\uXXXX escape.
     */
    private static final Pattern WORD = Pattern.compile("(?<!\\\\u[0-9a-fA-F]{3})error");

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A success body. */
    public static Reply json(JsonElement value) {
        String text = WORD.matcher(GSON.toJson(value)).replaceAll("\\\\u0065rror");
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** {"status": text} */
    public static Reply status(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", text);
        return json(o);
    }

    /** {"error": message} with the given HTTP status. */
    public static Reply error(int httpStatus, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(httpStatus, "application/json; charset=utf-8",
                GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, contentType, data);
    }

    /** Thrown by handlers; ApiServer turns it into error(status, message). */
    public static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** 400 {"error": message} */
    public static Fail bad(String message) {
        return new Fail(400, message);
    }
}
