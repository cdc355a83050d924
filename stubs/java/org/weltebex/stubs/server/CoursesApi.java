/*
 * Stand-in for the app's web API, which can't be had: courses and groups as a user sees them
 * (the course list, looking a course up by its code, joining, asking for access). A course in
 * State has id, name, course_type ("course"/"group"), course_code, color_id (hex, no '#'),
 * professor_id, join_open, students (user ids) and pending (requests and invitations).
 */
package org.weltebex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static org.weltebex.stubs.server.State.array;
import static org.weltebex.stubs.server.State.flag;
import static org.weltebex.stubs.server.State.holds;
import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class CoursesApi {

    private final State state;

    public CoursesApi(State state) {
        this.state = state;
    }

    public void register(ApiServer s) {
        String a = ApiServer.API;
        s.on("GET", a + "courses", this::courses);
        s.on("GET", a + "open_app/coursedetails", this::details);
        s.on("POST", a + "open_app/joincourse", this::join);
        s.on("POST", a + "open_app/course/requestaccess", this::requestAccess);
    }

    /** Whether the user teaches or attends the course. */
    public static boolean member(JsonObject course, JsonObject user) {
        long uid = num(user, "id");
        return num(course, "professor_id") == uid || holds(array(course, "students"), uid);
    }

    /** The user's pending entry in the course, or null. */
    static JsonObject pendingEntry(JsonObject course, JsonObject user) {
        for (JsonElement e : array(course, "pending")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "user_id") == num(user, "id")
                    || (str(p, "email") != null && str(p, "email").equalsIgnoreCase(str(user, "email")))) return p;
        }
        return null;
    }

    static void enroll(JsonObject course, JsonObject user) {
        JsonObject p = pendingEntry(course, user);
        if (p != null) array(course, "pending").remove(p);
        if (!member(course, user)) array(course, "students").add(num(user, "id"));
    }

    /** Enrolls the user in an open course, else files a request; returns what happened. */
    static String admit(JsonObject course, JsonObject user) {
        if (flag(course, "join_open")) {
            enroll(course, user);
            return "you have joined " + str(course, "name");
        }
        request(course, user);
        return "your request to join " + str(course, "name") + " is waiting for the teacher";
    }

    /** Files the student's own request to join (invited_by "student"), once. */
    static void request(JsonObject course, JsonObject user) {
        if (pendingEntry(course, user) != null) return;
        JsonObject p = new JsonObject();
        p.addProperty("user_id", num(user, "id"));
        p.addProperty("email", str(user, "email"));
        p.addProperty("invited_by", "student");
        p.addProperty("blocked", false);
        p.addProperty("pending", true);
        array(course, "pending").add(p);
    }

    /** One entry of the course list as Course.parseFromJson reads it. */
    JsonObject summary(JsonObject c) {
        JsonObject prof = state.byId("users", num(c, "professor_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(c, "id"));
        o.addProperty("name", str(c, "name"));
        o.addProperty("color_id", str(c, "color_id"));
        o.addProperty("course_type", "group".equals(str(c, "course_type")) ? "group" : "course");
        o.addProperty("course_code", str(c, "course_code"));
        o.addProperty("description", str(c, "description"));
        o.addProperty("professor_id", num(c, "professor_id"));
        o.addProperty("professor_name", State.fullName(prof));
        o.addProperty("professor_image_url", str(prof, "image_url"));
        return o;
    }

    Reply courses(Request r) {
        JsonObject u = r.requireUser();
        String type = r.param("type");
        if (type != null && !type.equals("list")) throw Reply.bad("Unknown list type " + type);
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (member(c, u)) out.add(summary(c));
        }
        return Reply.json(out);
    }

    private JsonObject byCode(Request r) {
        String code = r.need("course_code");
        JsonObject c = state.byField("courses", "course_code", code);
        if (c == null) throw Reply.bad("No course or group has the code " + code);
        return c;
    }

    Reply details(Request r) {
        r.requireUser();
        JsonObject c = byCode(r);
        JsonObject o = new JsonObject();
        o.addProperty("course_id", num(c, "id"));
        o.addProperty("course_name", str(c, "name"));
        o.addProperty("course_type", str(c, "course_type"));
        o.addProperty("professor_name", State.fullName(state.byId("users", num(c, "professor_id"))));
        return Reply.json(o);
    }

    Reply join(Request r) {
        JsonObject u = r.requireUser();
        JsonObject c = byCode(r);
        if (member(c, u)) throw Reply.bad("You are already a member of " + str(c, "name"));
        if (!"student".equals(str(u, "user_type"))) throw Reply.bad("Only students can join " + str(c, "name"));
        if (!flag(c, "join_open")) {
            throw Reply.bad(str(c, "name") + " needs the teacher's authorization. You can request access.");
        }
        enroll(c, u);
        return Reply.status("You have joined " + str(c, "name"));
    }

    Reply requestAccess(Request r) {
        JsonObject u = r.requireUser();
        JsonObject c = byCode(r);
        if (member(c, u)) throw Reply.bad("You are already a member of " + str(c, "name"));
        if (!"student".equals(str(u, "user_type"))) throw Reply.bad("Only students can ask to join " + str(c, "name"));
        if (pendingEntry(c, u) != null) return Reply.status("Your request to join " + str(c, "name") + " is already waiting");
        request(c, u);
        return Reply.status("Your request to join " + str(c, "name") + " has been sent to the teacher");
    }
}
