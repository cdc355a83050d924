/*
 * Stand-in for the app's web API, which can't be had: courses and groups as a user sees them
 * (the course list, looking a course up by its code, joining, asking for access) and as their
 * teacher runs them (creating and editing, disciplines, inviting students by email, the roster,
 * pending requests and invitations). A course in State has id, name, course_type
 * ("course"/"group"), course_code, color_id (hex, no '#'), description, discipline_id, year,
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
        s.on("GET", a + "open_app/coursedisciplines", this::disciplines);
        s.on("POST", a + "open_app/addcourse", this::addCourse);
        s.on("POST", a + "open_app/patch/opencourse", this::editCourse);
        s.on("POST", a + "open_app/students", this::invite);
        s.on("GET", a + "course/{id}/students", this::students);
        s.on("GET", a + "open_app/course/{id}/students/pending", this::pending);
        s.on("POST", a + "open_app/teacher/course/manageinvitations", this::manageInvitation);
    }

    private static final java.util.regex.Pattern EMAIL = java.util.regex.Pattern.compile("^[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+$");

    /** Hex colours (no '#') given to new courses in turn. */
    private static final String[] COLORS = {"E91E63", "3F51B5", "009688", "FF9800", "795548", "607D8B"};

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

    // ---- the teacher's side ----

    /** The course named by a path variable or parameter, which the user must be able to see. */
    JsonObject course(Request r, String id) {
        JsonObject u = r.requireUser();
        JsonObject c;
        try {
            c = state.byId("courses", Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            c = null;
        }
        if (c == null) throw new Reply.Fail(404, "No course or group has the id " + id);
        if (!member(c, u)) throw new Reply.Fail(403, "You are not a member of " + str(c, "name"));
        return c;
    }

    /** As course(), for its teacher only. */
    JsonObject taught(Request r, String id) {
        JsonObject c = course(r, id);
        if (num(c, "professor_id") != num(r.requireUser(), "id")) {
            throw new Reply.Fail(403, "Only the teacher of " + str(c, "name") + " can do this");
        }
        return c;
    }

    Reply disciplines(Request r) {
        r.requireUser();
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("disciplines")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(d, "id"));
            o.addProperty("discipline", str(d, "name"));
            out.add(o);
        }
        return Reply.json(out);
    }

    private String type(Request r) {
        String type = r.need("course_type");
        if (!type.equals("course") && !type.equals("group")) throw Reply.bad("Unknown course type " + type);
        return type;
    }

    Reply addCourse(Request r) {
        JsonObject u = r.requireUser();
        if (!"teacher".equals(str(u, "user_type"))) throw new Reply.Fail(403, "Only teachers can create courses");
        String type = type(r);
        String name = r.need("course_name");
        JsonObject d = state.byId("disciplines", Long.parseLong(r.need("discipline_id")));
        if (d == null) throw Reply.bad("Unknown discipline " + r.param("discipline_id"));
        long id = state.nextId();
        String prefix = name.replaceAll("[^A-Za-z]", "").toUpperCase();
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("course_type", type);
        c.addProperty("name", name);
        c.addProperty("course_code", prefix.substring(0, Math.min(3, prefix.length())) + id);
        c.addProperty("color_id", COLORS[(int) (id % COLORS.length)]);
        c.addProperty("description", r.need("description"));
        c.addProperty("discipline_id", str(d, "id"));
        c.addProperty("year", r.need("year"));
        c.addProperty("professor_id", num(u, "id"));
        c.addProperty("join_open", false);
        c.add("students", new JsonArray());
        c.add("pending", new JsonArray());
        state.list("courses").add(c);
        JsonObject o = new JsonObject();
        o.addProperty("status", ("group".equals(type) ? "Group " : "Course ") + name + " created");
        o.addProperty("course_id", id);
        o.addProperty("course_code", str(c, "course_code"));
        return Reply.json(o);
    }

    Reply editCourse(Request r) {
        JsonObject c = taught(r, r.need("course_id"));
        JsonObject d = state.byField("disciplines", "name", r.need("program"));
        if (d == null) throw Reply.bad("Unknown discipline " + r.param("program"));
        c.addProperty("course_type", type(r));
        c.addProperty("name", r.need("course_name"));
        c.addProperty("description", r.need("description"));
        c.addProperty("year", r.need("term"));
        c.addProperty("discipline_id", str(d, "id"));
        return Reply.status(str(c, "name") + " updated");
    }

    /** student_emails is WeltebexUtils.convertListToString's comma-joined list. */
    Reply invite(Request r) {
        JsonObject c = taught(r, r.need("course_id"));
        int sent = 0;
        for (String email : r.need("student_emails").split(",")) {
            email = email.trim();
            if (email.isEmpty()) continue;
            if (!EMAIL.matcher(email).matches()) throw Reply.bad(email + " is not a valid email address");
            JsonObject student = state.userByEmail(email);
            if (student != null && member(c, student)) continue;
            JsonObject old = pendingByEmail(c, email);
            if (old != null) array(c, "pending").remove(old);
            JsonObject p = new JsonObject();
            p.addProperty("email", email);
            if (student != null) p.addProperty("user_id", num(student, "id"));
            p.addProperty("invited_by", "teacher");
            p.addProperty("blocked", false);
            p.addProperty("pending", true);
            array(c, "pending").add(p);
            sent++;
        }
        if (sent == 0) throw Reply.bad("Everyone on the list is already in " + str(c, "name"));
        return Reply.status("Invited " + sent + (sent == 1 ? " student" : " students") + " to " + str(c, "name"));
    }

    static JsonObject pendingByEmail(JsonObject course, String email) {
        for (JsonElement e : array(course, "pending")) {
            if (email.equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** One enrolled student as models.StudentListResponse reads it. */
    static JsonObject student(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", num(u, "id"));
        o.addProperty("name", State.fullName(u));
        o.addProperty("img_url", str(u, "image_url"));
        o.addProperty("regn", str(u, "regn"));
        return o;
    }

    Reply students(Request r) {
        JsonObject c = course(r, r.var("id"));
        JsonArray out = new JsonArray();
        for (JsonElement e : array(c, "students")) out.add(student(state.byId("users", e.getAsLong())));
        return Reply.json(out);
    }

    Reply pending(Request r) {
        JsonObject c = taught(r, r.var("id"));
        JsonArray out = new JsonArray();
        for (JsonElement e : array(c, "pending")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("email", str(p, "email"));
            o.addProperty("invited_by", str(p, "invited_by"));
            o.addProperty("blocked", flag(p, "blocked"));
            o.addProperty("pending", flag(p, "pending"));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** accept=true enrols a student who asked to join; false drops a request or an invitation. */
    Reply manageInvitation(Request r) {
        JsonObject c = taught(r, r.need("course_id"));
        JsonObject p = pendingByEmail(c, r.need("email"));
        if (p == null) throw Reply.bad("No pending request from " + r.param("email"));
        if (!"true".equals(r.need("accept"))) {
            array(c, "pending").remove(p);
            return Reply.status("The request from " + str(p, "email") + " was declined");
        }
        if ("teacher".equals(str(p, "invited_by"))) throw Reply.bad(str(p, "email") + " has not accepted the invitation yet");
        JsonObject student = state.byId("users", num(p, "user_id"));
        if (student == null) throw Reply.bad(str(p, "email") + " has no account");
        enroll(c, student);
        return Reply.status(State.fullName(student) + " has joined " + str(c, "name"));
    }
}
