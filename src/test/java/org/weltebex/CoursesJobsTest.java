/*
 * Checks the home screen's course and group lists and the tabs of a course's home screen, against
 * a stub server that is started per test. Also holds helpers the other job tests import
 * statically. They search a view tree for text, climb to a RecyclerView row, read the latest
 * toast, look up a course in server state and open CourseActivity. openCourse runs cacheCourses
 * first, because it reads the course type from cached user info.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/** Courses and groups lists and the course home with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class CoursesJobsTest {

    /**
     * Sign-in names shared with the other job tests; their passwords appear at the call sites.
     */
    static final String TEACHER = "teacher@weltebex.test", STUDENT = "student@weltebex.test";

    ApiServer server;

    @Before
    public void start() throws Exception {
        // No sign-in here: each test signs in as the role it checks.
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void coursesTabListsCoursesAndGroupsAndOpensTheCourse() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup bar = home.findViewById(R.id.bottom_bar_item_container);
        // Child 1 of the bottom bar opens the courses tab, which starts a fetch service.
        bar.getChildAt(1).performClick();
        // Robolectric only records started services, so they are run here for the list to fill.
        AppHost.runStartedServices();
        AppHost.await(() -> withText(home.getWindow().getDecorView(), "Mechanics") != null);
        assertNotNull(withText(home.getWindow().getDecorView(), "Code: PHY101"));
        // Groups are not shown on the first tab.
        assertNull(withText(home.getWindow().getDecorView(), "Physics Study Group"));

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        // Tab 1 lists groups and starts its own fetch, which is run the same way.
        tabs.getTabAt(1).select();
        AppHost.runStartedServices();
        AppHost.await(() -> withText(home.getWindow().getDecorView(), "Physics Study Group") != null);

        tabs.getTabAt(0).select();
        // Lets the re-selected tab lay out its rows before they are searched.
        AppHost.idle();
        row(withText(home.getWindow().getDecorView(), "Mechanics")).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), next.getComponent().getClassName());
        // These are the extras CourseActivity reads: the id as an int, the type and the tab to
        // select.
        assertEquals(201, next.getIntExtra("course_id", 0));
        assertEquals("course", next.getStringExtra("course_type"));
        assertEquals("home", next.getStringExtra("tab"));
    }

    @Test
    public void studentsGetAProgressTabBesideTheirCourses() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(1).performClick();
        AppHost.runStartedServices();
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // A student gets a fourth tab, at index 3.
        assertEquals("Progress", tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void courseHomeShowsTheTeachersTabsAndHeader() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        CourseActivity course = openCourse(201, "home");
        TabLayout tabs = course.findViewById(R.id.sliding_tabs);
        // A teacher gets five tabs; the last tab's label follows the course type, so group 202
        // shows GROUP SETUP.
        assertEquals(5, tabs.getTabCount());
        assertEquals("PERFORMANCE", tabs.getTabAt(3).getText().toString());
        assertEquals("COURSE SETUP", tabs.getTabAt(4).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        // The header joins the course name and its code.
        assertEquals("Mechanics(Code: PHY101)", text(course, R.id.header_course_name));
        assertEquals("Tara Mehta", text(course, R.id.prof_name));
        TabLayout groupTabs = openCourse(202, "home").findViewById(R.id.sliding_tabs);
        assertEquals("GROUP SETUP", groupTabs.getTabAt(4).getText().toString());
    }

    @Test
    public void courseHomeOpensTheStudentsProgressTabNamedByTheExtra() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        CourseActivity course = openCourse(201, "PROGRESS");
        TabLayout tabs = course.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        // The PROGRESS extra selects index 3, the last of a student's four tabs.
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("PROGRESS", tabs.getTabAt(3).getText().toString());
    }

    /** CourseActivity as CourseListAdapter starts it, once the course list is cached. */
    static CourseActivity openCourse(int id, String tab) throws Exception {
        // Must run first: the course type is read from the cached courses map keyed by the int id,
        // and an uncached id would make get return null and the call fail.
        cacheCourses();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class)
                .putExtra("course_id", id).putExtra("tab", tab)
                .putExtra("course_type", org.weltebex.models.UserInfo.getInstance(RuntimeEnvironment.getApplication())
                        .getCourses().get(id).getCourseType());
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        // Lets the pager's fragments settle before callers read them.
        AppHost.idle();
        return course;
    }

    /** Runs CoursesUpdater as the courses tab starts it. */
    static void cacheCourses() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Starts the course updater directly, without driving the courses tab.
        c.startService(new Intent(c, org.weltebex.services.CoursesUpdater.class));
        AppHost.runStartedServices();
    }

    /** The fragment shown on the pager's page. */
    static Fragment page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Asks the adapter for the item at that position; callers expect a Fragment.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A shown TextView under root whose text is exactly this, or null. */
    static TextView withText(View root, String text) {
        // Only the root's visibility is checked at each level, so a GONE or INVISIBLE parent hides
        // every descendant. The search is depth-first in child order and returns the first exact
        // match. For example, text inside an INVISIBLE layout gives null.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The list row (a RecyclerView's child) holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static JsonObject course(ApiServer server, long id) {
        // Looks the id up in the server state's courses collection.
        return server.state.byId("courses", id);
    }
}
