/*
 * Exercises the coursework screens: the coursework tab's list, the detail of one assignment or
 * exam, a student's file submission, and the teacher's submissions list with its download. Also
 * checks the database upgrade those screens need. Server start, sign-in, course caching and
 * opening a course go through MaterialsJobsTest. The open helper builds the detail screen, runs
 * the service it started and waits until the item is both shown and stored locally, so each test
 * reads a settled screen. Submissions are verified on the stub server's submissions list and
 * stored file bytes.
 */
package org.weltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.db.WeltebexDatabaseOpener;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.ViewSubmissionsActivity;

/** Coursework: the COURSEWORK tab, one assignment or exam, a student's submission, the teacher's view. */
@RunWith(RobolectricTestRunner.class)
public class CourseworkJobsTest {

    ApiServer server;

    @Before
    public void start() throws Exception {
        // Uses the same server setup as the materials tests rather than AppHost.startServer.
        server = MaterialsJobsTest.startOnDevice();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void courseworkTabListsAssignmentsAndExamsByDueDateAndOpensOne() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        CourseActivity course = MaterialsJobsTest.openCourse(201, "COURSEWORK");
        ViewPager pager = course.findViewById(R.id.view_pager);
        // Page 2 of the pager is the coursework tab; the list is found in its fragment's view.
        View tab = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        RecyclerView list = tab.findViewById(R.id.coursework_items);
        // Items load asynchronously; row holders exist only after all four have arrived and been
        // laid out.
        AppHost.await(() -> list.getAdapter().getItemCount() == 4);
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) titles[i] = title(list.findViewHolderForAdapterPosition(i).itemView);
        // The exam comes last, after the assignments, so the list sorts across both types rather
        // than grouping by type.
        assertArrayEquals(new String[]{"Lab report: Pendulum", "Problem set 1: Kinematics", "Vectors problem set",
                "Mid-term exam"}, titles);
        View exam = list.findViewHolderForAdapterPosition(3).itemView;
        // The exam row is marked with the exam icon string.
        assertEquals(course.getString(R.string.ic_exam), ((TextView) exam.findViewById(R.id.type_icon)).getText().toString());
        exam.performClick();
        Intent next = shadowOf(course).getNextStartedActivity();
        assertEquals("exam", next.getStringExtra("type"));
        // The id travels as a string while course_id is an int.
        assertEquals("302", next.getStringExtra("id"));
        assertEquals(201, next.getIntExtra("course_id", 0));
    }

    @Test
    public void anAssignmentShowsItsDetailsAndAnExamStaysAnExam() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        // Courses are cached first, because open does not do it.
        MaterialsJobsTest.cacheCourses();
        CourseworkDetailActivity detail = open("assignment", "301");
        assertEquals("Problem set 1: Kinematics", text(detail, R.id.title));
        // The time line starts with a prefix that depends on the type.
        assertTrue(text(detail, R.id.event_time).startsWith("Assignment Due "));
        assertEquals("Total Points: 20", text(detail, R.id.event_points));
        assertEquals("Solve problems 1-10 from the worksheet.", text(detail, R.id.description).trim());
        assertEquals("Mechanics", text(detail, R.id.course_name));
        View related = MaterialsJobsTest.withText(detail.findViewById(R.id.related_material_list), "Kinematics worksheet.pdf");
        ((View) related.getParent().getParent()).performClick();
        Intent material = shadowOf(detail).getNextStartedActivity();
        assertEquals("material", material.getStringExtra("type"));
        assertEquals("310", material.getStringExtra("id"));

        CourseworkDetailActivity exam = open("exam", "302");
        assertTrue(text(exam, R.id.event_time).startsWith("Exam On "));
        // The locally stored record keeps the exam type after the fetch.
        assertEquals("exam", WeltebexDatabaseHelper.getAssignment(302).getType());
    }

    @Test
    public void aStudentSubmitsAFileBeforeTheDueDate() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        MaterialsJobsTest.cacheCourses();
        // Both storage permissions are granted so the file can be read and uploaded without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] bytes = "%PDF-1.4 my answers".getBytes("UTF-8");
        // Returns a Uri whose content is exactly these bytes.
        android.net.Uri picked = PickedFiles.pick("answers.pdf", bytes);
        CourseworkDetailActivity detail = open("assignment", "301");
        assertEquals("Not Submitted", text(detail, R.id.sub_status));
        detail.findViewById(R.id.upload_icon).performClick();
        // The upload icon starts a chooser for a result; receiveResult answers it with the picked
        // Uri as RESULT_OK.
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload is asynchronous; the status text changes only after the server has accepted
        // the file.
        AppHost.await(() -> text(detail, R.id.sub_status).startsWith("Submitted on "));
        JsonObject entry = server.state.list("submissions").get(0).getAsJsonObject();
        assertEquals(102, entry.get("student_id").getAsInt());
        // The stored bytes must equal the picked file's, so the upload sends the file unchanged.
        assertArrayEquals(bytes, server.state.file(entry.get("resource_id").getAsString()));
    }

    @Test
    public void theTeacherSeesTheSubmissionsAndDownloadsOne() throws Exception {
        // Seeds one submission for assignment 301 by student 102 straight into server state, with
        // its file, before anyone signs in.
        JsonObject entry = new JsonObject();
        entry.addProperty("id", 901);
        entry.addProperty("assignment_id", 301);
        entry.addProperty("student_id", 102);
        entry.addProperty("resource_id", "sub-901");
        entry.addProperty("submitted_on", "2026-12-01T10:00:00Z");
        server.state.list("submissions").add(entry);
        server.state.putFile("sub-901", "my answers".getBytes("UTF-8"));

        AppHost.signIn(MaterialsJobsTest.TEACHER, "Teach#2024");
        MaterialsJobsTest.cacheCourses();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CourseworkDetailActivity detail = open("assignment", "301");
        // A teacher gets no upload icon.
        assertEquals(View.GONE, detail.findViewById(R.id.upload_icon).getVisibility());
        detail.findViewById(R.id.more_icon).performClick();
        AppHost.idle();
        // The more icon opens a popup menu; its items sit in a ListView found by searching the
        // popup's content view.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(detail.getString(R.string.view_submissions), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        // Clicks item 0, the view-submissions entry.
        menu.performItemClick(null, 0, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        ViewSubmissionsActivity subs = Robolectric.buildActivity(ViewSubmissionsActivity.class, next).setup().get();
        AppHost.idle();
        // The count reads one submission out of one student.
        assertEquals("Submissions (1 out of 1)", text(subs, R.id.submission_count));
        RecyclerView list = subs.findViewById(R.id.students_recyclerview);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sam Rao", ((TextView) row.findViewById(R.id.student_name)).getText().toString());
        assertEquals("ID : GC2024-017", ((TextView) row.findViewById(R.id.student_id)).getText().toString());
        // The stored timestamp is shown reformatted after "Submitted on".
        assertTrue(((TextView) row.findViewById(R.id.submission_status)).getText().toString().startsWith("Submitted on 1 Dec 2026"));
        row.findViewById(R.id.download_submission).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) subs.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        String url = shadowOf(dm.getRequest(0)).getUri().toString();
        // The download URL is API_ENDPOINT followed by "resource/" and the resource id.
        assertEquals(subs.getString(R.string.API_ENDPOINT) + "resource/sub-901", url);
    }

    @Test
    public void aVersion7Or8DatabaseUpgradesToTheColumnsCourseworkReads() {
        // Runs once for each old version. SQLiteDatabase.create(null) gives an in-memory database
        // that holds only that version's tables. Version 8 already has the submission columns and
        // table, while 7 has neither.
        for (int old = 7; old <= 8; old++) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE assignment (_id INTEGER PRIMARY KEY, courseid INT, title TEXT, description TEXT,"
                    + " duedate TEXT, gradepoints TEXT, type TEXT, feedid TEXT, visible INT, comments TEXT, materials TEXT"
                    + (old == 8 ? ", submissions TEXT, total_count INT, submission_count INT)" : ")"));
            if (old == 8) db.execSQL("CREATE TABLE submissions (id TEXT, submittedon TEXT, resourceid TEXT,"
                    + " awarededgradepoints TEXT, assignment TEXT, student TEXT)");
            // Only onUpgrade runs, never onCreate, so the upgrade alone must produce every column
            // read below.
            new WeltebexDatabaseOpener(RuntimeEnvironment.getApplication())
                    .onUpgrade(db, old, WeltebexDatabaseOpener.DATABASE_VERSION);
            // The query fails if a named column is missing, so merely running it proves the
            // columns exist. allow_online_submissions is in neither old schema.
            db.rawQuery("SELECT submissions, total_count, submission_count, allow_online_submissions FROM assignment", null).close();
            // The submissions table must exist with these columns after both upgrade paths.
            db.rawQuery("SELECT id, submittedon, resourceid, awarededgradepoints, assignment, student FROM submissions", null).close();
            db.close();
        }
    }

    /** CourseworkDetailActivity as CourseworkAdapter starts it, after its update service ran. */
    static CourseworkDetailActivity open(String type, String id) throws Exception {
        // Extras as the coursework list passes them; course 201 is fixed for every caller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseworkDetailActivity.class)
                .putExtra("type", type).putExtra("id", id).putExtra("course_id", 201);
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class, intent).setup().get();
        // Runs the update service the screen started on creation.
        AppHost.runStartedServices();
        // The section must be visible and the item stored locally before callers read either.
        AppHost.await(() -> detail.findViewById(R.id.assignment_section).getVisibility() == View.VISIBLE
                && WeltebexDatabaseHelper.getAssignment(Integer.parseInt(id)) != null);
        // The points text can fill in after the section shows, so it is awaited as well.
        AppHost.await(() -> !text(detail, R.id.event_points).isEmpty());
        return detail;
    }

    /** The list a popup menu shows its items in. */
    static ListView listIn(View v) {
        // Depth-first; returns the first ListView found, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }
}
