/*
 * Robolectric tests that drive Home's Feed tab, its action sheet, the calendar and the course and
 * compose screens against an API stub server that a fresh setup starts for each test and that is
 * stopped afterwards. Helpers sign in, open Home, and flatten each visible row into one text
 * string that the tests can find rows by and assert on. When a click starts another screen,
 * Robolectric only records the intent, so each test builds that activity itself from the recorded
 * intent and keeps going there. Items seeded into the server's state before home() is called are
 * part of the first feed load. home() also stores its controller in the static `shown`, which
 * later tests pause and resume to reload the feed.
 */
package org.weltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.provider.Settings;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.weltebex.adapter.FeedAdapter;
import org.weltebex.models.CalendarItem;
import org.weltebex.weltebex.CreateCourseActivity;
import org.weltebex.weltebex.CreateGroupActivity;
import org.weltebex.weltebex.JoinCourseAfterLoginActivity;
import org.weltebex.weltebex.ShowTopicsActivity;
import org.weltebex.weltebex.TakeAttendanceActivity;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.State;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.weltebex.AddMaterialActivity;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.PostActivity;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.MaterialsApi;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/** The feed's jobs through HomeActivity's Feed tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class FeedJobsTest {

    /**
     * Holds this test's stub server, whose `state` lists (feed items, comments, polls, notice
     * feedback, files) the tests both seed and inspect.
     */
    private ApiServer server;

    /**
     * A new server for every test, so posts, comments and answers written by one test never reach
     * the next.
     */
    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    /**
     * Stops the server started for this test.
     */
    @After
    public void stop() {
        server.stop();
    }

    /** The last Home that home() opened. */
    static ActivityController<HomeActivity> shown;

    /** Signs in as a user whose feed was never fetched (UserInfo keeps that time across a reset). */
    static void signIn(String email, String password) throws Exception {
        AppHost.signIn(email, password);
        // Clearing the stored feed time after sign-in matters because UserInfo survives between
        // tests; otherwise a later test would start from an earlier test's fetch time.
        UserInfo.getInstance(RuntimeEnvironment.getApplication()).setFeedLastUpdated(null);
    }

    /** Signs in, opens Home on the Feed tab and runs the updaters it starts. */
    static HomeActivity home(String email, String password) throws Exception {
        signIn(email, password);
        // setup() takes Home through create, start and resume; keeping the controller in `shown`
        // lets tests call pause().resume() later to make Home reload.
        shown = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = shown.get();
        // The feed updaters started by Home are services that Robolectric does not run by itself,
        // so they are run here by hand.
        AppHost.runStartedServices();
        RecyclerView list = home.findViewById(R.id.list_feed);
        // Requires more than three items and a bound child view for every item; rows() reads child
        // views only, and the tall w400dp-h4000dp screen gives room for every row to be laid out.
        AppHost.await(() -> list.getAdapter().getItemCount() > 3 && list.getChildCount() == list.getAdapter().getItemCount());
        return home;
    }

    /** Each row's texts, top to bottom, joined with " | ". */
    static List<String> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.list_feed);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i)));
        }
        return out;
    }

    /**
     * Flattens a view into its visible text: hidden views and Icon views yield "", a TextView
     * yields its text, and a ViewGroup joins its children's non-empty results with " | " in child
     * order. For example, a group holding TextViews "A", a hidden "B" and a nested group with "C"
     * and "D" yields "A | C | D".
     */
    static String texts(View v) {
        // The visibility test comes first, so a hidden TextView or a hidden whole group adds
        // nothing, and icon glyphs never mix into the text.
        if (v.getVisibility() != View.VISIBLE || v instanceof Icon) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // Empty results are skipped before the separator is added, so hidden or non-text
                // children never leave a doubled " | ".
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        }
        return b.toString();
    }

    /** The row whose texts contain text. */
    static View row(HomeActivity home, String text) {
        RecyclerView list = home.findViewById(R.id.list_feed);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by substring and returns the first matching row from the top, so a short
            // prefix of a title is enough to pick the row.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The failure message includes every row's text, which shows what the list actually held
        // when no row matched.
        throw new AssertionError("no row with " + text + " in " + rows(home));
    }

    /**
     * Substring search over rows(), for waits and for checks that a row has appeared or gone away.
     */
    static boolean hasRow(HomeActivity home, String text) {
        for (String r : rows(home)) if (r.contains(text)) return true;
        return false;
    }

    /**
     * Looks a feed item up in the server state by its exact stored title. It returns null when
     * none matches, and the delete test relies on that.
     */
    static JsonObject item(ApiServer server, String title) {
        for (JsonElement e : server.state.list("feed_items")) {
            if (title.equals(State.str(e.getAsJsonObject(), "title"))) return e.getAsJsonObject();
        }
        return null;
    }

    static void confirm() {
        // Presses the positive button of the most recent alert dialog. The delete tests use it to
        // accept their confirmation prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void coreFeedShowsEntriesNewestFirstAndPullsNewOnes() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        // Expected top-to-bottom order of the student's seeded feed: the notice, the poll, the
        // admin message, a quiz result, an attendance mark, material, a calendar item, an
        // assignment, and a post with a comment.
        List<String> rows = rows(home);
        assertTrue(rows.get(0).startsWith("How do you like the new feed?"));
        assertTrue(rows.get(1).contains("Which topic should we revise before the mid-term?"));
        assertTrue(rows.get(2).startsWith("Message from Greenfield College"));
        assertTrue(rows.get(3).contains("Quiz 1: Vectors | 8/10 | 80%"));
        assertTrue(rows.get(4).contains("Marked Absent"));
        assertTrue(rows.get(5).startsWith("New Material Added | Mechanics"));
        assertTrue(rows.get(6).contains("Mid-term exam"));
        assertTrue(rows.get(7).startsWith("New Assignment Added | Mechanics"));
        assertTrue(rows.get(8).contains("Sam Rao | commented on this post"));

        // The new post gets the present time, which makes it newer than every seeded item, so
        // after the refresh it is expected in row 0.
        JsonObject post = new JsonObject();
        post.addProperty("id", "990");
        post.addProperty("type", "post");
        post.addProperty("course_id", 201);
        post.addProperty("author_id", 101);
        post.addProperty("title", "Lab reports are due Friday.");
        post.addProperty("time", WeltebexUtils.getPresentDateRFC3339());
        server.state.list("feed_items").add(post);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_layout);
        // Reading the private listener by reflection and calling onRefresh() copies a pull
        // gesture; setRefreshing(true) alone does not notify the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh starts the updater services again, and they need another manual run before
        // the new row can appear.
        AppHost.runStartedServices();
        AppHost.await(() -> hasRow(home, "Lab reports are due Friday."));
        assertTrue(rows(home).get(0).contains("Lab reports are due Friday."));
    }

    @Test
    public void aPostWithoutAnAuthorStillShowsAsARow() throws Exception {
        // The seeded post has no author_id property at all, and the test expects it to be listed
        // anyway.
        JsonObject post = new JsonObject();
        post.addProperty("id", "991");
        post.addProperty("type", "post");
        post.addProperty("course_id", 201);
        post.addProperty("title", "The lab is closed today.");
        post.addProperty("time", WeltebexUtils.getPresentDateRFC3339());
        server.state.list("feed_items").add(post);
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        assertTrue(hasRow(home, "The lab is closed today."));
    }

    @Test
    public void feedItemOpensCourseworkDetail() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        // The click goes to the row's preview area, not to the row itself, because that area is
        // what opens the coursework detail screen.
        row(home, "Problem set 1: Kinematics").findViewById(R.id.feed_preview).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseworkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("assignment", detail.getStringExtra("type"));
        assertEquals("301", detail.getStringExtra("id"));
        // From the feed, the detail screen's course id travels as an int under "courseId"; the
        // calendar test later reads it under "course_id".
        assertEquals(201, detail.getIntExtra("courseId", 0));
        assertEquals("Problem set 1: Kinematics", detail.getStringExtra("title"));
    }

    @Test
    public void teacherPostsToCourseFromTheFeed() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        row(home, "Post a message to your course").performClick();
        // The compose screen is started for a result; it is read back here as a recorded intent,
        // not as a running activity.
        ShadowActivity.IntentForResult compose = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), compose.intent.getComponent().getClassName());

        PostActivity post = Robolectric.buildActivity(PostActivity.class, compose.intent).setup().get();
        Spinner courses = post.findViewById(R.id.course_selector);
        assertEquals(View.VISIBLE, courses.getVisibility());
        // Selects the second entry without animation; the stored course_id of 201 asserted below
        // is the effect of that choice.
        courses.setSelection(1, false);
        // Lets the main looper run what the selection queued before the message is typed and sent.
        AppHost.idle();
        ((EditText) post.findViewById(R.id.post_message)).setText("Lab moved to room 12.");
        post.findViewById(R.id.post_button).performClick();
        AppHost.await(post::isFinishing);
        assertEquals("Your message has been posted.", ShadowToast.getTextOfLatestToast());

        JsonObject stored = item(server, "Lab moved to room 12.");
        // The stored post carries the picked course and the signed-in teacher's user id as author.
        assertEquals(201, State.num(stored, "course_id"));
        assertEquals(101, State.num(stored, "author_id"));
        // Pausing and resuming Home is what brings the newly stored post into its list.
        shown.pause().resume();
        AppHost.await(() -> hasRow(home, "Lab moved to room 12."));
        // Index 1 rather than 0: the test expects one row to stay above the new post even though
        // it is the newest item.
        assertTrue(rows(home).get(1).startsWith("Mechanics | Tara Mehta | just now | Lab moved to room 12."));
    }

    @Test
    public void authorDeletesOwnPost() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        // Only the author's own post row holds a post_delete view; the admin test below shows that
        // such a view can be absent.
        View post = row(home, "Welcome to Mechanics!");
        post.findViewById(R.id.post_delete).performClick();
        confirm();
        AppHost.await(() -> "Post Deleted Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.await(() -> !hasRow(home, "Welcome to Mechanics!"));
        // The row matched on a prefix, but the stored title is the full sentence, so item() gets
        // the whole title.
        assertNull(item(server, "Welcome to Mechanics! Bring your lab notebooks on Monday."));
    }

    @Test
    public void commentIsAddedAndOwnCommentDeleted() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        View post = row(home, "Welcome to Mechanics!");
        ((EditText) post.findViewById(R.id.comment_input)).setText("Is the lab open on Sunday?");
        post.findViewById(R.id.comment_post_button).performClick();
        // The row text shows the commenter's name and comment without a " | " between them.
        AppHost.await(() -> hasRow(home, "Sam Rao Is the lab open on Sunday?"));
        // Written as size minus one: the seed already has one comment, so this checks that exactly
        // one was added (two in total).
        assertEquals(1, server.state.list("feed_comments").size() - 1);
        // After the comment, the commented post is expected in the top row, ahead of the notice
        // that headed the list at first.
        assertTrue(rows(home).get(0).contains("Sam Rao Is the lab open on Sunday?"));

        View comments = row(home, "Is the lab open on Sunday?").findViewById(R.id.comment_list);
        // Child 1 of the comment list is the new comment, placed after the seeded one; only the
        // viewer's own comment should show a delete button.
        View mine = ((ViewGroup) comments).getChildAt(1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.comment_delete).getVisibility());
        mine.findViewById(R.id.comment_delete).performClick();
        confirm();
        AppHost.await(() -> "Comment Deleted!".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.await(() -> !hasRow(home, "Sam Rao Is the lab open on Sunday?"));
        // After the delete, the count is back to the single seeded comment.
        assertEquals(1, server.state.list("feed_comments").size());
    }

    /** The child of group whose texts contain text. */
    static View child(View group, String text) {
        // Like row(), but it searches only the direct children of one group and throws with that
        // group's flattened text.
        ViewGroup g = (ViewGroup) group;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (texts(g.getChildAt(i)).contains(text)) return g.getChildAt(i);
        }
        throw new AssertionError("no " + text + " in " + texts(group));
    }

    @Test
    public void studentAnswersPollAndSeesResults() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        // The choices can show up after the row itself, so the test waits for a choice's text
        // before looking it up.
        AppHost.await(() -> texts(row(home, "Which topic")).contains("Projectile motion"));
        View poll = row(home, "Which topic should we revise");
        View choice = child(poll.findViewById(R.id.answer_choices), "Projectile motion");
        // Tapping the choice's radio button submits the answer; no separate submit button is
        // pressed.
        choice.findViewById(R.id.poll_radio).performClick();
        AppHost.await(() -> "Your response has been submitted.".equals(ShadowToast.getTextOfLatestToast()));
        // With this student's answer the only answer, the chosen option shows 100% and every other
        // option 0%.
        AppHost.await(() -> texts(row(home, "Which topic")).contains("Projectile motion | 100%"));
        assertTrue(texts(row(home, "Which topic")).contains("Vectors | 0%"));
        // The poll's answers map is keyed by the student's user id as a string, with the chosen
        // option's id as its value.
        assertEquals("c2", State.str(server.state.byId("polls", 501).getAsJsonObject("answers"), "102"));
    }

    @Test
    public void noticeFeedbackIsSentAndNoticeClosed() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        View notice = row(home, "How do you like the new feed?");
        ((ViewGroup) notice.findViewById(R.id.weltebex_message_options)).getChildAt(0).performClick();
        Button action = notice.findViewById(R.id.weltebex_message_action_button);
        assertEquals("Send feedback", action.getText().toString());
        action.performClick();
        // The action button changes twice: first a send button, then after the send an
        // acknowledgement, and pressing that again closes the notice.
        AppHost.await(() -> "Got it, Thanks".equals(action.getText().toString()));
        assertTrue(texts(notice).contains("Thanks for your feedback!"));
        JsonObject feedback = server.state.list("notice_feedback").get(0).getAsJsonObject();
        assertEquals(102, State.num(feedback, "user_id"));
        // The response is compared as exact JSON text, so option order, string "true"/"false"
        // values and the empty addl_text all have to match.
        assertEquals("[{\"name\":\"clear\",\"value\":\"true\"},{\"name\":\"other\",\"value\":\"false\",\"addl_text\":\"\"}]",
                feedback.get("response").toString());
        action.performClick();
        AppHost.await(() -> !hasRow(home, "How do you like the new feed?"));
        // With the notice closed, the top row starts with a course name.
        assertTrue(rows(home).get(0).startsWith("Mechanics"));
    }

    @Test
    public void noticeClosesWithXAndAdminNoticeIsReadOnly() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        // Closing with the X icon also writes a feedback record; its value entries are "false"
        // because no option was picked.
        row(home, "How do you like the new feed?").findViewById(R.id.icon_delete).performClick();
        AppHost.await(() -> !hasRow(home, "How do you like the new feed?"));
        AppHost.await(() -> server.state.list("notice_feedback").size() == 1);
        assertTrue(server.state.list("notice_feedback").get(0).toString().contains("\"value\":\"false\""));

        View admin = row(home, "Message from Greenfield College");
        assertTrue(texts(admin).contains("The library stays open until 10 pm during exam week."));
        // The admin message still shows its comment list, but its layout has no post_delete view,
        // so findViewById returns null.
        assertEquals(View.VISIBLE, admin.findViewById(R.id.comment_list).getVisibility());
        assertNull(admin.findViewById(R.id.post_delete));
    }

    @Test
    public void teacherSheetOpensEachScreen() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        // sheetEntry checks that each create entry passes the type the next screen needs: "course"
        // or "group".
        assertEquals(CreateCourseActivity.class, sheetEntry(home, R.id.create_course, "course"));
        assertEquals(CreateGroupActivity.class, sheetEntry(home, R.id.create_group, "group"));

        // The sheet is opened again for each block, because a previous tap has already closed or
        // used it.
        Dialog sheet = openSheet(home);
        sheet.findViewById(R.id.post_to_course).performClick();
        // This entry first shows the teacher's course list inside the sheet, and picking a course
        // then starts the topics screen.
        child(sheet.findViewById(R.id.my_course_list), "Mechanics").performClick();
        Intent topics = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowTopicsActivity.class.getName(), topics.getComponent().getClassName());
        assertEquals("201", topics.getStringExtra("courseId"));
        // getBooleanExtra is given false as the default here and true for the material case below,
        // so each assertion holds only when the flag was really put into the intent.
        assertTrue(topics.getBooleanExtra("IsFromPostToCourse", false));

        sheet = openSheet(home);
        sheet.findViewById(R.id.take_attendance).performClick();
        View attendance = sheet.findViewById(R.id.attendace_course_list);
        // The whole attendance list flattens to a single course name, so the group that shows up
        // in the material list is not offered here.
        assertEquals("Mechanics", texts(attendance));
        child(attendance, "Mechanics").performClick();
        Intent take = shadowOf(home).getNextStartedActivity();
        assertEquals(TakeAttendanceActivity.class.getName(), take.getComponent().getClassName());
        assertEquals("201", take.getStringExtra("courseId"));
        assertEquals("Mechanics", take.getStringExtra("CourseName"));

        sheet = openSheet(home);
        sheet.findViewById(R.id.add_material).performClick();
        child(sheet.findViewById(R.id.material_course_list), "Physics Study Group").performClick();
        Intent material = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowTopicsActivity.class.getName(), material.getComponent().getClassName());
        // The study group has id 202, unlike Mechanics' 201, which shows that the material list
        // passes the course that was tapped.
        assertEquals("202", material.getStringExtra("courseId"));
        assertFalse(material.getBooleanExtra("IsFromPostToCourse", true));
    }

    @Test
    public void studentSheetOpensJoinScreens() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        assertEquals(JoinCourseAfterLoginActivity.class, sheetEntry(home, R.id.join_course, "course"));
        assertEquals(JoinCourseAfterLoginActivity.class, sheetEntry(home, R.id.join_group, "group"));
    }

    static Dialog openSheet(HomeActivity home) throws Exception {
        // Keeps the dialog that was latest before the tap, so the wait only ends on a dialog shown
        // after it.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.fab).performClick();
        // A ProgressDialog shown while the sheet loads also becomes the latest dialog, so it is
        // ruled out explicitly.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the sheet's entry and returns the screen it opened, checking its course_type. */
    static Class<?> sheetEntry(HomeActivity home, int entry, String courseType) throws Exception {
        // Each call opens a fresh sheet, taps one entry and expects the sheet to be dismissed by
        // that tap.
        Dialog sheet = openSheet(home);
        sheet.findViewById(entry).performClick();
        assertFalse(sheet.isShowing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(courseType, next.getStringExtra("course_type"));
        // The started class is resolved from its name, so callers can compare it with a Class
        // object such as JoinCourseAfterLoginActivity.class.
        return Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void calendarListsWhatIsDueAndOpensIt() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(1).performClick();
        AppHost.idle();
        ViewPager pager = home.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        AppHost.idle();
        // The calendar's data comes from started services, which need a manual run like the
        // feed's.
        AppHost.runStartedServices();
        ListView list = home.findViewById(R.id.calendar_list);
        // Three entries are awaited, listed in due order: an assignment, a holiday and an exam.
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Problem set 1: Kinematics", ((CalendarItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Founders' Day", ((CalendarItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals("Mid-term exam", ((CalendarItem) list.getAdapter().getItem(2)).getTitle());
        // The adapter builds a fresh view for position 0, which lets the test read and click the
        // row without depending on the list's layout.
        View first = list.getAdapter().getView(0, null, list);
        // The regex allows either 3 or 4 days remaining for the assignment.
        assertTrue(texts(first).matches(".*Problem set 1: Kinematics \\| Mechanics \\| [34] days"));
        list.performItemClick(first, 0, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseworkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("assignment", detail.getStringExtra("type"));
        assertEquals("301", detail.getStringExtra("id"));
        assertEquals(201, detail.getIntExtra("course_id", 0));
    }

    /** The course screen the course name on a core feed row opens, on its LATEST tab. */
    static CourseActivity courseFromFeed(HomeActivity home) throws Exception {
        // Tapping the course name inside a core row opens that course, not the item itself.
        row(home, "Lecture notes: Newton's laws").findViewById(R.id.course_name).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(201, open.getIntExtra("course_id", 0));
        assertEquals("Mechanics", open.getStringExtra("course_name"));
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, open).setup().get();
        RecyclerView list = course.findViewById(R.id.list_feed);
        // Same rule as in home(): more than three rows, with a child view bound for every item
        // before rows are read.
        AppHost.await(() -> list.getChildCount() > 3 && list.getChildCount() == list.getAdapter().getItemCount());
        return course;
    }

    /**
     * The same flattening as rows(HomeActivity), for any list such as the course screen's feed.
     */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
        return out;
    }

    @Test
    public void courseFeedShowsThatCoursesEntries() throws Exception {
        CourseActivity course = courseFromFeed(home("student@weltebex.test", "Study#2024"));
        List<String> rows = rows((RecyclerView) course.findViewById(R.id.list_feed));
        // On the course screen, row 0 is exactly the private-message prompt with no other text.
        assertEquals("Send a private message to your professor", rows.get(0));
        assertTrue(rows.get(1).contains("Which topic should we revise before the mid-term?"));
        assertEquals(8, rows.size());
        for (String r : rows) {
            // College-wide items, the admin message and the notice, are not part of the course's
            // feed.
            assertFalse(r.contains("Greenfield College") || r.contains("How do you like the new feed?"));
        }
        assertTrue(rows.get(6).startsWith("New Assignment Added | Mechanics"));
    }

    @Test
    public void studentMessagesProfessorFromCourseFeed() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        CourseActivity course = courseFromFeed(home);
        RecyclerView list = course.findViewById(R.id.list_feed);
        // Tapping the prompt row starts the compose screen with FeedAdapter's request code.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(course).getNextStartedActivityForResult();
        assertEquals(FeedAdapter.POST_TO_COURSE_REQUEST_CODE, compose.requestCode);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, compose.intent).setup().get();
        // In this mode the compose screen addresses a person: a "To: " label and the professor's
        // name where the course name would be.
        assertEquals("To: ", ((TextView) post.findViewById(R.id.post_to)).getText().toString());
        assertEquals("Tara Mehta", ((TextView) post.findViewById(R.id.course_name)).getText().toString());
        Button send = post.findViewById(R.id.post_button);
        ((EditText) post.findViewById(R.id.post_message)).setText("May I submit the lab report late?");
        assertEquals("Send", send.getText().toString());
        send.performClick();
        AppHost.await(post::isFinishing);
        // Passing RESULT_OK back by hand copies the compose screen's result; the course screen
        // then finishes itself.
        shadowOf(course).receiveResult(compose.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(course.isFinishing());

        JsonObject stored = item(server, "May I submit the lab report late?");
        assertEquals(102, State.num(stored, "author_id"));
        // The message is stored as private, with the student's user id as author.
        assertTrue(State.flag(stored, "private"));
        // Signing in as the teacher through home() replaces `shown` and loads the teacher's own
        // feed.
        HomeActivity teacher = home("teacher@weltebex.test", "Teach#2024");
        // The teacher's row shows the professor's name, a right-pointing triangle and the
        // student's name, in that order.
        assertTrue(texts(row(teacher, "May I submit")).contains("Tara Mehta | \u25b6 | Sam Rao"));
    }

    /** The teacher's compose screen from the feed's post row, with Mechanics picked. */
    static PostActivity compose(HomeActivity home) throws Exception {
        // The post row may not be ready right after home() returns, so the test waits for it
        // before tapping.
        AppHost.await(() -> hasRow(home, "Post a message to your course"));
        row(home, "Post a message to your course").performClick();
        PostActivity post = Robolectric.buildActivity(PostActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ((Spinner) post.findViewById(R.id.course_selector)).setSelection(1, false);
        AppHost.idle();
        return post;
    }

    /** The attach screen the compose screen's menu opens. */
    static AddMaterialActivity attach(PostActivity post) {
        // The attach action lives in the compose screen's options menu, so it is clicked through
        // the shadow.
        shadowOf(post).clickMenuItem(R.id.action_attach);
        Intent attach = shadowOf(post).getNextStartedActivityForResult().intent;
        // The compose screen passes the selected course's id as a string under "courseId".
        assertEquals("201", attach.getStringExtra("courseId"));
        return Robolectric.buildActivity(AddMaterialActivity.class, attach).setup().get();
    }

    /** Taps the attach screen's post button and hands its result back to the compose screen. */
    static void attached(PostActivity post, AddMaterialActivity add) {
        add.findViewById(R.id.post_button).performClick();
        assertTrue(add.isFinishing());
        // Robolectric pairs a result with the intent that was started for it; that is the intent
        // the attach screen was built from, so add.getIntent() is used here.
        shadowOf(post).receiveResult(add.getIntent(), android.app.Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    @Test
    public void teacherAttachesALinkToAPost() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        PostActivity post = compose(home);

        AddMaterialActivity add = attach(post);
        // Chooses the link kind of material, whose title and address fields are filled next.
        add.findViewById(R.id.item_url).performClick();
        ((EditText) add.findViewById(R.id.title_ET)).setText("Newton's cradle video");
        ((EditText) add.findViewById(R.id.url_ET)).setText("https://example.org/cradle");
        attached(post, add);
        // A returned link shows the hyperlink area on the compose screen; the file test checks the
        // attachment area instead.
        assertEquals(View.VISIBLE, post.findViewById(R.id.hyperlink_layout).getVisibility());

        ((EditText) post.findViewById(R.id.post_message)).setText("Watch this before the lab.");
        post.findViewById(R.id.post_button).performClick();
        AppHost.await(post::isFinishing);
        // After posting with an attachment, the compose screen starts Home.
        assertEquals(HomeActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        // The attachment is stored as the first element of the post's "material" array, and a link
        // keeps its address in "body".
        JsonObject link = item(server, "Watch this before the lab.").getAsJsonArray("material").get(0).getAsJsonObject();
        assertEquals("Newton's cradle video", State.str(link, "title"));
        assertEquals("https://example.org/cradle", State.str(link, "body"));
        shown.pause().resume();
        AppHost.await(() -> hasRow(home, "Watch this before the lab."));
        // The reloaded row lists the attachment in its related-material area by title.
        assertTrue(texts(row(home, "Watch this before the lab.").findViewById(R.id.related_material_list))
                .contains("Newton's cradle video"));
    }

    @Test
    public void teacherAttachesAFileToAPost() throws Exception {
        // A device has an id; the upload sends it as one of its parts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "b5-device");
        // Home is opened after the device id has been set.
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        PostActivity post = compose(home);
        // The permission is granted before the pick, because the upload path reads external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] bytes = "%PDF-1.4 lab safety rules".getBytes("UTF-8");
        // PickedFiles.pick returns a content Uri whose content is these bytes, named as a PDF.
        Uri picked = PickedFiles.pick("Lab safety.pdf", bytes);
        AddMaterialActivity add = attach(post);
        add.findViewById(R.id.item_upload_doc).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        // The chooser result is delivered by hand with the picked Uri as its data, as a file
        // picker would return it.
        shadowOf(add).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        attached(post, add);
        assertEquals(View.VISIBLE, post.findViewById(R.id.attachment_layout).getVisibility());

        ((EditText) post.findViewById(R.id.post_message)).setText("Read this before Monday.");
        post.findViewById(R.id.post_button).performClick();
        AppHost.await(post::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        JsonObject file = item(server, "Read this before Monday.").getAsJsonArray("material").get(0).getAsJsonObject();
        assertEquals("Lab safety.pdf", State.str(file, "title"));
        // For a file, "body" holds the MIME type, not a link address.
        assertEquals("application/pdf", State.str(file, "body"));
        // The uploaded bytes are read back from server state under the key built from the
        // material's id, and must equal the picked bytes exactly.
        assertArrayEquals(bytes, server.state.file(MaterialsApi.fileKey(State.str(file, "id"))));
    }

    @Test
    public void aCancelledFileChoiceIsNotPostedAndTheAttachScreenStaysOpen() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AddMaterialActivity add = attach(compose(home));
        add.findViewById(R.id.item_upload_doc).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        // A cancelled chooser returns no data intent at all.
        shadowOf(add).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        add.findViewById(R.id.post_button).performClick();
        assertEquals("Please select a material to post.", ShadowToast.getTextOfLatestToast());
        // With nothing chosen, posting shows the prompt toast and the attach screen stays open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void teacherPostsFromTheSheetThroughTopics() throws Exception {
        HomeActivity home = home("teacher@weltebex.test", "Teach#2024");
        Dialog sheet = openSheet(home);
        sheet.findViewById(R.id.post_to_course).performClick();
        child(sheet.findViewById(R.id.my_course_list), "Mechanics").performClick();
        ShowTopicsActivity topics = Robolectric.buildActivity(ShowTopicsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // On the topics screen, continue starts the compose screen directly, not for a result.
        topics.findViewById(R.id.continue_btn).performClick();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, shadowOf(topics).getNextStartedActivity()).setup().get();
        assertEquals("Mechanics", ((TextView) post.findViewById(R.id.course_name)).getText().toString());
        // Coming from topics, the course is fixed: its name is shown and the course selector is
        // GONE.
        assertEquals(View.GONE, post.findViewById(R.id.course_selector).getVisibility());
        ((EditText) post.findViewById(R.id.post_message)).setText("The quiz moves to Thursday.");
        post.findViewById(R.id.post_button).performClick();
        AppHost.await(post::isFinishing);
        assertEquals(201, State.num(item(server, "The quiz moves to Thursday."), "course_id"));
        // Reload Home as in the other compose tests; the awaited row confirms the post reached the
        // feed.
        shown.pause().resume();
        AppHost.await(() -> hasRow(home, "The quiz moves to Thursday."));
    }
}
