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
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.fragments.MaterialDetailFragment;
import org.weltebex.fragments.MaterialFragment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.MaterialActivity;
import org.weltebex.weltebex.R;

/** Materials: the MATERIALS tab, one material, one group's list. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsJobsTest {

    static final String TEACHER = "teacher@weltebex.test";
    static final String STUDENT = "student@weltebex.test";

    ApiServer server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void materialsTabListsTheCoursesMaterialsAndAGroupBoxEach() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        AppHost.await(() -> count(tab, R.id.course_material_list) == 4);
        assertNotNull(withText(tab, "Kinematics worksheet.pdf"));
        assertNull("hidden from students", withText(tab, "Answers to problem set 1.pdf"));
        ViewGroup groups = tab.findViewById(R.id.material_groups);
        AppHost.await(() -> groups.getChildCount() == 2);
        View kinematics = withText(groups, "Kinematics").getParent() instanceof View
                ? (View) withText(groups, "Kinematics").getParent() : null;
        assertEquals(2, count(kinematics, R.id.group_materials));
        assertNotNull(withText(kinematics, "Free fall diagram.png"));
    }

    @Test
    public void aMaterialOpenedFromTheFeedIsFetchedAndShown() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        // As FeedAdapter opens a material row: no body, nothing stored yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseworkDetailActivity.class)
                .putExtra("type", "material").putExtra("id", "303").putExtra("courseId", 201)
                .putExtra("materialType", "url").putExtra("title", "Lecture notes: Newton's laws")
                .putExtra("relatedType", "course");
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class, intent).setup().get();
        AppHost.runStartedServices();
        WebView web = detail.findViewById(R.id.material_web_view);
        AppHost.await(() -> "https://en.wikipedia.org/wiki/Newton%27s_laws_of_motion".equals(shadowOf(web).getLastLoadedUrl()));
        assertNotNull(WeltebexDatabaseHelper.getMaterial("303"));
    }

    @Test
    public void aTappedRowOpensItsMaterial() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        AppHost.await(() -> withText(tab, "Course outline") != null);
        row(withText(tab, "Course outline")).performClick();
        Intent next = shadowOf(course).getNextStartedActivity();
        assertEquals("material", next.getStringExtra("type"));
        assertEquals("312", next.getStringExtra("id"));
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class, next).setup().get();
        AppHost.runStartedServices();
        WebView web = detail.findViewById(R.id.material_web_view);
        AppHost.await(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Kinematics, then dynamics."));
        assertTrue(((MaterialDetailFragment) detail.getSupportFragmentManager().findFragmentByTag("course_detail")).isAdded());
    }

    @Test
    public void aGroupsListShowsThatGroupsMaterials() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        cacheCourses();
        // The extras MaterialGroupFragment gives it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialActivity.class)
                .putExtra("group_id", 301).putExtra("group_name", "Kinematics").putExtra("course_id", 201);
        MaterialActivity list = Robolectric.buildActivity(MaterialActivity.class, intent).setup().get();
        AppHost.runStartedServices();
        ListView view = list.findViewById(R.id.material_list);
        AppHost.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        assertEquals("Kinematics", list.getSupportActionBar().getTitle());
        view.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CourseworkDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- helpers ----

    /** CourseActivity as CourseListAdapter starts it, once the course list is cached. */
    static CourseActivity openCourse(int id, String tab) throws Exception {
        cacheCourses();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class)
                .putExtra("course_id", id).putExtra("tab", tab).putExtra("course_type",
                        UserInfo.getInstance(RuntimeEnvironment.getApplication()).getCourses().get(id).getCourseType());
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        AppHost.idle();
        AppHost.runStartedServices();
        AppHost.runStartedServices();
        return course;
    }

    /** Runs CoursesUpdater as the courses tab starts it. */
    static void cacheCourses() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        c.startService(new Intent(c, org.weltebex.services.CoursesUpdater.class));
        AppHost.runStartedServices();
    }

    static View materialsTab(Activity course) {
        ViewPager pager = course.findViewById(R.id.view_pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(f instanceof MaterialFragment);
        return f.getView();
    }

    static int count(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The first TextView under root showing exactly this text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row holding this view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }
}
