/*
 * Stand-in for the app's web API, which can't be had: the course library on LIBRARY_API_ENDPOINT
 * (/library/). Products, their sections (milestones) and packs come from library/catalog.json
 * beside the state file (stubs/data/library/); each pack's zip is built from the files in library/packs/<pack id>/
 * (main.json, one <type>_<id>.json per item, images). The user's enrollments live in the state
 * list "library_enrollments" and follow what the user did: added (a free product is granted at
 * once, a paid one waits for a payment that never comes), sections downloaded, progress posted,
 * rated. No payment exists here: an unpaid enrollment gets no sections and no downloads.
 */
package org.weltebex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.weltebex.stubs.server.State.array;
import static org.weltebex.stubs.server.State.flag;
import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class LibraryApi {

    private final State state;
    private final Path dir;
    private final JsonArray products;
    private final Map<Long, byte[]> zips = new HashMap<>();

    public LibraryApi(State state, Path dir) throws IOException {
        this.state = state;
        this.dir = dir.toAbsolutePath();
        products = State.readJson(dir.resolve("catalog.json")).getAsJsonArray("products");
    }

    public void register(ApiServer s) {
        String l = ApiServer.LIBRARY;
        s.on("GET", l + "content/mylibrary", this::myLibrary);
        s.on("GET", l + "content/marketplace/item/{id}", this::item);
        s.on("POST", l + "content/mylibrary/{pid}/add", this::add);
        s.on("GET", l + "content/enrolls/{eid}", this::details);
        s.on("POST", l + "content/enrolls/{eid}/rate", this::rate);
        s.on("POST", l + "content/mylibrary/{eid}/updates", this::updates);
        s.on("GET", l + "content/mylibrary/{eid}/parts/{mid}/packs/{pack}/download", this::download);
        s.on("GET", l + "content/mylibrary/{eid}/parts/{mid}/reading", this::reading);
        s.on("GET", l + "content/mylibrary/{eid}/progress", this::progress);
        s.on("GET", l + "images/{name}", this::image);
    }

    // ---- routes ----

    /** The user's enrollments, each with its product. */
    Reply myLibrary(Request r) {
        JsonObject user = r.requireUser();
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (num(en, "user_id") != num(user, "id")) continue;
            JsonObject o = enrollmentJson(en);
            o.add("Product", productJson(product(num(en, "ProductId")), r));
            out.add(o);
        }
        return Reply.json(out);
    }

    Reply item(Request r) {
        r.requireUser();
        JsonObject p = product(Long.parseLong(r.var("id")));
        if (p == null) throw new Reply.Fail(404, "No such product");
        JsonObject o = new JsonObject();
        o.add("product", productJson(p, r));
        return Reply.json(o);
    }

    /** Adds the product: a free one is granted at once, a paid one stays InProgress (unpaid). */
    Reply add(Request r) {
        JsonObject user = r.requireUser();
        JsonObject p = product(Long.parseLong(r.var("pid")));
        if (p == null) throw new Reply.Fail(404, "No such product");
        JsonObject sku = sku(p);
        String payMethod = r.param("pay_method") == null ? "" : r.param("pay_method");
        if (sku != null && r.param("skuid") != null && !r.param("skuid").equals(str(sku, "ID"))) {
            throw Reply.bad("Unknown skuid");
        }
        JsonObject en = enrollment(user, num(p, "ID"));
        if (en == null) {
            en = new JsonObject();
            en.addProperty("ID", state.nextId());
            en.addProperty("user_id", num(user, "id"));
            en.addProperty("ProductId", num(p, "ID"));
            en.addProperty("SkuId", sku == null ? 0 : num(sku, "ID"));
            en.addProperty("RequestedOn", now());
            en.addProperty("TransactionReference", "TR-" + num(en, "ID"));
            state.list("library_enrollments").add(en);
        }
        if (granted(en)) {
            en.addProperty("Status", "Complete");
            if (str(en, "ActivatedOn") == null) en.addProperty("ActivatedOn", now());
        } else {
            if (!payMethod.equals("paytm") && !payMethod.equals("pay_at_college")) {
                throw Reply.bad("A paid product needs pay_method paytm or pay_at_college");
            }
            en.addProperty("Status", "InProgress");
            en.addProperty("PaymentMethod", payMethod);
        }
        JsonObject o = new JsonObject();
        o.add("enrollment", enrollmentJson(en));
        o.add("transaction", transaction(en));
        return Reply.json(o);
    }

    /** The enrollment, its payment and, once granted, its sections with their packs. */
    Reply details(Request r) {
        JsonObject en = ownEnrollment(r);
        JsonObject o = new JsonObject();
        o.add("enrollment", enrollmentJson(en));
        if (str(en, "PaymentMethod") != null) {
            JsonObject t = new JsonObject();
            t.add("transaction", transaction(en));
            o.add("transaction", t);
        }
        if (granted(en)) {
            JsonArray ms = new JsonArray();
            for (JsonElement e : product(num(en, "ProductId")).getAsJsonArray("milestones")) {
                JsonObject m = e.getAsJsonObject();
                JsonObject mo = new JsonObject();
                for (String k : new String[]{"ID", "Name", "PresentAs", "Order", "ExternalId"}) mo.add(k, m.get(k));
                mo.addProperty("ProductId", num(en, "ProductId"));
                JsonArray packs = new JsonArray();
                for (JsonElement pe : m.getAsJsonArray("packs")) {
                    JsonObject pk = pe.getAsJsonObject();
                    JsonObject po = new JsonObject();
                    po.addProperty("ID", num(pk, "ID"));
                    po.addProperty("Name", str(pk, "Name"));
                    po.addProperty("Size", zip(num(pk, "ID")).length);
                    po.addProperty("MilestoneId", num(m, "ID"));
                    packs.add(po);
                }
                mo.addProperty("TotalTasks", packs.size());
                mo.add("ContentPacks", packs);
                ms.add(mo);
            }
            o.add("milestones", ms);
        }
        return Reply.json(o);
    }

    /** A pack's zip, for the enrollment's own granted product only. */
    Reply download(Request r) {
        JsonObject en = ownEnrollment(r);
        if (!granted(en)) throw new Reply.Fail(403, "This course is not paid for");
        JsonObject m = milestone(en, Long.parseLong(r.var("mid")));
        long packId = Long.parseLong(r.var("pack"));
        boolean inMilestone = false;
        for (JsonElement pe : m.getAsJsonArray("packs")) inMilestone |= num(pe.getAsJsonObject(), "ID") == packId;
        if (!inMilestone) throw new Reply.Fail(404, "No such pack in this section");
        JsonArray downloaded = array(en, "downloaded_packs");
        if (!State.holds(downloaded, packId)) downloaded.add(packId);
        en.addProperty("Status", "Downloaded");
        return Reply.bytes(zip(packId), "application/zip");
    }

    /** The further reading of a section, for a granted enrollment. */
    Reply reading(Request r) {
        JsonObject en = ownEnrollment(r);
        if (!granted(en)) throw new Reply.Fail(403, "This course is not paid for");
        JsonObject m = milestone(en, Long.parseLong(r.var("mid")));
        return Reply.json(m.has("reading") ? m.get("reading") : new JsonArray());
    }

    /** The user's progress in the course as an HTML page: sections downloaded, parts done. */
    Reply progress(Request r) throws IOException {
        JsonObject en = ownEnrollment(r);
        JsonObject p = product(num(en, "ProductId"));
        int sections = 0, downloaded = 0;
        for (JsonElement e : p.getAsJsonArray("milestones")) {
            sections++;
            boolean all = true;
            for (JsonElement pe : e.getAsJsonObject().getAsJsonArray("packs")) {
                all &= State.holds(array(en, "downloaded_packs"), num(pe.getAsJsonObject(), "ID"));
            }
            if (all) downloaded++;
        }
        StringBuilder html = new StringBuilder("<h3>Your progress in ").append(str(p, "ProductTitle")).append("</h3>")
                .append("<p>Sections downloaded: ").append(downloaded).append(" of ").append(sections).append("</p>");
        JsonObject done = en.has("progress") ? en.getAsJsonObject("progress") : new JsonObject();
        if (done.size() == 0) html.append("<p>Nothing done yet.</p>");
        else {
            html.append("<ul>");
            for (Map.Entry<String, JsonElement> e : done.entrySet()) {
                html.append("<li>").append(itemName(p, e.getKey())).append(": ").append(e.getValue().getAsString()).append("</li>");
            }
            html.append("</ul>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The name of an item of the product's packs, read from its file. */
    private String itemName(JsonObject p, String id) throws IOException {
        for (JsonElement e : p.getAsJsonArray("milestones")) {
            for (JsonElement pe : e.getAsJsonObject().getAsJsonArray("packs")) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("packs").resolve(str(pe.getAsJsonObject(), "ID")), "*_" + id + ".json")) {
                    for (Path f : ds) {
                        return str(JsonParser.parseString(Files.readString(f)).getAsJsonObject(), "content_name");
                    }
                }
            }
        }
        return id;
    }

    /** Progress: each posted change is kept; a completed or submitted section is recorded. */
    Reply updates(Request r) {
        JsonObject en = ownEnrollment(r);
        JsonObject data = JsonParser.parseString(r.need("data")).getAsJsonObject();
        milestone(en, num(data, "mid"));
        array(en, "updates").add(data);
        JsonObject progress = en.has("progress") ? en.getAsJsonObject("progress") : new JsonObject();
        progress.addProperty(str(data, "activityId"), "submit".equals(str(data, "action")) ? "submitted" : "complete");
        en.add("progress", progress);
        return Reply.status("ok");
    }

    Reply rate(Request r) {
        JsonObject en = ownEnrollment(r);
        int rating = Integer.parseInt(r.need("rating"));
        if (rating < 1 || rating > 5) throw Reply.bad("rating must be 1 to 5");
        en.addProperty("rating", rating);
        en.addProperty("comment", r.param("comment") == null ? "" : r.param("comment"));
        en.addProperty("nps", r.param("nps"));
        return Reply.status("ok");
    }

    Reply image(Request r) throws IOException {
        Path f = dir.resolve("images").resolve(r.var("name")).normalize();
        if (!f.startsWith(dir.resolve("images")) || !Files.isRegularFile(f)) throw new Reply.Fail(404, "No image");
        byte[] data = Files.readAllBytes(f);
        return Reply.bytes(data, State.typeOf(data));
    }

    // ---- state ----

    private JsonObject product(long id) {
        for (JsonElement e : products) {
            if (num(e.getAsJsonObject(), "ID") == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject sku(JsonObject p) {
        JsonArray skus = p.getAsJsonArray("Skus");
        return skus == null || skus.size() == 0 ? null : skus.get(0).getAsJsonObject();
    }

    /** Free products are granted; a paid one only once paid, which nothing here does. */
    private boolean granted(JsonObject en) {
        JsonObject sku = sku(product(num(en, "ProductId")));
        return sku == null || num(sku, "Price") == 0 || flag(en, "paid");
    }

    private JsonObject enrollment(JsonObject user, long productId) {
        for (JsonElement e : state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (num(en, "user_id") == num(user, "id") && num(en, "ProductId") == productId) return en;
        }
        return null;
    }

    /** The enrollment {eid} of the calling user, else 404. */
    private JsonObject ownEnrollment(Request r) {
        JsonObject user = r.requireUser();
        long id = Long.parseLong(r.var("eid"));
        for (JsonElement e : state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (num(en, "ID") == id && num(en, "user_id") == num(user, "id")) return en;
        }
        throw new Reply.Fail(404, "No such enrollment");
    }

    private JsonObject milestone(JsonObject en, long id) {
        for (JsonElement e : product(num(en, "ProductId")).getAsJsonArray("milestones")) {
            if (num(e.getAsJsonObject(), "ID") == id) return e.getAsJsonObject();
        }
        throw new Reply.Fail(404, "No such section");
    }

    // ---- JSON as the app reads it ----

    private JsonObject productJson(JsonObject p, Request r) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (Character.isUpperCase(e.getKey().charAt(0))) o.add(e.getKey(), e.getValue());
        }
        String images = r.baseUrl() + ApiServer.LIBRARY + "images/";
        o.addProperty("ProductImage", images + str(p, "image"));
        StringBuilder previews = new StringBuilder();
        for (JsonElement e : p.getAsJsonArray("previews")) {
            previews.append(previews.length() == 0 ? "" : ",").append(images).append(e.getAsString());
        }
        o.addProperty("PreviewImages", previews.toString());
        // ratings given before plus each enrollment's rating
        int[] stars = new int[6];
        int count = 0;
        double sum = 0;
        for (JsonElement e : p.getAsJsonArray("ratings")) {
            stars[e.getAsInt()]++;
            count++;
            sum += e.getAsInt();
        }
        for (JsonElement e : state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (num(en, "ProductId") == num(p, "ID") && num(en, "rating") > 0) {
                stars[(int) num(en, "rating")]++;
                count++;
                sum += num(en, "rating");
            }
        }
        o.addProperty("Rating", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
        o.addProperty("Ratings", count);
        JsonObject review = new JsonObject();
        String[] names = {"one_star", "two_star", "three_star", "four_star", "five_star"};
        for (int i = 0; i < 5; i++) review.addProperty(names[i], stars[i + 1]);
        o.addProperty("ReviewData", review.toString());
        return o;
    }

    private static JsonObject enrollmentJson(JsonObject en) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"ID", "ProductId", "SkuId", "Status", "TransactionReference", "RequestedOn", "ActivatedOn"}) {
            if (en.has(k)) o.add(k, en.get(k));
        }
        return o;
    }

    private static JsonObject transaction(JsonObject en) {
        JsonObject t = new JsonObject();
        t.addProperty("TransactionReference", str(en, "TransactionReference"));
        t.addProperty("PaymentMethod", str(en, "PaymentMethod") == null ? "" : str(en, "PaymentMethod"));
        t.addProperty("Paid", flag(en, "paid"));
        return t;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The pack's folder as a flat zip, built once. */
    private byte[] zip(long packId) {
        return zips.computeIfAbsent(packId, id -> {
            Map<String, Path> files = new TreeMap<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("packs").resolve(String.valueOf(id)))) {
                for (Path f : ds) files.put(f.getFileName().toString(), f);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(out)) {
                    for (Map.Entry<String, Path> f : files.entrySet()) {
                        z.putNextEntry(new ZipEntry(f.getKey()));
                        z.write(Files.readAllBytes(f.getValue()));
                        z.closeEntry();
                    }
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new Reply.Fail(404, "No pack " + id);
            }
        });
    }
}
