/*
 * Checks three feed rules in Robolectric against a stub API server that is started fresh for each
 * test. A refresh must merge a changed entry into the list instead of adding it again. A poll
 * keeps one answer per student, and only students can choose. A post can be deleted only by its
 * author. Screens are signed in and read through helpers of FeedJobsTest, and each check waits on
 * the UI with AppHost.await before asserting against the rows or the server's state.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.weltebex.FeedJobsTest.child;
import static org.weltebex.FeedJobsTest.hasRow;
import static org.weltebex.FeedJobsTest.home;
import static org.weltebex.FeedJobsTest.item;
import static org.weltebex.FeedJobsTest.row;
import static org.weltebex.FeedJobsTest.rows;
import static org.weltebex.FeedJobsTest.texts;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.models.Feed;
import org.weltebex.services.DeletePost;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/** The rules the feed jobs rest on: merge and order, one answer a poll, deleting one's own post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class FeedRulesTest {

    /**
     * Replaced in start before every test and stopped in stop after it, so no server state carries
     * from one test to the next; tests read and change its state lists directly.
     */
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Fires the swipe's refresh as a user drag would: SwipeRefreshLayout keeps its listener in the
     * private field mListener with no getter, so it is read by reflection and called directly.
     * Running the started services afterwards is what lets the refresh job reach the server;
     * without it the await that follows would wait on a request never sent.
     */
    private static void pullToRefresh(HomeActivity home) throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHost.runStartedServices();
    }

    @Test
    public void refreshMergesAnUpdatedEntryOnceAtItsNewTime() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        // The row count before the refresh; the new comment belongs to an entry already listed, so
        // a merge must leave this count unchanged.
        int count = rows(home).size();
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "990");
        comment.addProperty("parent_type", "assignment");
        comment.addProperty("parent_id", "301");
        comment.addProperty("course_id", 201);
        comment.addProperty("author_id", 101);
        comment.addProperty("body", "Question 4 is optional.");
        // Stamped with the present time so the updated entry sorts ahead of every other row and
        // reads as just now.
        comment.addProperty("time", WeltebexUtils.getPresentDateRFC3339());
        server.state.list("feed_comments").add(comment);
        pullToRefresh(home);
        AppHost.await(() -> hasRow(home, "Question 4 is optional."));
        List<String> rows = rows(home);
        // Equal counts, with the assignment named in row 0 and in no other row, show the entry was
        // moved to the top and merged, not listed a second time.
        assertEquals(count, rows.size());
        assertTrue(rows.get(0).startsWith("Tara Mehta | commented on this assignment | Mechanics | just now"
                + " | Problem set 1: Kinematics"));
        for (int i = 1; i < rows.size(); i++) assertTrue(!rows.get(i).contains("Problem set 1: Kinematics"));
        assertTrue(rows.get(1).startsWith("How do you like the new feed?"));
        assertTrue(rows.get(2).contains("Which topic should we revise"));
        assertTrue(rows.get(rows.size() - 1).contains("Welcome to Mechanics!"));
    }

    @Test
    public void aStudentHasOneAnswerPerPoll() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        AppHost.await(() -> texts(row(home, "Which topic")).contains("Friction"));
        // Picks the Friction choice by clicking its radio inside the poll row's answer list.
        child(row(home, "Which topic").findViewById(R.id.answer_choices), "Friction").findViewById(R.id.poll_radio).performClick();
        AppHost.await(() -> texts(row(home, "Which topic")).contains("Friction | 100%"));
        View change = row(home, "Which topic").findViewById(R.id.change_answers);
        assertEquals(View.VISIBLE, change.getVisibility());
        // The change button reopens the choices; picking Vectors then replaces the earlier answer,
        // so Friction falls from 100% to 0% rather than the two sharing the votes.
        change.performClick();
        child(row(home, "Which topic").findViewById(R.id.answer_choices), "Vectors").findViewById(R.id.poll_radio).performClick();
        AppHost.await(() -> texts(row(home, "Which topic")).contains("Vectors | 100%"));
        assertTrue(texts(row(home, "Which topic")).contains("Friction | 0%"));
        // The server keeps one answer per user id, so the student's second choice overwrote the
        // first rather than adding an entry.
        assertEquals("{\"102\":\"c1\"}", server.state.byId("polls", 501).get("answers").toString());

        // A teacher sees the same results, but every choice's radio and the change button are
        // gone, so they cannot answer.
        HomeActivity teacher = home("teacher@weltebex.test", "Teach#2024");
        AppHost.await(() -> texts(row(teacher, "Which topic")).contains("Vectors | 100%"));
        ViewGroup choices = row(teacher, "Which topic").findViewById(R.id.answer_choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            assertEquals(View.GONE, choices.getChildAt(i).findViewById(R.id.poll_radio).getVisibility());
        }
        assertEquals(View.GONE, row(teacher, "Which topic").findViewById(R.id.change_answers).getVisibility());
    }

    @Test
    public void onlyTheAuthorDeletesAPost() throws Exception {
        HomeActivity home = home("student@weltebex.test", "Study#2024");
        View post = row(home, "Welcome to Mechanics!");
        // The student is not the author of this post, so its delete button is hidden.
        assertEquals(View.GONE, post.findViewById(R.id.post_delete).getVisibility());

        Feed others = null;
        // Takes the last feed stored locally for post 401 and runs the delete job on it directly,
        // going past the hidden button to check that the server refuses it.
        for (Feed f : org.weltebex.db.WeltebexDatabaseHelper.getFeeds("post", "401")) others = f;
        new DeletePost(home, others).execute();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error".equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // After the error dialog the post is still on the server under course 201 and still
        // listed.
        assertEquals(201, State.num(item(server, "Welcome to Mechanics! Bring your lab notebooks on Monday."), "course_id"));
        assertTrue(hasRow(home, "Welcome to Mechanics!"));
    }
}
