/*
 * Stand-in for the app's web API, which can't be had: the activity feed (posts, coursework,
 * materials, grades, attendance, notices), posting and deleting posts, comments, notice feedback,
 * polls (on the library endpoint) and the calendar. Its starting data is stubs/data/feed.json
 * ("feed_items", "feed_comments", "polls", "calendar_events"), whose relative times (days_ago,
 * hours_ago, due_in_days, in_days) are fixed against the time the server starts. Feed entries
 * are built from the stored items on each call, in the shape Feed.parseFromJson reads.
 */
package org.weltebex.stubs.server;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.weltebex.stubs.server.State.num;
import static org.weltebex.stubs.server.State.str;

public final class FeedApi {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final State state;

    public FeedApi(State state, Path dataFile) throws IOException {
        this.state = state;
        JsonObject data = State.readJson(dataFile);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getValue().isJsonArray() || state.root.has(e.getKey())) continue;
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                if (o.has("days_ago")) o.addProperty("time", time(now - o.remove("days_ago").getAsLong() * DAY));
                if (o.has("hours_ago")) o.addProperty("time", time(now - o.remove("hours_ago").getAsLong() * DAY / 24));
                if (o.has("due_in_days")) o.addProperty("start", day(now + o.remove("due_in_days").getAsLong() * DAY));
                if (o.has("in_days")) o.addProperty("start", day(now + o.remove("in_days").getAsLong() * DAY));
            }
            state.root.add(e.getKey(), e.getValue());
        }
    }

    public void register(ApiServer s) {
        String a = ApiServer.API, l = ApiServer.LIBRARY;
        s.on("GET", a + "activity", this::activity);
        s.on("POST", a + "course/{id}/post", this::post);
        s.on("DELETE", a + "course/post/{id}", this::deletePost);
        s.on("POST", a + "comment", this::comment);
        s.on("DELETE", a + "comment", this::deleteComment);
        s.on("POST", a + "notice/feedback", this::noticeFeedback);
        s.on("GET", a + "calendar", this::calendar);
        s.on("GET", l + "content/poll/{id}", this::poll);
        s.on("GET", l + "content/poll/{id}/player", this::pollPlayer);
        s.on("GET", l + "content/poll/{id}/report", r -> results(pollOf(r)));
        s.on("POST", l + "content/poll/{id}/submit", this::pollSubmit);
    }

    // ---- times: one fixed-width UTC form, which sorts as text ----

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** That day at 09:00 UTC. */
    static String day(long millis) {
        return time(millis - millis % DAY + 9 * 60 * 60 * 1000);
    }

    // ---- who sees what ----

    private boolean visible(JsonObject item, JsonObject user) {
        long uid = num(user, "id");
        String type = str(item, "type");
        if ("weltebex_notice".equals(type)) return true;
        if ("admin_notice".equals(type)) return num(item, "institution_id") == num(user, "institution_id");
        JsonObject course = state.byId("courses", num(item, "course_id"));
        if (course == null || !CoursesApi.member(course, user)) return false;
        if (item.has("user_id") && num(item, "user_id") != uid) return false;
        return !State.flag(item, "private") || num(item, "author_id") == uid || num(course, "professor_id") == uid;
    }

    private JsonObject item(String type, String id) {
        for (JsonElement e : state.list("feed_items")) {
            JsonObject o = e.getAsJsonObject();
            if (type.equals(str(o, "type")) && id.equals(str(o, "id"))) return o;
        }
        return null;
    }

    /** A feed item, or coursework or a material kept by MaterialsApi (as the same type and id). */
    private JsonObject commentable(String type, String id) {
        JsonObject o = item(type, id);
        String list = "assignment".equals(type) ? "assignments" : "exam".equals(type) ? "exams"
                : "material".equals(type) ? "materials" : null;
        if (o != null || list == null || state.byField(list, "id", id) == null) return o;
        o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", id);
        o.addProperty("course_id", num(state.byField(list, "id", id), "course_id"));
        return o;
    }

    private List<JsonObject> commentsOf(JsonObject item) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.list("feed_comments")) {
            JsonObject c = e.getAsJsonObject();
            if (str(item, "type").equals(str(c, "parent_type")) && str(item, "id").equals(str(c, "parent_id"))) out.add(c);
        }
        out.sort((x, y) -> str(x, "time").compareTo(str(y, "time")));
        return out;
    }

    // ---- the feed entry as Feed.parseFromJson reads it ----

    private JsonObject entry(JsonObject item, Request r) {
        String type = str(item, "type");
        List<JsonObject> comments = commentsOf(item);
        String time = str(item, "time");
        String action = item.has("action") ? str(item, "action") : "add";
        if (!comments.isEmpty() && str(comments.get(comments.size() - 1), "time").compareTo(time) > 0) {
            time = str(comments.get(comments.size() - 1), "time");
            action = "comment";
        }
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("time", time);
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        content.addProperty("id", str(item, "id"));
        content.addProperty("title", str(item, "title"));
        for (String k : new String[]{"mtype", "href", "file_type", "score", "max_score", "start", "ptype",
                "allow_comments", "actionUri", "actionButtonText", "feedbackResponseText"}) {
            if (item.has(k)) content.add(k, item.get(k));
        }
        for (String k : new String[]{"messages", "options"}) {
            if (item.has(k)) content.add(k, item.get(k));
        }
        if ("grade".equals(type)) {
            content.addProperty("percentage", String.valueOf(
                    Math.round(100.0 * Double.parseDouble(str(item, "score")) / Double.parseDouble(str(item, "max_score")))));
        }
        if ("attendance".equals(type)) content.addProperty("date", str(item, "time"));
        o.add("content", content);
        JsonObject course = state.byId("courses", num(item, "course_id"));
        if (course != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id", String.valueOf(num(course, "id")));
            c.addProperty("name", str(course, "name"));
            o.add("course", c);
        }
        if ("admin_notice".equals(type)) {
            JsonObject inst = state.byId("institutions", num(item, "institution_id"));
            JsonObject a = new JsonObject();
            a.addProperty("id", "0");
            a.addProperty("img_url", r.baseUrl() + ApiServer.API + "resource/" + str(inst, "image_id"));
            a.addProperty("name", str(inst, "name"));
            a.addProperty("type", "institution");
            o.add("author", a);
        } else if (item.has("author_id")) {
            JsonObject a = state.author(num(item, "author_id"));
            if (State.flag(item, "private")) {
                a.addProperty("to_professor", State.fullName(state.byId("users", num(course, "professor_id"))));
            }
            o.add("author", a);
        }
        JsonObject cs = new JsonObject();
        for (JsonObject c : comments) {
            JsonObject j = new JsonObject();
            j.add("author", state.author(num(c, "author_id")));
            j.addProperty("body", str(c, "body"));
            j.addProperty("id", str(c, "id"));
            j.addProperty("course_id", num(c, "course_id"));
            j.addProperty("parent_type", str(c, "parent_type"));
            j.addProperty("parent_id", str(c, "parent_id"));
            cs.add(str(c, "time"), j);
        }
        o.add("comments", cs);
        JsonObject materials = new JsonObject();
        if (item.has("poll_id")) {
            JsonObject m = new JsonObject();
            m.addProperty("id", "poll-material-" + num(item, "poll_id"));
            m.addProperty("type", "Poll");
            m.addProperty("title", str(item, "title"));
            m.addProperty("course_id", num(item, "course_id"));
            m.addProperty("body", String.valueOf(num(item, "poll_id")));
            materials.add(str(m, "id"), m);
        }
        if (item.has("material")) {
            for (JsonElement e : item.getAsJsonArray("material")) materials.add(str(e.getAsJsonObject(), "id"), e);
        }
        o.add("material", materials);
        return o;
    }

    /** The newest entries the user may see, newest first; course_id 0 means all of them. */
    Reply activity(Request r) {
        JsonObject u = r.requireUser();
        long courseId = r.param("course_id") == null ? 0 : Long.parseLong(r.param("course_id"));
        int size = r.param("page_size") == null ? 100 : Integer.parseInt(r.param("page_size"));
        String since = r.param("end_time");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.list("feed_items")) {
            JsonObject item = e.getAsJsonObject();
            if (!visible(item, u) || (courseId > 0 && num(item, "course_id") != courseId)) continue;
            JsonObject entry = entry(item, r);
            if (since == null || str(entry, "time").compareTo(since) > 0) out.add(entry);
        }
        out.sort((x, y) -> str(y, "time").compareTo(str(x, "time")));
        JsonArray a = new JsonArray();
        for (JsonObject o : out.subList(0, Math.min(size, out.size()))) a.add(o);
        return Reply.json(a);
    }

    /** A teacher's post to the course, or a student's private message to its professor. */
    Reply post(Request r) {
        JsonObject u = r.requireUser();
        JsonObject course = state.byId("courses", Long.parseLong(r.var("id")));
        if (course == null || !CoursesApi.member(course, u)) throw new Reply.Fail(403, "You are not a member of this course");
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(state.nextId()));
        p.addProperty("type", "post");
        p.addProperty("course_id", num(course, "id"));
        p.addProperty("author_id", num(u, "id"));
        p.addProperty("title", r.need("body"));
        p.addProperty("time", time(System.currentTimeMillis()));
        p.addProperty("private", "student".equals(str(u, "user_type")));
        if (r.param("material") != null) {
            JsonArray attached = new JsonArray();
            collectMaterials(JsonParser.parseString(r.param("material")), attached);
            p.add("material", attached);
        }
        state.list("feed_items").add(p);
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        return Reply.json(o);
    }

    /** Each stored material whose id appears anywhere in the posted value, as Material reads it. */
    private void collectMaterials(JsonElement v, JsonArray out) {
        if (v.isJsonArray()) {
            for (JsonElement e : v.getAsJsonArray()) collectMaterials(e, out);
        } else if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) collectMaterials(e.getValue(), out);
        } else if (v.isJsonPrimitive()) {
            for (JsonElement e : state.list("materials")) {
                JsonObject m = e.getAsJsonObject();
                if (v.getAsString().equals(str(m, "id"))) {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", str(m, "id"));
                    c.addProperty("type", str(m, m.has("material_type") ? "material_type" : "type"));
                    c.addProperty("title", str(m, "title"));
                    c.addProperty("course_id", num(m, "course_id"));
                    c.addProperty("body", str(m, "body"));
                    out.add(c);
                }
            }
        }
    }

    /** Only the author may delete a post; its comments go with it. */
    Reply deletePost(Request r) {
        JsonObject u = r.requireUser();
        JsonObject p = item("post", r.var("id"));
        if (p == null) throw new Reply.Fail(404, "No such post");
        if (num(p, "author_id") != num(u, "id")) throw new Reply.Fail(403, "You can only delete your own posts");
        state.list("feed_items").remove(p);
        for (JsonObject c : commentsOf(p)) state.list("feed_comments").remove(c);
        return Reply.status("deleted");
    }

    Reply comment(Request r) {
        JsonObject u = r.requireUser();
        JsonObject item = commentable(r.need("parent_type"), r.need("parent_id"));
        if (item == null || !visible(item, u)) throw new Reply.Fail(404, "No such item");
        long now = System.currentTimeMillis();
        List<JsonObject> earlier = commentsOf(item);
        // comments are keyed by their time: one second apart at least
        String time = time(now);
        if (!earlier.isEmpty() && str(earlier.get(earlier.size() - 1), "time").compareTo(time) >= 0) {
            time = time(now + 1000 * earlier.size());
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(state.nextId()));
        c.addProperty("parent_type", str(item, "type"));
        c.addProperty("parent_id", str(item, "id"));
        c.addProperty("course_id", num(item, "course_id"));
        c.addProperty("author_id", num(u, "id"));
        c.addProperty("body", r.need("body"));
        c.addProperty("time", time);
        state.list("feed_comments").add(c);
        JsonObject o = new JsonObject();
        o.addProperty("id", str(c, "id"));
        return Reply.json(o);
    }

    /** Only the comment's author may delete it. */
    Reply deleteComment(Request r) {
        JsonObject u = r.requireUser();
        String id = r.need("id");
        for (JsonElement e : state.list("feed_comments")) {
            JsonObject c = e.getAsJsonObject();
            if (!id.equals(str(c, "id"))) continue;
            if (num(c, "author_id") != num(u, "id")) throw new Reply.Fail(403, "You can only delete your own comments");
            state.list("feed_comments").remove(c);
            return Reply.status("deleted");
        }
        throw new Reply.Fail(404, "No such comment");
    }

    /** The answers to a weltebex notice: response is a JSON array of {name, value, addl_text}. */
    Reply noticeFeedback(Request r) {
        JsonObject u = r.requireUser();
        JsonObject notice = item("weltebex_notice", r.need("weltebex_notice_id"));
        if (notice == null) throw new Reply.Fail(404, "No such notice");
        JsonObject f = new JsonObject();
        f.addProperty("notice_id", str(notice, "id"));
        f.addProperty("user_id", num(u, "id"));
        f.add("response", JsonParser.parseString(r.need("response")));
        state.list("notice_feedback").add(f);
        return Reply.status("Thanks for your feedback");
    }

    /** Coursework due in the user's courses and the institution's events, from client_time on. */
    Reply calendar(Request r) {
        JsonObject u = r.requireUser();
        String from = r.param("client_time");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.list("feed_items")) {
            JsonObject item = e.getAsJsonObject();
            String type = str(item, "type");
            if (!("assignment".equals(type) || "exam".equals(type)) || !item.has("start") || !visible(item, u)) continue;
            out.add(calendarItem(num(item, "course_id"), Long.parseLong(str(item, "id")), str(item, "title"),
                    str(item, "title"), type, str(item, "start")));
        }
        for (JsonElement e : state.list("calendar_events")) {
            JsonObject ev = e.getAsJsonObject();
            if (num(ev, "institution_id") != num(u, "institution_id")) continue;
            out.add(calendarItem(0, num(ev, "id"), str(ev, "title"), str(ev, "description"), "institution", str(ev, "start")));
        }
        out.removeIf(o -> from != null && str(o, "start").compareTo(from) < 0);
        out.sort((x, y) -> str(x, "start").compareTo(str(y, "start")));
        int size = r.param("page_size") == null ? 100 : Integer.parseInt(r.param("page_size"));
        JsonArray a = new JsonArray();
        for (JsonObject o : out.subList(0, Math.min(size, out.size()))) a.add(o);
        return Reply.json(a);
    }

    private static JsonObject calendarItem(long courseId, long parentId, String title, String description, String type,
                                           String start) {
        JsonObject o = new JsonObject();
        o.addProperty("course_id", courseId);
        o.addProperty("description", description);
        o.addProperty("parent_id", parentId);
        o.addProperty("title", title);
        o.addProperty("type", type);
        o.addProperty("start", start);
        o.addProperty("end", start);
        return o;
    }

    // ---- polls: a Question activity (the choices) inside a Poll activity ----

    private JsonObject pollOf(Request r) {
        JsonObject u = r.requireUser();
        JsonObject p = state.byId("polls", Long.parseLong(r.var("id")));
        JsonObject course = p == null ? null : state.byId("courses", num(p, "course_id"));
        if (course == null || !CoursesApi.member(course, u)) throw new Reply.Fail(404, "No such poll");
        return p;
    }

    private static JsonObject answers(JsonObject poll) {
        if (!poll.has("answers")) poll.add("answers", new JsonObject());
        return poll.getAsJsonObject("answers");
    }

    Reply poll(Request r) {
        JsonObject p = pollOf(r);
        long id = num(p, "id");
        String base = "content/poll/" + id;
        JsonObject o = new JsonObject();
        JsonObject enrollment = new JsonObject();
        enrollment.addProperty("ID", num(r.user(), "id"));
        o.add("enrollment", enrollment);
        JsonObject player = new JsonObject();
        JsonObject child = new JsonObject();
        child.addProperty("node_id", "q-node-" + id);
        child.addProperty("content_id", "question-" + id);
        player.add("child", child);
        JsonObject node = new JsonObject();
        JsonObject actions = new JsonObject();
        actions.addProperty("report", base + "/report");
        actions.addProperty("submit", base + "/submit");
        node.add("actions", actions);
        node.addProperty("node_id", "p-node-" + id);
        node.addProperty("content_id", "poll-" + id);
        node.addProperty("milestone_id", id);
        node.addProperty("json_url", base + "/player");
        JsonObject interactions = new JsonObject();
        if (answers(p).has(String.valueOf(num(r.user(), "id")))) interactions.addProperty("submit", true);
        node.add("user_interactions", interactions);
        player.add("node", node);
        o.add("player", player);
        return Reply.json(o);
    }

    Reply pollPlayer(Request r) {
        JsonObject p = pollOf(r);
        JsonObject children = new JsonObject();
        JsonObject items = new JsonObject();
        JsonArray question = new JsonArray();
        JsonObject q = new JsonObject();
        q.addProperty("id", "text-" + num(p, "id"));
        question.add(q);
        children.add(str(q, "id"), text(str(p, "question")));
        JsonArray choices = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("choices")) {
            JsonObject c = new JsonObject();
            c.addProperty("id", str(e.getAsJsonObject(), "id"));
            choices.add(c);
            children.add(str(c, "id"), text(str(e.getAsJsonObject(), "text")));
        }
        items.add("QuestionCopy", question);
        items.add("Choices", choices);
        JsonObject sequences = new JsonObject();
        sequences.add("items", items);
        sequences.add("children", children);
        JsonObject pollNode = new JsonObject();
        pollNode.add("sequences", sequences);
        JsonObject top = new JsonObject();
        top.add("poll-" + num(p, "id"), pollNode);
        JsonObject outer = new JsonObject();
        outer.add("children", top);
        JsonObject o = new JsonObject();
        o.add("sequences", outer);
        return Reply.json(o);
    }

    private static JsonObject text(String value) {
        JsonObject props = new JsonObject();
        props.addProperty("value", value);
        JsonObject o = new JsonObject();
        o.add("properties", props);
        return o;
    }

    /** {"results": {choice id: number of answers}} */
    private static Reply results(JsonObject poll) {
        JsonObject counts = new JsonObject();
        for (JsonElement e : poll.getAsJsonArray("choices")) counts.addProperty(str(e.getAsJsonObject(), "id"), 0);
        for (Map.Entry<String, JsonElement> a : answers(poll).entrySet()) {
            String choice = a.getValue().getAsString();
            counts.addProperty(choice, counts.get(choice).getAsInt() + 1);
        }
        JsonObject o = new JsonObject();
        o.add("results", counts);
        return Reply.json(o);
    }

    /**
     * The Question submit records the student's one answer (a new one replaces it); the Poll
     * submit then answers the results. Each must name its own node and activity ids.
     */
    Reply pollSubmit(Request r) {
        JsonObject p = pollOf(r);
        JsonObject u = r.requireUser();
        long id = num(p, "id");
        JsonObject data = JsonParser.parseString(r.need("data")).getAsJsonObject();
        String activity = str(data, "activity");
        String uid = String.valueOf(num(u, "id"));
        if ("Question".equals(activity)) {
            if (!("q-node-" + id).equals(str(data, "nodeId")) || !("question-" + id).equals(str(data, "activityId"))) {
                throw Reply.bad("Unknown question");
            }
            if (!"student".equals(str(u, "user_type"))) throw new Reply.Fail(403, "Only students answer polls");
            JsonObject chosen = JsonParser.parseString(str(data, "payload")).getAsJsonObject().getAsJsonObject("answers");
            if (chosen == null || chosen.size() != 1) throw Reply.bad("Choose one answer");
            String choice = chosen.keySet().iterator().next();
            boolean known = false;
            for (JsonElement e : p.getAsJsonArray("choices")) known |= choice.equals(str(e.getAsJsonObject(), "id"));
            if (!known) throw Reply.bad("Unknown choice " + choice);
            answers(p).addProperty(uid, choice);
            return Reply.status("recorded");
        }
        if ("Poll".equals(activity)) {
            if (!("p-node-" + id).equals(str(data, "nodeId")) || !("poll-" + id).equals(str(data, "activityId"))) {
                throw Reply.bad("Unknown poll");
            }
            if (!answers(p).has(uid)) throw Reply.bad("Answer the question first");
            return results(p);
        }
        throw Reply.bad("Unknown activity " + activity);
    }
}
