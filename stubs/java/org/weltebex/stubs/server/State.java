/*
 * Stand-in for the app's web API, which can't be had: the server's whole state, loaded from
 * stubs/data/state.json and then kept in memory only. Named lists of JSON objects ("users",
 * "institutions", "courses", ...) plus stored files (images and other uploads) by resource id.
 * Areas add their own lists by name; list(name) creates a missing one.
 */
package org.weltebex.stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class State {

    public final JsonObject root;
    private final Map<String, byte[]> files = new HashMap<>();

    private State(JsonObject root) {
        this.root = root;
    }

    /** Reads the state file; "resources" maps resource ids to files relative to it. */
    public static State load(Path file) throws IOException {
        JsonObject root = readJson(file);
        State s = new State(root);
        JsonElement res = root.remove("resources");
        if (res != null && res.isJsonObject()) {
            Path dir = file.toAbsolutePath().getParent();
            for (Map.Entry<String, JsonElement> e : res.getAsJsonObject().entrySet()) {
                s.files.put(e.getKey(), Files.readAllBytes(dir.resolve(e.getValue().getAsString())));
            }
        }
        return s;
    }

    /** The JSON object a data file holds. */
    public static JsonObject readJson(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- lists ----

    /** The named top-level array, created empty when missing. */
    public JsonArray list(String name) {
        JsonElement e = root.get(name);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            root.add(name, e);
        }
        return e.getAsJsonArray();
    }

    /** The object in the list whose "id" is this number (or this number as a string). */
    public JsonObject byId(String list, long id) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.get("id");
            if (v != null && !v.isJsonNull() && String.valueOf(id).equals(v.getAsString())) return o;
        }
        return null;
    }

    /** The first object in the list whose string field equals value, ignoring case. */
    public JsonObject byField(String list, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            String v = str(o, field);
            if (v != null && v.trim().equalsIgnoreCase(value.trim())) return o;
        }
        return null;
    }

    /** A fresh id, counted on from "next_id". */
    public long nextId() {
        long id = root.has("next_id") ? root.get("next_id").getAsLong() : 1000;
        root.addProperty("next_id", id + 1);
        return id;
    }

    public static String newKey(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users ----

    public JsonObject userByApiKey(String key) {
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (key.equals(str(u, "api_key"))) return u;
        }
        return null;
    }

    public JsonObject userByEmail(String email) {
        return byField("users", "email", email);
    }

    public static String fullName(JsonObject user) {
        String first = str(user, "first_name"), last = str(user, "last_name");
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    /** A post's or comment's author as the feed and the coursework comments show them. */
    public JsonObject author(long userId) {
        JsonObject u = byId("users", userId);
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(userId));
        a.addProperty("img_url", str(u, "image_url") == null ? "" : str(u, "image_url"));
        a.addProperty("name", fullName(u));
        a.addProperty("type", str(u, "user_type"));
        return a;
    }

    // ---- stored files ----

    public byte[] file(String id) {
        return id == null ? null : files.get(id);
    }

    public void putFile(String id, byte[] data) {
        files.put(id, data);
    }

    public boolean removeFile(String id) {
        return files.remove(id) != null;
    }

    /** Content type from the first bytes: PNG, JPEG, GIF, PDF, else octet-stream. */
    public static String typeOf(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 3 && d[0] == '%' && d[1] == 'P' && d[2] == 'D' && d[3] == 'F') return "application/pdf";
        return "application/octet-stream";
    }

    // ---- field access that tolerates missing keys and JSON null ----

    public static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    public static long num(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? 0 : v.getAsLong();
    }

    public static boolean flag(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    /** The object's array field, created empty when missing. */
    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(key, e);
        }
        return e.getAsJsonArray();
    }

    /** Whether a JSON array holds this number (as a number or a string). */
    public static boolean holds(JsonArray a, long n) {
        for (JsonElement e : a) {
            if (!e.isJsonNull() && String.valueOf(n).equals(e.getAsString())) return true;
        }
        return false;
    }
}
