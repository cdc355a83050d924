/*
 * Stand-in for the app's web API, which can't be had: what a course's teacher records and its
 * students read back. Class schedules with their attendance, the lesson plan (modules and their
 * topics, also served as material groups), attendance and grade summaries. The starting data is
 * stubs/data/courses.json (next to the state file), whose lists are added to State:
 * "class_schedules" {id, course_id, start, end (UTC, yyyy-MM-dd'T'HH:mm:ss'Z'), units, topic_id,
 * attendance [{student_id, present}]}, "lesson_modules" {id, course_id, name, description},
 * "lesson_topics" {id, course_id, module_id, name, done_on} and "grade_items" {id, course_id, type,
 * name, weight, max_points, scores {user id: points}}. A course may carry restrict_post_attendance
 * and restrict_days.
 */
package org.weltebex.stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.weltebex.stubs.server.State.array;
import static org.weltebex.stubs.server.State.flag;
import static org.weltebex.stubs.server.State.holds;
import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class AttendanceApi {

    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** The app's own day format, not zero-padded: "2024-3-5". */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

    private final State state;
    private final CoursesApi courses;

    public AttendanceApi(State state, Path data) throws IOException {
        this.state = state;
        this.courses = new CoursesApi(state);
        if (Files.exists(data)) {
            for (Map.Entry<String, JsonElement> e : State.readJson(data).entrySet()) {
                if (!state.root.has(e.getKey())) state.root.add(e.getKey(), e.getValue());
            }
        }
    }

    public void register(ApiServer s) {
        String a = ApiServer.API + "course/{id}/";
        s.on("GET", a + "schedule", this::schedules);
        s.on("POST", a + "class_schedule", this::addSchedule);
        s.on("POST", a + "attendance", this::takeAttendance);
        s.on("GET", a + "attendance/{schedule}", this::attendance);
        s.on("GET", a + "attendance/summary", this::classAttendance);
        s.on("GET", a + "gradebook/summary", this::classGrades);
        s.on("GET", a + "lesson_plan/topics", this::topics);
        s.on("GET", a + "lesson_plan/module", this::modules);
        s.on("POST", a + "lesson_plan/module", this::addModule);
        s.on("POST", a + "lesson_plan/topic", r -> addTopic(r, false));
        s.on("POST", a + "lesson_plan/topic/patch", r -> addTopic(r, true));
        s.on("GET", ApiServer.API + "material_group", this::materialGroups);
        s.on("GET", ApiServer.API + "attendance_summary", this::myAttendance);
        s.on("GET", ApiServer.API + "student/grade_summary", this::myGrades);
    }

    // ---- schedules and attendance ----

    private JsonObject inCourse(String list, JsonObject course, long id, String what) {
        JsonObject o = state.byId(list, id);
        if (o == null || num(o, "course_id") != num(course, "id")) {
            throw new Reply.Fail(404, "No " + what + " " + id + " in " + str(course, "name"));
        }
        return o;
    }

    private static long number(Request r, String name) {
        try {
            return Long.parseLong(r.need(name));
        } catch (NumberFormatException e) {
            throw Reply.bad(name + " must be a number");
        }
    }

    /** A time with an offset ("2024-03-05T9:30:00+05:30" or "...Z") as UTC. */
    private static Instant time(Request r, String name) {
        String v = r.need(name);
        try {
            return OffsetDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'H:mm:ssXXX")).toInstant();
        } catch (DateTimeParseException e) {
            throw Reply.bad(name + " is not a date and time: " + v);
        }
    }

    private JsonObject topicJson(long topicId) {
        JsonObject t = topicId == 0 ? null : state.byId("lesson_topics", topicId);
        if (t == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", num(t, "id"));
        o.addProperty("name", str(t, "name"));
        return o;
    }

    /** One schedule as models.Schedule reads it. */
    private JsonObject scheduleJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(s, "id"));
        o.addProperty("start", str(s, "start"));
        o.addProperty("end", str(s, "end"));
        o.addProperty("attendance_taken", array(s, "attendance").size() > 0);
        o.addProperty("units", num(s, "units"));
        JsonObject topic = topicJson(num(s, "topic_id"));
        o.add("course_topic", topic == null ? JsonNull.INSTANCE : topic);
        return o;
    }

    private static LocalDate day(Request r, String name) {
        try {
            return LocalDate.parse(r.param(name), DAY);
        } catch (DateTimeParseException e) {
            throw Reply.bad(name + " is not a day: " + r.param(name));
        }
    }

    /** attendance_taken=true keeps classes with attendance; start and end (days) keep [start, end). */
    Reply schedules(Request r) {
        JsonObject c = courses.course(r, r.var("id"));
        boolean taken = "true".equals(r.param("attendance_taken"));
        LocalDate from = r.param("start") == null ? null : day(r, "start");
        LocalDate to = r.param("end") == null ? null : day(r, "end");
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("class_schedules")) {
            JsonObject s = e.getAsJsonObject();
            if (num(s, "course_id") != num(c, "id")) continue;
            if (taken && array(s, "attendance").size() == 0) continue;
            LocalDate d = LocalDate.parse(str(s, "start"), UTC);
            if (from != null && d.isBefore(from)) continue;
            if (to != null && !d.isBefore(to)) continue;
            out.add(scheduleJson(s));
        }
        JsonObject o = new JsonObject();
        o.addProperty("restrictPostAttendance", flag(c, "restrict_post_attendance"));
        o.addProperty("restrictTime", num(c, "restrict_days"));
        o.add("schedule", out);
        return Reply.json(o);
    }

    Reply addSchedule(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        Instant start = time(r, "start"), end = time(r, "end");
        long units = number(r, "units");
        if (units < 1) throw Reply.bad("units must be at least 1");
        long topic = r.param("topic") == null ? 0 : number(r, "topic");
        if (topic != 0) inCourse("lesson_topics", c, topic, "topic");
        JsonObject s = new JsonObject();
        s.addProperty("id", state.nextId());
        s.addProperty("course_id", num(c, "id"));
        s.addProperty("start", UTC.format(start));
        s.addProperty("end", UTC.format(end));
        s.addProperty("units", units);
        s.addProperty("topic_id", topic);
        s.add("attendance", new JsonArray());
        state.list("class_schedules").add(s);
        JsonObject o = new JsonObject();
        o.addProperty("id", num(s, "id"));
        return Reply.json(o);
    }

    /** students is JSON text [{"student_id":5,"present":true},...]; each record is replaced. */
    Reply takeAttendance(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject s = inCourse("class_schedules", c, number(r, "class_schedule_id"), "class");
        JsonArray marks;
        try {
            marks = JsonParser.parseString(r.need("students")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw Reply.bad("students must be a JSON list");
        }
        JsonArray attendance = array(s, "attendance");
        for (JsonElement e : marks) {
            JsonObject m = e.getAsJsonObject();
            long id = num(m, "student_id");
            if (!holds(array(c, "students"), id)) throw Reply.bad("Student " + id + " is not in " + str(c, "name"));
            for (int i = attendance.size() - 1; i >= 0; i--) {
                if (num(attendance.get(i).getAsJsonObject(), "student_id") == id) attendance.remove(i);
            }
            JsonObject a = new JsonObject();
            a.addProperty("student_id", id);
            a.addProperty("present", flag(m, "present"));
            attendance.add(a);
        }
        return Reply.status("Attendance saved for " + marks.size() + " students");
    }

    Reply attendance(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject s;
        try {
            s = inCourse("class_schedules", c, Long.parseLong(r.var("schedule")), "class");
        } catch (NumberFormatException e) {
            throw new Reply.Fail(404, "No class " + r.var("schedule"));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : array(s, "attendance")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("student", CoursesApi.student(state.byId("users", num(a, "student_id"))));
            o.addProperty("present", flag(a, "present"));
            o.add("class_schedule", scheduleJson(s));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** The number of [present, total] classes of the student in the course (0 = all courses). */
    private int[] count(long student, long course) {
        int[] pt = new int[2];
        for (JsonElement e : state.list("class_schedules")) {
            JsonObject s = e.getAsJsonObject();
            if (course != 0 && num(s, "course_id") != course) continue;
            for (JsonElement a : array(s, "attendance")) {
                if (num(a.getAsJsonObject(), "student_id") != student) continue;
                pt[1]++;
                if (flag(a.getAsJsonObject(), "present")) pt[0]++;
            }
        }
        return pt;
    }

    Reply classAttendance(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject data = new JsonObject();
        for (JsonElement e : array(c, "students")) {
            int[] pt = count(e.getAsLong(), num(c, "id"));
            if (pt[1] == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("percentage", Math.round(100f * pt[0] / pt[1]));
            data.add(e.getAsString(), o);
        }
        JsonObject o = new JsonObject();
        o.add("student_data", data);
        return Reply.json(o);
    }

    /** "Mar 7th, 2024": AbsentDaysAdapter takes the month and the day before its suffix. */
    static String absentDay(LocalDate d) {
        int n = d.getDayOfMonth();
        String suffix = n >= 11 && n <= 13 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
        return DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH).format(d) + " " + n + suffix + ", " + d.getYear();
    }

    private JsonObject summary(long student, long course) {
        int present = 0, total = 0;
        StringBuilder absent = new StringBuilder();
        String last = null;
        for (JsonElement e : state.list("class_schedules")) {
            JsonObject s = e.getAsJsonObject();
            if (course != 0 && num(s, "course_id") != course) continue;
            for (JsonElement a : array(s, "attendance")) {
                if (num(a.getAsJsonObject(), "student_id") != student) continue;
                total++;
                if (last == null || str(s, "start").compareTo(last) > 0) last = str(s, "start");
                if (flag(a.getAsJsonObject(), "present")) {
                    present++;
                } else {
                    if (absent.length() > 0) absent.append("<br/>");
                    absent.append(absentDay(LocalDate.parse(str(s, "start"), UTC)));
                }
            }
        }
        if (total == 0) return null;
        JsonObject o = new JsonObject();
        o.addProperty("courseId", course);
        o.addProperty("present", present);
        o.addProperty("total", total);
        o.addProperty("absentOn", absent.toString());
        o.addProperty("lastModified", last);
        return o;
    }

    /** The signed-in student's attendance: one row per course, and courseId 0 for all of them. */
    Reply myAttendance(Request r) {
        JsonObject u = r.requireUser();
        JsonArray out = new JsonArray();
        JsonObject all = summary(num(u, "id"), 0);
        if (all != null) out.add(all);
        for (JsonElement e : state.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (!holds(array(c, "students"), num(u, "id"))) continue;
            JsonObject one = summary(num(u, "id"), num(c, "id"));
            if (one != null) out.add(one);
        }
        return Reply.json(out);
    }

    // ---- grades ----

    private static JsonObject grade(long id, long course, long item, String type, long parent, String name,
                                    double weight, double points, double max) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("course_id", course);
        o.addProperty("item_id", item);
        o.addProperty("parent_type", type);
        o.addProperty("parent_id", parent);
        o.addProperty("parent_name", name);
        o.addProperty("weight", String.valueOf(weight));
        o.addProperty("grade_points", String.valueOf(points));
        o.addProperty("max_grade_points", String.valueOf(max));
        o.addProperty("grade_percentage", String.valueOf(max == 0 ? 0 : Math.round(1000 * points / max) / 10.0));
        return o;
    }

    /** [points, max] of the student's graded items in the course. */
    private double[] points(long student, long course) {
        double[] pm = new double[2];
        for (JsonElement e : state.list("grade_items")) {
            JsonObject g = e.getAsJsonObject();
            JsonElement score = g.getAsJsonObject("scores").get(String.valueOf(student));
            if (num(g, "course_id") != course || score == null) continue;
            pm[0] += score.getAsDouble();
            pm[1] += g.get("max_points").getAsDouble();
        }
        return pm;
    }

    /**
     * The student's grades as models.StudentGrade reads them: an "item" row per graded item with
     * its detail row (item_id = the item), a "course" row per course and an overall row (course 0).
     */
    Reply myGrades(Request r) {
        JsonObject u = r.requireUser();
        long uid = num(u, "id");
        JsonArray out = new JsonArray();
        double points = 0, max = 0;
        for (JsonElement e : state.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            long cid = num(c, "id");
            if (!holds(array(c, "students"), uid)) continue;
            double[] pm = points(uid, cid);
            if (pm[1] == 0) continue;
            for (JsonElement i : state.list("grade_items")) {
                JsonObject g = i.getAsJsonObject();
                JsonElement score = g.getAsJsonObject("scores").get(String.valueOf(uid));
                if (num(g, "course_id") != cid || score == null) continue;
                long id = num(g, "id");
                double weight = g.get("weight").getAsDouble(), m = g.get("max_points").getAsDouble();
                out.add(grade(id, cid, id, "item", id, str(g, "name"), weight, score.getAsDouble(), m));
                out.add(grade(id, cid, id, str(g, "type"), id, str(g, "name"), weight, score.getAsDouble(), m));
            }
            out.add(grade(cid, cid, 0, "course", cid, str(c, "name"), 100, pm[0], pm[1]));
            points += pm[0];
            max += pm[1];
        }
        if (max > 0) out.add(grade(0, 0, 0, "institution", 0, "All courses", 100, points, max));
        return Reply.json(out);
    }

    Reply classGrades(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject grades = new JsonObject();
        for (JsonElement e : array(c, "students")) {
            double[] pm = points(e.getAsLong(), num(c, "id"));
            if (pm[1] == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("percentage", String.valueOf(Math.round(1000 * pm[0] / pm[1]) / 10.0));
            grades.add(e.getAsString(), o);
        }
        JsonObject o = new JsonObject();
        o.add("course_grades", grades);
        return Reply.json(o);
    }

    // ---- lesson plan ----

    private JsonObject moduleJson(JsonObject m, boolean withTopics) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("name", str(m, "name"));
        if (!withTopics) return o;
        o.addProperty("course_id", num(m, "course_id"));
        o.addProperty("description", str(m, "description"));
        JsonArray topics = new JsonArray();
        for (JsonElement e : state.list("lesson_topics")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "module_id") == num(m, "id")) topics.add(topicJson(num(t, "id")));
        }
        o.add("material_topic", topics);
        return o;
    }

    private JsonArray modulesOf(JsonObject c, boolean withTopics) {
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("lesson_modules")) {
            JsonObject m = e.getAsJsonObject();
            if (num(m, "course_id") == num(c, "id")) out.add(moduleJson(m, withTopics));
        }
        return out;
    }

    Reply modules(Request r) {
        return Reply.json(modulesOf(courses.course(r, r.var("id")), true));
    }

    /** The course's modules with their topics, as ShowTopicsActivity and MaterialGroup read them. */
    Reply materialGroups(Request r) {
        return Reply.json(modulesOf(courses.course(r, r.need("course_id")), true));
    }

    Reply topics(Request r) {
        JsonObject c = courses.course(r, r.var("id"));
        JsonArray out = new JsonArray();
        for (JsonElement e : state.list("lesson_topics")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "course_id") != num(c, "id")) continue;
            JsonObject o = topicJson(num(t, "id"));
            o.add("course_module", moduleJson(state.byId("lesson_modules", num(t, "module_id")), false));
            out.add(o);
        }
        return Reply.json(out);
    }

    Reply addModule(Request r) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject m = new JsonObject();
        m.addProperty("id", state.nextId());
        m.addProperty("course_id", num(c, "id"));
        m.addProperty("name", r.need("name"));
        m.addProperty("description", "");
        state.list("lesson_modules").add(m);
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        return Reply.json(o);
    }

    /** A new topic in course_module; on "patch" it is marked done on enddate (topic_id: an existing one). */
    Reply addTopic(Request r, boolean done) {
        JsonObject c = courses.taught(r, r.var("id"));
        JsonObject t;
        if (done && r.param("topic_id") != null) {
            t = inCourse("lesson_topics", c, number(r, "topic_id"), "topic");
        } else {
            JsonObject m = inCourse("lesson_modules", c, number(r, "course_module"), "module");
            t = new JsonObject();
            t.addProperty("id", state.nextId());
            t.addProperty("course_id", num(c, "id"));
            t.addProperty("module_id", num(m, "id"));
            t.addProperty("name", r.need("name"));
            state.list("lesson_topics").add(t);
        }
        if (done) t.addProperty("done_on", UTC.format(time(r, "enddate")));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(t, "id"));
        return Reply.json(o);
    }
}
