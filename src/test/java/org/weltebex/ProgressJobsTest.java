/*
 * Robolectric tests for a student's progress, both across all courses and inside one course, and
 * for a teacher's view of each student's performance, against a stub API server started per test.
 * progressTab and the navigation in each test click through HomeActivity or CourseActivity, then
 * call AppHost.runStartedServices so the services those screens start actually fetch their data.
 * Assertions wait with AppHost.await because lists are filled after those services return. The
 * last test changes the server's stored key to check that a rejected session leads to the guest
 * screen.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.weltebex.CoursesJobsTest.row;
import static org.weltebex.CoursesJobsTest.withText;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.weltebex.guest.GuestActivity;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/** A student's progress, overall and in one course, and a class's performance. */
@RunWith(RobolectricTestRunner.class)
public class ProgressJobsTest {

    /**
     * The stub server whose state the expired-session test edits directly.
     */
    ApiServer server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The Courses tab's Progress page, with the services it starts run. */
    static HomeActivity progressTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(1).performClick();
        // Services are run after each navigation step, because each step can start its own loading
        // service.
        AppHost.runStartedServices();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        AppHost.runStartedServices();
        return home;
    }

    @Test
    public void myProgressListsEachCourseAndOpensItsProgressTab() throws Exception {
        AppHost.signIn(CoursesJobsTest.STUDENT, "Study#2024");
        HomeActivity home = progressTab();
        View root = CoursesJobsTest.page(home, 3).getView();
        AppHost.await(() -> withText(root, "Mechanics") != null);
        View mechanics = row(withText(root, "Mechanics"));
        // Within the course row, the percentage and the marks as earned/possible are both shown;
        // the same 67% also appears elsewhere on the page.
        assertNotNull(withText((ViewGroup) mechanics, "67%"));
        assertNotNull(withText((ViewGroup) mechanics, "113/150"));
        assertNotNull(withText(root, "67%"));

        mechanics.performClick();
        // Tapping the row only records an intent here; the course screen is built from that intent
        // on the next lines so the test can follow the navigation.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("PROGRESS", intent.getStringExtra("tab"));
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        AppHost.runStartedServices();
        View page = CoursesJobsTest.page(course, 3).getView();
        // Both the attendance month and the coursework list must be loaded before the checks
        // below.
        AppHost.await(() -> withText(page, "Nov") != null && withText(page, "Vectors problem set") != null);
        assertNotNull(withText(page, "Marked absent for 1 out of 3 classes."));
        assertNotNull(withText(page, "67%"));
        // The month row's badge holds the count shown for that month.
        View badge = row(withText(page, "Nov"));
        assertNotNull(withText(badge, "4"));
        View vectors = row(withText(page, "Vectors problem set"));
        assertNotNull(withText(vectors, "42/50"));
        assertNotNull(withText(vectors, "84%"));
        assertNotNull(withText(page, "Mid-term exam"));

        // the You tab shows the same progress to students
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(3).performClick();
        AppHost.runStartedServices();
        AppHost.await(() -> withText(home.findViewById(R.id.progress_fragment), "Mechanics") != null);
    }

    @Test
    public void teacherSeesEachStudentsAttendanceAndGrade() throws Exception {
        AppHost.signIn(CoursesJobsTest.TEACHER, "Teach#2024");
        CourseActivity course = CoursesJobsTest.openCourse(201, "PROGRESS");
        // For a teacher, the fourth tab is titled PERFORMANCE instead of progress.
        assertEquals("PERFORMANCE", ((TabLayout) course.findViewById(R.id.sliding_tabs)).getTabAt(3).getText().toString());
        View page = CoursesJobsTest.page(course, 3).getView();
        AppHost.await(() -> withText(page, "Sam Rao") != null);
        View sam = row(withText(page, "Sam Rao"));
        // The grade is awaited inside the row rather than asserted at once, allowing it to be
        // filled after the row appears.
        AppHost.await(() -> withText(sam, "75.30%") != null);
        assertNotNull(withText(sam, "67%"));
        assertNotNull(withText(sam, "ID : GC2024-017"));
    }

    @Test
    public void anExpiredSessionOnTheProgressPageSendsTheStudentToLogin() throws Exception {
        AppHost.signIn(CoursesJobsTest.STUDENT, "Study#2024");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(1).performClick();
        AppHost.runStartedServices();
        // The empty loop drains every activity started so far, so the search below sees only those
        // started after the key change.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        // Giving user 102 a new key on the server makes the key the app holds no longer match,
        // which acts as an expired session.
        server.state.byId("users", 102).addProperty("api_key", "sk-102-renewed");
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        AppHost.runStartedServices();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Other started activities are skipped until one targets GuestActivity; if none does, next
        // ends as null and the assertion fails.
        while (next != null && !GuestActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(next);
    }
}
