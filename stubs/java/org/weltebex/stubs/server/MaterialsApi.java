/*
 * Stand-in for the app's web API, which can't be had: course materials (listing, one material,
 * posting, publishing), assignments and exams, and a student's submission. Its starting data is
 * stubs/data/materials.json ("materials", "assignments", "exams", "submissions" and "resources",
 * the stored files by resource id), whose relative times (days_ago, due_in_days) count from the
 * time the server starts. A material's file is stored under the Base64 of its id (as the app
 * uploads and downloads it, API resource/<Base64 id>); a submission counts as submitted once a
 * file is stored under its resource id. Groups are the course's lesson modules (AttendanceApi
 * answers material_group); a material is in a group through its group_id.
 */
package org.weltebex.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static org.weltebex.stubs.server.State.array;
import static org.weltebex.stubs.server.State.flag;
import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class MaterialsApi {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final State state;

    public MaterialsApi(State state, Path dataFile) throws IOException {
        this.state = state;
        JsonObject data = State.readJson(dataFile);
        long now = System.currentTimeMillis();
        JsonElement res = data.remove("resources");
        if (res != null) {
            for (Map.Entry<String, JsonElement> e : res.getAsJsonObject().entrySet()) {
                state.putFile(e.getKey(), Files.readAllBytes(dataFile.resolveSibling(e.getValue().getAsString())));
            }
        }
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                if (o.has("days_ago")) o.addProperty("created_date", time(now - o.remove("days_ago").getAsLong() * DAY));
                if (o.has("due_in_days")) o.addProperty("start", time(now + o.remove("due_in_days").getAsLong() * DAY));
                state.list(e.getKey()).add(o);
            }
        }
    }

    public void register(ApiServer s) {
        String a = ApiServer.API;
        s.on("GET", a + "material", this::materials);
        s.on("GET", a + "material/detail", this::detail);
        s.on("POST", a + "material", this::post);
        s.on("POST", a + "publish", this::publish);
        s.on("GET", a + "assignment/all", r -> all(r, "assignments"));
        s.on("GET", a + "exam/all", r -> all(r, "exams"));
        s.on("GET", a + "assignment/{id}", r -> one(r, "assignments"));
        s.on("GET", a + "exam/{id}", r -> one(r, "exams"));
        s.on("POST", a + "assignment/submission", this::submit);
    }

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The resource id a material's file is stored under. */
    public static String fileKey(String materialId) {
        return Base64.getEncoder().encodeToString(materialId.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject course(String id) {
        try {
            return state.byId("courses", Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The course named by course_id that the user teaches or attends, else 404. */
    private JsonObject memberCourse(Request r, JsonObject u) {
        JsonObject c = course(r.need("course_id"));
        if (c == null || !CoursesApi.member(c, u)) throw new Reply.Fail(404, "No such course");
        return c;
    }

    private static boolean teaches(JsonObject c, JsonObject u) {
        return num(c, "professor_id") == num(u, "id");
    }

    /** Hidden materials only for the course's teacher. */
    private boolean sees(JsonObject m, JsonObject u) {
        JsonObject c = state.byId("courses", num(m, "course_id"));
        return c != null && CoursesApi.member(c, u) && (flag(m, "visible") || teaches(c, u));
    }

    /** One material as Material.parseFromJson reads it. */
    private JsonObject materialJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(m, "id"));
        o.addProperty("type", str(m, "type"));
        o.addProperty("title", str(m, "title"));
        o.addProperty("course_id", num(m, "course_id"));
        o.addProperty("body", str(m, "body"));
        o.addProperty("related_type", str(m, "related_type") == null ? "course" : str(m, "related_type"));
        o.addProperty("related_id", str(m, "related_id") == null ? String.valueOf(num(m, "course_id")) : str(m, "related_id"));
        if (m.has("status")) o.addProperty("status", str(m, "status"));
        o.addProperty("created_date", str(m, "created_date"));
        JsonArray tags = new JsonArray();
        if (num(m, "group_id") > 0) {
            JsonObject t = new JsonObject();
            t.addProperty("tag_id", String.valueOf(num(m, "group_id")));
            t.addProperty("tag_type", "group");
            tags.add(t);
        }
        o.add("tags", tags);
        return o;
    }

    /** The user's materials of one course (course_id 0: all their courses), of one group if group_id > 0. */
    Reply materials(Request r) {
        JsonObject u = r.requireUser();
        long courseId = r.param("course_id") == null ? 0 : Long.parseLong(r.param("course_id"));
        long groupId = r.param("group_id") == null ? 0 : Long.parseLong(r.param("group_id"));
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("materials")) {
            JsonObject m = e.getAsJsonObject();
            if (courseId > 0 && num(m, "course_id") != courseId) continue;
            if (groupId > 0 && num(m, "group_id") != groupId) continue;
            if (sees(m, u)) out.add(materialJson(m));
        }
        return Reply.json(out);
    }

    private JsonObject material(String id) {
        return id == null ? null : state.byField("materials", "id", id);
    }

    Reply detail(Request r) {
        JsonObject u = r.requireUser();
        JsonObject m = material(r.need("material_id"));
        if (m == null || !sees(m, u)) throw new Reply.Fail(404, "No such material");
        return Reply.json(materialJson(m));
    }

    /** The teacher adds a hidden material; a file's bytes follow to resource/<Base64 id>. */
    Reply post(Request r) {
        JsonObject u = r.requireUser();
        JsonObject c = memberCourse(r, u);
        if (!teaches(c, u)) throw new Reply.Fail(403, "Only the teacher can add materials to " + str(c, "name"));
        String type = r.need("material_type");
        if (!type.equals("url") && !type.equals("file")) throw Reply.bad("Unknown material type " + type);
        JsonObject m = new JsonObject();
        String id = String.valueOf(state.nextId());
        m.addProperty("id", id);
        m.addProperty("type", type);
        m.addProperty("title", r.need("title"));
        m.addProperty("course_id", num(c, "id"));
        m.addProperty("body", r.need("body"));
        m.addProperty("related_type", r.param("parent_type"));
        m.addProperty("related_id", r.param("parent_id"));
        m.addProperty("group_id", r.param("group_id") == null ? 0 : Long.parseLong(r.param("group_id")));
        m.addProperty("topic_id", r.param("topic_id") == null ? 0 : Long.parseLong(r.param("topic_id")));
        m.addProperty("visible", Boolean.parseBoolean(r.param("visible")));
        m.addProperty("created_date", time(System.currentTimeMillis()));
        state.list("materials").add(m);
        JsonObject o = new JsonObject();
        JsonArray ids = new JsonArray();
        ids.add(id);
        o.add("id", ids);
        JsonObject byCourse = new JsonObject();
        byCourse.addProperty(String.valueOf(num(c, "id")), id);
        o.add("ids_by_course", byCourse);
        return Reply.json(o);
    }

    /** Makes a material visible to the course's students. */
    Reply publish(Request r) {
        JsonObject u = r.requireUser();
        JsonObject c = memberCourse(r, u);
        if (!"material".equals(r.need("type"))) throw Reply.bad("Only materials can be published");
        JsonObject m = material(r.need("id"));
        if (m == null || num(m, "course_id") != num(c, "id")) throw new Reply.Fail(404, "No such material");
        if (!teaches(c, u)) throw new Reply.Fail(403, "Only the teacher can publish materials");
        m.addProperty("visible", true);
        return Reply.status("published");
    }

    // ---- assignments and exams ----

    /** A submission entry as Submissions.parseFromJson reads it: submitted once its file is stored. */
    private JsonObject submissionJson(JsonObject s, JsonObject w) {
        JsonObject student = state.byId("users", num(s, "student_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(s, "id"));
        JsonObject a = new JsonObject();
        a.addProperty("id", num(w, "id"));
        a.addProperty("title", str(w, "title"));
        o.add("assignment", a);
        JsonObject st = new JsonObject();
        st.addProperty("user_id", num(student, "id"));
        st.addProperty("name", State.fullName(student));
        st.addProperty("regn", str(student, "regn"));
        st.addProperty("img_url", str(student, "image_url"));
        o.add("student", st);
        boolean done = state.file(str(s, "resource_id")) != null;
        o.addProperty("ResourceId", done ? str(s, "resource_id") : "");
        if (done) o.addProperty("submitted_on", str(s, "submitted_on"));
        return o;
    }

    /** The student's own entry, made on first need. */
    private JsonObject entryOf(JsonObject w, long studentId) {
        for (JsonElement e : state.list("submissions")) {
            JsonObject s = e.getAsJsonObject();
            if (num(s, "assignment_id") == num(w, "id") && num(s, "student_id") == studentId) return s;
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", state.nextId());
        s.addProperty("assignment_id", num(w, "id"));
        s.addProperty("student_id", studentId);
        state.list("submissions").add(s);
        return s;
    }

    /** One assignment or exam as Assignment.parseFromJson reads it, for this user. */
    private JsonObject courseworkJson(JsonObject w, String kind, JsonObject u) {
        JsonObject c = state.byId("courses", num(w, "course_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(w, "id"));
        o.addProperty("title", str(w, "title"));
        o.addProperty("description", str(w, "description"));
        o.addProperty("grade_points", num(w, "grade_points"));
        JsonObject course = new JsonObject();
        course.addProperty("id", num(c, "id"));
        o.add("course", course);
        o.addProperty("visible", true);
        o.addProperty("AllowOnlineSubmission", flag(w, "online"));
        o.addProperty("start", str(w, "start"));
        JsonArray materials = new JsonArray();
        for (JsonElement id : array(w, "material_ids")) {
            JsonObject m = material(id.getAsString());
            if (m != null) materials.add(materialJson(m));
        }
        o.add("material", materials);
        JsonObject comments = new JsonObject();
        for (JsonElement e : state.list("feed_comments")) {
            JsonObject fc = e.getAsJsonObject();
            if (!kind.equals(str(fc, "parent_type")) || !String.valueOf(num(w, "id")).equals(str(fc, "parent_id"))) continue;
            JsonObject cm = new JsonObject();
            cm.addProperty("id", str(fc, "id"));
            cm.add("author", state.author(num(fc, "author_id")));
            cm.addProperty("body", str(fc, "body"));
            cm.addProperty("course_id", num(w, "course_id"));
            cm.addProperty("parent_type", kind);
            cm.addProperty("parent_id", String.valueOf(num(w, "id")));
            comments.add(str(fc, "time"), cm);
        }
        o.add("comments", comments);
        JsonArray subs = new JsonArray();
        if ("assignment".equals(kind) && flag(w, "online")) {
            if (teaches(c, u)) {
                for (JsonElement sid : array(c, "students")) subs.add(submissionJson(entryOf(w, sid.getAsLong()), w));
            } else {
                subs.add(submissionJson(entryOf(w, num(u, "id")), w));
            }
        }
        int done = 0;
        for (JsonElement e : subs) if (!e.getAsJsonObject().get("ResourceId").getAsString().isEmpty()) done++;
        o.addProperty("total_count", array(c, "students").size());
        o.addProperty("submission_count", done);
        o.add("submissions", subs);
        return o;
    }

    private static String kind(String list) {
        return list.equals("exams") ? "exam" : "assignment";
    }

    Reply all(Request r, String list) {
        JsonObject u = r.requireUser();
        long courseId = r.param("course_id") == null ? 0 : Long.parseLong(r.param("course_id"));
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list(list)) {
            JsonObject w = e.getAsJsonObject();
            JsonObject c = state.byId("courses", num(w, "course_id"));
            if (courseId > 0 && num(c, "id") != courseId) continue;
            if (c != null && CoursesApi.member(c, u)) out.add(courseworkJson(w, kind(list), u));
        }
        return Reply.json(out);
    }

    private JsonObject coursework(String list, String id, JsonObject u) {
        JsonObject w;
        try {
            w = state.byId(list, Long.parseLong(id));
        } catch (NumberFormatException e) {
            w = null;
        }
        JsonObject c = w == null ? null : state.byId("courses", num(w, "course_id"));
        if (c == null || !CoursesApi.member(c, u)) throw new Reply.Fail(404, "No such " + kind(list));
        return w;
    }

    Reply one(Request r, String list) {
        JsonObject u = r.requireUser();
        return Reply.json(courseworkJson(coursework(list, r.var("id"), u), kind(list), u));
    }

    /** A student starts a submission before the due date; the file goes to resource/<resource_id>. */
    Reply submit(Request r) {
        JsonObject u = r.requireUser();
        JsonObject w = coursework("assignments", r.need("assignment_id"), u);
        JsonObject c = state.byId("courses", num(w, "course_id"));
        if (teaches(c, u)) throw Reply.bad("Only students submit assignments");
        if (!flag(w, "online")) throw Reply.bad("This assignment does not take online submissions");
        long now = System.currentTimeMillis();
        if (time(now).compareTo(str(w, "start")) > 0) throw Reply.bad("The due date of this assignment has passed");
        JsonObject s = entryOf(w, num(u, "id"));
        s.addProperty("resource_id", "sub-" + num(s, "id") + "-" + now);
        s.addProperty("submitted_on", time(now));
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(num(s, "id")));
        o.addProperty("resource_id", str(s, "resource_id"));
        return Reply.json(o);
    }
}
