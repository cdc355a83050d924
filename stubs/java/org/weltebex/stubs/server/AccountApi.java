/*
 * Stand-in for the app's web API, which can't be had: sign-in and account calls (login, profile,
 * email/phone/password changes, profile picture, sign-up, account setup, teaching levels and
 * disciplines, contact, feedback, push tokens). Everything is read from and written to State.
 */
package org.weltebex.stubs.server;

import java.util.Base64;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static org.weltebex.stubs.server.State.array;
import static org.weltebex.stubs.server.State.flag;
import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class AccountApi {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9 ()-]{6,20}$");

    private final State state;

    public AccountApi(State state) {
        this.state = state;
    }

    public void register(ApiServer s) {
        String a = ApiServer.API;
        s.on("POST", a + "login", this::login);
        s.on("GET", a + "user", this::profile);
        s.on("POST", a + "user/email", bare(this::changeEmail));
        s.on("POST", a + "user/patch", bare(this::patch));
        s.on("POST", a + "user/password", bare(this::changePassword));
        s.on("POST", a + "user/password/reset", bare(this::resetPassword));
        s.on("DELETE", a + "profile_image", bare(this::deleteImage));
        s.on("POST", a + "profile_image/{key}", this::uploadImage);
        s.on("POST", a + "user/gcmToken", bare(r -> pushToken(r, true)));
        s.on("DELETE", a + "user/gcmToken", bare(r -> pushToken(r, false)));
        s.on("POST", a + "feedback", bare(this::feedback));
        s.on("POST", a + "contact/connect", this::connect);
        s.on("GET", a + "open_app/teachinglevels", this::teachingLevels);
        s.on("GET", a + "open_app/disciplines", this::disciplines);
        s.on("POST", a + "open_app/adddiscipline", this::addDiscipline);
        s.on("POST", a + "open_app/setupuraccount", this::setUpTeacher);
        s.on("POST", a + "open_app/student/setupuraccount", this::setUpStudent);
        s.on("POST", a + "signup/student", r -> signUp(r, "student"));
        s.on("POST", a + "freesignup/teacher", r -> signUp(r, "teacher"));
    }

    /**
     * For the calls whose screens judge the outcome by an exception alone: a failure answers its
     * status with no body, which the app's handler turns into an exception (InvalidRequestException
     * for 400); a failure body would be read as a success.
     */
    private static ApiServer.Route bare(ApiServer.Route route) {
        return r -> {
            try {
                return route.handle(r);
            } catch (Reply.Fail f) {
                return new Reply(f.status, "application/json; charset=utf-8", new byte[0]);
            }
        };
    }

    // ---- the user record as the app reads it ----

    /** The fields UserInfo.save reads (the login "data" and the contact/connect "response"). */
    JsonObject userData(JsonObject u, Request r) {
        JsonObject d = new JsonObject();
        d.addProperty("id", num(u, "id"));
        d.addProperty("api_key", str(u, "api_key"));
        d.addProperty("email", str(u, "email"));
        d.addProperty("institution_id", num(u, "institution_id"));
        d.addProperty("user_type", str(u, "user_type"));
        d.addProperty("image_url", str(u, "image_url"));
        JsonObject inst = state.byId("institutions", num(u, "institution_id"));
        if (inst != null) {
            d.addProperty("institution_name", str(inst, "name"));
            if (str(inst, "image_id") != null) {
                d.addProperty("institution_image_url", r.baseUrl() + ApiServer.API + "resource/" + str(inst, "image_id"));
            }
        }
        for (String k : new String[]{"first_name", "last_name", "department", "program", "year", "section"}) {
            if (str(u, k) != null) d.addProperty(k, str(u, k));
        }
        d.addProperty("phone_number", str(u, "phone_number") == null ? "" : str(u, "phone_number"));
        d.addProperty("sign_up", flag(u, "sign_up"));
        d.addProperty("premium", flag(u, "premium"));
        return d;
    }

    private void ensureApiKey(JsonObject u) {
        if (str(u, "api_key") == null) u.addProperty("api_key", State.newKey("k"));
    }

    // ---- sign-in ----

    Reply login(Request r) {
        JsonObject u = state.userByEmail(r.param("username") == null ? "" : r.param("username").trim());
        String pw = r.param("password");
        if (u == null || pw == null || !pw.equals(str(u, "password"))) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "0");
            o.addProperty("message", "Unknown username or wrong password");
            return Reply.json(o);
        }
        ensureApiKey(u);
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.add("data", userData(u, r));
        return Reply.json(o);
    }

    /** Someone asks to be connected to a college; a known email gets its account and a token. */
    Reply connect(Request r) {
        String name = r.need("name");
        String email = r.need("email");
        if (!EMAIL.matcher(email).matches()) throw Reply.bad("Enter a valid email address");
        JsonObject c = new JsonObject();
        c.addProperty("id", state.nextId());
        c.addProperty("name", name);
        c.addProperty("email", email.toLowerCase());
        for (String k : new String[]{"college", "phone", "regn"}) c.addProperty(k, r.param(k));
        state.list("contacts").add(c);

        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        JsonObject u = state.userByEmail(email);
        if (u == null) {
            o.add("response", JsonNull.INSTANCE);
        } else {
            ensureApiKey(u);
            String token = State.newKey("t");
            u.addProperty("reset_token", token);
            o.add("response", userData(u, r));
            o.addProperty("token", token);
        }
        return Reply.json(o);
    }

    Reply resetPassword(Request r) {
        String token = r.need("token");
        JsonObject u = state.byField("users", "reset_token", token);
        if (u == null || !token.equals(str(u, "reset_token"))) throw Reply.bad("This password link is no longer valid");
        String pw = checkPassword(r.param("password"));
        u.addProperty("password", pw);
        u.remove("reset_token");
        return Reply.status("Your password has been set");
    }

    // ---- profile ----

    Reply profile(Request r) {
        JsonObject u = r.requireUser();
        JsonObject d = new JsonObject();
        d.addProperty("id", num(u, "id"));
        d.addProperty("email", str(u, "email"));
        d.addProperty("first_name", str(u, "first_name"));
        d.addProperty("last_name", str(u, "last_name"));
        d.addProperty("user_type", str(u, "user_type"));
        d.addProperty("image_url", str(u, "image_url"));
        d.addProperty("phone_number", str(u, "phone_number") == null ? "" : str(u, "phone_number"));
        d.addProperty("dept", str(u, "department") == null ? "" : str(u, "department"));
        for (String k : new String[]{"program", "year", "section", "regn"}) {
            if (str(u, k) != null) d.addProperty(k, str(u, k));
        }
        return Reply.json(d);
    }

    Reply changeEmail(Request r) {
        JsonObject u = r.requireUser();
        String email = r.need("email").toLowerCase();
        if (!EMAIL.matcher(email).matches()) throw Reply.bad("Enter a valid email address");
        String current = str(u, "email");
        String old;
        try {
            old = new String(Base64.getMimeDecoder().decode(current == null ? "" : r.need("key")), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            throw Reply.bad("The key is not valid Base64");
        }
        if (current != null && !old.equalsIgnoreCase(current)) throw Reply.bad("The key does not match your current email");
        JsonObject other = state.userByEmail(email);
        if (other != null && other != u) throw new Reply.Fail(409, "This email is already taken");
        u.addProperty("email", email);
        JsonObject o = new JsonObject();
        o.addProperty("status", "Your email has been updated");
        o.addProperty("email", email);
        return Reply.json(o);
    }

    /** Changes phone and/or names; "email", when sent, must be the current one. */
    Reply patch(Request r) {
        JsonObject u = r.requireUser();
        String email = r.param("email");
        if (email != null && !email.trim().equalsIgnoreCase(str(u, "email"))) {
            throw Reply.bad("The email does not match your account");
        }
        boolean changed = false;
        String phone = r.param("phone");
        if (phone != null) {
            phone = phone.trim();
            if (!PHONE.matcher(phone).matches()) throw Reply.bad("Enter a valid phone number");
            u.addProperty("phone_number", phone);
            changed = true;
        }
        for (String k : new String[]{"first_name", "last_name"}) {
            String v = r.param(k);
            if (v != null) {
                if (v.trim().length() < 2) throw Reply.bad("Enter your " + k.replace('_', ' '));
                u.addProperty(k, v.trim());
                changed = true;
            }
        }
        if (!changed) throw Reply.bad("Nothing to update");
        return Reply.status("Your profile has been updated");
    }

    Reply changePassword(Request r) {
        JsonObject u = r.requireUser();
        String current = r.param("current_password");
        if (current == null || !current.equals(str(u, "password"))) throw Reply.bad("Your current password is not correct");
        u.addProperty("password", checkPassword(r.param("new_password")));
        return Reply.status("Your password has been updated");
    }

    private static String checkPassword(String pw) {
        if (pw == null || pw.length() < 8 || !pw.matches(".*[0-9].*")) {
            throw Reply.bad("The password needs at least 8 characters with at least one number");
        }
        return pw;
    }

    Reply deleteImage(Request r) {
        JsonObject u = r.requireUser();
        if (!state.removeFile(str(u, "image_url"))) throw new Reply.Fail(404, "There is no profile picture to delete");
        return Reply.status("Your profile picture has been deleted");
    }

    /** The path segment is URL-encoded Base64 of the user's image id; the file is a multipart part. */
    Reply uploadImage(Request r) {
        String id;
        try {
            id = new String(Base64.getMimeDecoder().decode(r.var("key")), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            throw Reply.bad("The image key is not valid Base64");
        }
        if (id.isEmpty() || state.byField("users", "image_url", id) == null) {
            throw new Reply.Fail(404, "No user has the image id " + id);
        }
        byte[] data = r.filePart();
        if (data == null || data.length == 0) throw Reply.bad("No file was sent");
        if (!State.typeOf(data).startsWith("image/")) throw Reply.bad("The file is not an image");
        state.putFile(id, data);
        return Reply.status("Your profile picture has been updated");
    }

    Reply pushToken(Request r, boolean add) {
        JsonObject u = r.requireUser();
        String token = r.need("token");
        JsonArray tokens = array(u, "gcm_tokens");
        for (int i = 0; i < tokens.size(); i++) {
            if (token.equals(tokens.get(i).getAsString())) {
                if (add) return Reply.status("The device is already registered");
                tokens.remove(i);
                return Reply.status("The device has been unregistered");
            }
        }
        if (!add) throw new Reply.Fail(404, "This device is not registered");
        tokens.add(token);
        return Reply.status("The device has been registered");
    }

    Reply feedback(Request r) {
        JsonObject u = r.requireUser();
        JsonObject f = new JsonObject();
        f.addProperty("id", state.nextId());
        f.addProperty("user_id", num(u, "id"));
        f.addProperty("body", r.need("body"));
        f.addProperty("category", r.param("category"));
        f.addProperty("detail", r.param("detail"));
        state.list("feedback").add(f);
        return Reply.status("Thank you for your feedback");
    }

    // ---- account setup ----

    Reply teachingLevels(Request r) {
        r.requireUser();
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("teaching_levels")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(l, "id"));
            o.addProperty("name", str(l, "name"));
            out.add(o);
        }
        return Reply.json(out);
    }

    private JsonObject level(String id) {
        JsonObject l = state.byField("teaching_levels", "id", id);
        if (l == null) throw Reply.bad("Choose a teaching level");
        return l;
    }

    private static JsonObject idName(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(d, "id"));
        o.addProperty("name", str(d, "name"));
        return o;
    }

    Reply disciplines(Request r) {
        r.requireUser();
        String levelId = str(level(r.param("dept")), "id");
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("disciplines")) {
            JsonObject d = e.getAsJsonObject();
            if (levelId.equals(str(d, "teaching_level_id"))) out.add(idName(d));
        }
        return Reply.json(out);
    }

    Reply addDiscipline(Request r) {
        JsonObject u = r.requireUser();
        String levelId = str(level(r.param("teaching_level_id")), "id");
        String name = r.need("name");
        if (name.length() > 60) throw Reply.bad("The discipline name is too long");
        for (JsonElement e : state.list("disciplines")) {
            JsonObject d = e.getAsJsonObject();
            if (levelId.equals(str(d, "teaching_level_id")) && name.equalsIgnoreCase(str(d, "name"))) return Reply.json(idName(d));
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(state.nextId()));
        d.addProperty("name", name);
        d.addProperty("teaching_level_id", levelId);
        d.addProperty("added_by", num(u, "id"));
        state.list("disciplines").add(d);
        return Reply.json(idName(d));
    }

    /** The institution with this name, created when there is none. */
    private long institutionNamed(String name) {
        JsonObject inst = state.byField("institutions", "name", name);
        if (inst == null) {
            inst = new JsonObject();
            inst.addProperty("id", state.nextId());
            inst.addProperty("name", name);
            state.list("institutions").add(inst);
        }
        return num(inst, "id");
    }

    Reply setUpTeacher(Request r) {
        JsonObject u = r.requireUser();
        if (!"teacher".equals(str(u, "user_type"))) throw Reply.bad("Only a teacher account can be set up here");
        String levelId = str(level(r.param("teaching_level_id")), "id");
        String instName = r.need("inst_name");
        JsonArray ids = new JsonArray();
        String raw = r.param("course_discipline_ids") == null ? "" : r.param("course_discipline_ids");
        for (String id : raw.split("[\\s,;\\[\\]]+")) {
            if (id.isEmpty()) continue;
            if (state.byField("disciplines", "id", id) == null) throw Reply.bad("Unknown discipline " + id);
            ids.add(id);
        }
        if (ids.isEmpty()) throw Reply.bad("Choose at least one discipline");
        u.addProperty("institution_id", institutionNamed(instName));
        u.addProperty("teaching_level_id", levelId);
        u.add("discipline_ids", ids);
        u.addProperty("website", r.param("website"));
        u.addProperty("sign_up", true);
        return Reply.status("Your account is ready");
    }

    Reply setUpStudent(Request r) {
        JsonObject u = r.requireUser();
        if (!"student".equals(str(u, "user_type"))) throw Reply.bad("Only a student account can be set up here");
        JsonObject level = state.byField("teaching_levels", "name", r.param("education_level_name"));
        if (level == null) throw Reply.bad("Choose your education level");
        String instName = r.need("inst_name");
        u.addProperty("institution_id", institutionNamed(instName));
        u.addProperty("education_level", str(level, "name"));
        String regn = r.param("regn");
        if (regn != null && !regn.trim().isEmpty()) u.addProperty("regn", regn.trim());
        String term = r.param("academic_term");
        if (term != null && !term.trim().isEmpty() && !term.startsWith("-")) u.addProperty("year", term.trim());
        u.addProperty("website", r.param("website"));
        u.addProperty("sign_up", true);
        return Reply.status("Your account is ready");
    }

    // ---- sign-up ----

    /** signup/student (needs join_code) and freesignup/teacher. */
    Reply signUp(Request r, String type) {
        String first = r.need("first_name"), last = r.need("last_name");
        if (first.length() < 2 || last.length() < 2) throw Reply.bad("Names need at least 2 letters");
        String email = r.need("email").toLowerCase();
        if (!EMAIL.matcher(email).matches()) throw Reply.bad("Enter a valid email address");
        String pw = checkPassword(r.param("password"));
        JsonObject course = null;
        if (type.equals("student")) {
            course = state.byField("courses", "course_code", r.need("join_code"));
            if (course == null) throw Reply.bad("No course or group has the code " + r.param("join_code"));
        }
        if (state.userByEmail(email) != null) throw Reply.bad("This email is already registered");

        long id = state.nextId();
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("email", email);
        u.addProperty("password", pw);
        u.addProperty("first_name", first);
        u.addProperty("last_name", last);
        u.addProperty("phone_number", r.param("mobilenumber") == null ? "" : r.param("mobilenumber").trim());
        u.addProperty("user_type", type);
        u.addProperty("image_url", "u" + id);
        u.addProperty("sign_up", false);
        u.addProperty("premium", false);
        long inst = 0;
        String message = "Your account has been created";
        if (course != null) {
            JsonObject prof = state.byId("users", num(course, "professor_id"));
            inst = num(prof, "institution_id");
            message += "; " + CoursesApi.admit(course, u);
        }
        u.addProperty("institution_id", inst);
        state.list("users").add(u);
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("message", message);
        return Reply.json(o);
    }
}
