/*
 * Robolectric tests for the rules behind the course materials and coursework detail screens, run
 * against a stub API server that is started before each test and stopped after it. Each test signs
 * in through AppHost as a student or a teacher. It then opens a course tab or a coursework detail
 * screen through the helpers in MaterialsJobsTest and CourseworkJobsTest, drives the views, and
 * checks visibility, row icons, toasts, the local database, files on storage or the intents the
 * screen starts.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.download.WeltebexDownloadManager;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.R;

/** The rules the materials and coursework jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsRulesTest {

    /**
     * The stub server for the current test, replaced in each start and stopped in stop.
     */
    ApiServer server;

    @Before
    public void start() throws Exception {
        // Uses the materials tests' own startup, so these rules run against the same server setup
        // as those jobs.
        server = MaterialsJobsTest.startOnDevice();
    }

    @After
    public void stop() {
        // Stopping here lets the next test's start bring up its own server.
        server.stop();
    }

    @Test
    public void theUploadButtonShowsOnlyToAStudentBeforeTheDueDate() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        // The course list is cached after signing in, before any coursework detail screen is
        // opened from it.
        MaterialsJobsTest.cacheCourses();
        // For assignment 301, the student sees the upload icon.
        assertEquals(View.VISIBLE, CourseworkJobsTest.open("assignment", "301").findViewById(R.id.upload_icon).getVisibility());
        // Assignment 320 is the past-due case: its status still reads Not Submitted, yet the
        // upload icon is hidden.
        CourseworkDetailActivity late = CourseworkJobsTest.open("assignment", "320");
        assertEquals("Not Submitted", CourseworkJobsTest.text(late, R.id.sub_status));
        assertEquals(View.GONE, late.findViewById(R.id.upload_icon).getVisibility());

        // Signing in as the teacher replaces the student's session, so the courses are cached
        // again for this account on the next line.
        AppHost.signIn(MaterialsJobsTest.TEACHER, "Teach#2024");
        MaterialsJobsTest.cacheCourses();
        CourseworkDetailActivity teacher = CourseworkJobsTest.open("assignment", "301");
        assertEquals(View.GONE, teacher.findViewById(R.id.upload_icon).getVisibility());
        // For a teacher, the whole submission status block is hidden, not just the upload icon.
        assertEquals(View.GONE, teacher.findViewById(R.id.sub_status_layout).getVisibility());
    }

    @Test
    public void aRowsIconFollowsTheMaterialsFileType() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        View tab = MaterialsJobsTest.materialsTab(MaterialsJobsTest.openCourse(201, "MATERIALS"));
        // The list fills asynchronously, so the test waits until all four rows are bound before
        // reading any icon.
        AppHost.await(() -> MaterialsJobsTest.count(tab, R.id.course_material_list) == 4);
        assertEquals(R.drawable.material_image, icon(tab, "Free fall diagram.png"));
        assertEquals(R.drawable.material_hyperlink, icon(tab, "Lecture notes: Newton's laws"));
        assertEquals(R.drawable.material_doc, icon(tab, "Course outline"));
    }

    @Test
    public void aFailedDownloadIsReportedAsFailed() throws Exception {
        AppHost.signIn(MaterialsJobsTest.TEACHER, "Teach#2024");
        // Granting both storage permissions and mounting external storage lets the download get
        // past its permission and storage checks. The failure then comes from the file itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CourseActivity course = MaterialsJobsTest.openCourse(201, "MATERIALS");
        View tab = MaterialsJobsTest.materialsTab(course);
        // Its file was never uploaded.
        AppHost.await(() -> MaterialsJobsTest.withText(tab, "Answers to problem set 1.pdf") != null);
        // Tapping the row's action control starts the download of that material.
        MaterialsJobsTest.row(MaterialsJobsTest.withText(tab, "Answers to problem set 1.pdf"))
                .findViewById(R.id.material_actions).performClick();
        // String.valueOf turns a missing toast into the text null, so the check keeps waiting
        // instead of throwing.
        MaterialsJobsTest.awaitDownloads(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Download Failed"));
        // A failed download leaves material 313 with no stored download Uri.
        assertNull(WeltebexDatabaseHelper.getMaterial("313").getDownloadUri());
        // The row is looked up again rather than reused, so the icon check reads the row as
        // currently shown.
        View row = MaterialsJobsTest.row(MaterialsJobsTest.withText(tab, "Answers to problem set 1.pdf"));
        assertEquals(course.getString(R.string.ic_clouddownload),
                ((TextView) row.findViewById(R.id.material_action_icon)).getText().toString());
        // No file by that title may be left in the app's documents directory after the failure.
        assertFalse(new File(WeltebexDownloadManager.getDocumentsStorageDir("weltebex"), "Answers to problem set 1.pdf").exists());
    }

    @Test
    public void readAccessGrantedAfterTheAssignmentScreenAsksOpensThePicker() throws Exception {
        AppHost.signIn(MaterialsJobsTest.STUDENT, "Study#2024");
        MaterialsJobsTest.cacheCourses();
        CourseworkDetailActivity detail = CourseworkJobsTest.open("assignment", "301");
        // Tapping upload first asks for read access; Robolectric records that request as an
        // activity started for a result with ACTION_REQUEST_PERMISSIONS.
        detail.findViewById(R.id.upload_icon).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // The grant and the result callback are both done by hand, because the test environment
        // does not deliver the permission answer to the activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once read access is granted, the screen's next started activity is a chooser for picking
        // the file.
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    /**
     * Finds the row whose text matches title inside the material list and returns the resource id
     * its icon drawable was created from. A drawable not built from a resource gives no useful id.
     */
    static int icon(View tab, String title) {
        View row = MaterialsJobsTest.row(MaterialsJobsTest.withText(tab.findViewById(R.id.course_material_list), title));
        return shadowOf(((ImageView) row.findViewById(R.id.material_icon)).getDrawable()).getCreatedFromResId();
    }
}
